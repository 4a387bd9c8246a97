package com.evvinex.zhjs.adapter;

/**
 * Callback interfaces shared by the adapters in this package.
 */
public class InterFace {


    public interface clickItem{
         void click(int type, AddView addView);
    }

    /**
     * type carries the tapped row position when raised by PunchMsgAdapter.
     */
    public interface punchClickItem{
         void click(int type);
    }

    public interface DateChooseInterface{
         void DateChoose(String time, String value, String startTime, String endTime );
    }
}
