/*
 * Groups callbacks for a row tap with its AddView, a punch-row tap by position, and a chosen date.
 */
package com.evvinex.zhjs.adapter;

public class InterFace {


    public interface clickItem{
         void click(int position, AddView addView);
    }

    public interface punchClickItem{
         void click(int position);
    }

    public interface DateChooseInterface{
         void DateChoose(String date, String year, String month, String day );
    }
}
