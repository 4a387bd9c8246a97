/*
 * Plain holder of one row's views: layout, image, name, chosen-state text and remote clock-in
 * text.
 */
package com.evvinex.zhjs.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AddView {

    public LinearLayout rowLayout;
    public ImageView img;
    public TextView name;
    public TextView chosenText;
    public TextView remoteClockInText;

    public AddView() {
    }
}
