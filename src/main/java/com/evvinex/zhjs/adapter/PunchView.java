/*
 * Holds the views of one punch_list_item row; PunchMsgAdapter stores it as the inflated view's tag
 * for reuse.
 */
package com.evvinex.zhjs.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PunchView {
    public LinearLayout punch_lay_bg;
    public ImageView punch_device_img;
    public TextView punch_name_tv, punch_state_tv, punch_date_tv,
            punch_time_tv, punch_group_tv, punch_device_tv;

}
