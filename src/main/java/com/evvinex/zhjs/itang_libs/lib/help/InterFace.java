/*
 * Groups callback interfaces; here, one receiving a chosen date and its year, month and day.
 */
package com.evvinex.zhjs.itang_libs.lib.help;

/**
 * 接口回调类
 */
public class InterFace {
    /**
     * 日期选择的回调函数
     */
    public interface DateChooseInterface {
        void DateChoose(String date, String year, String month, String day);
    }
}
