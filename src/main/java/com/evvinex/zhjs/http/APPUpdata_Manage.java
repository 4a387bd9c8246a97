/*
 * Runs a POST through HttpHelper to a caller-given URL on a new thread and passes the reply text
 * to a callback on that thread. The URL and callback travel through instance fields that the
 * thread reads.
 */
package com.evvinex.zhjs.http;

import android.content.Context;

public class APPUpdata_Manage {
    private Context context;
    private updataInfo updataInfo;
    private String updataUrl = "";

    public void checkUpdataInfo(Context context,String updataUrl,updataInfo updataInfo) {
        this.context = context;
        this.updataInfo = updataInfo;
        this.updataUrl = updataUrl;
        new Thread(main_runnable).start();
    }

    //后台线程
    private Runnable main_runnable = new Runnable() {
        @Override
        public void run() {
            try {
                updataInfo.info(HttpHelper.get_Http_Post(updataUrl, ""));
            } catch (Exception e) {
                // Reached if get_Http_Post or the callback itself throws, so the callback can be
                // called a second time, with an empty string.
                updataInfo.info("");
                e.printStackTrace();
            }
        }
    };

    public interface updataInfo {
        void info(String info);
    }

}
