package com.evvinex.zhjs.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain holder for the views of one added row, passed back through InterFace.clickItem.
 */
public class AddView {

    public LinearLayout bgbgbg;
    public ImageView img;
    public TextView name;
    public TextView tv111;
    public TextView tv222;

    public AddView(LinearLayout bgbgbg, TextView name, TextView tv111, TextView tv222,ImageView img) {
        this.bgbgbg = bgbgbg;
        this.name = name;
        this.tv111 = tv111;
        this.tv222 = tv222;
        this.img=img;
    }

    public AddView() {
    }
}
