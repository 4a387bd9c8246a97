/*
 * Keeps one static list of page-update observers shared by every instance; update_attend_page
 * calls each registered observer in registration order.
 */
package com.evvinex.zhjs.activity.dygattend.help;

import java.util.ArrayList;
import java.util.List;

public class Watched {

    /**
     * Static, so registrations outlive the Watched instance that added them until they are
     * removed.
     */
    private static List<InterfaceClass.AppOverWatch> watch_list = new ArrayList<>();

    public void addOverWatch(InterfaceClass.AppOverWatch w) {
        watch_list.add(w);
    }

    public void removeOverWatch(InterfaceClass.AppOverWatch w) {
        watch_list.remove(w);
    }

    public static void update_attend_page() {
        for (InterfaceClass.AppOverWatch w : watch_list) {
            w.update_attend_page();
        }
    }
}
