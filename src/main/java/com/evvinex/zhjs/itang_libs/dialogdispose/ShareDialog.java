/*
 * Shows a bottom-anchored, full-width share sheet that takes an icon and a title for its first two
 * entries from the caller and reports the tapped title back through OnCenterItemClickListener. The
 * views are looked up in onCreate, which runs when the dialog is first shown. So setDialogImg and
 * setDialogOnClickListener work only after show(); called earlier, the view fields are still null
 * and the calls throw NullPointerException.
 */
package com.evvinex.zhjs.itang_libs.dialogdispose;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvinex.zhjs.R;

import java.util.ArrayList;

public class ShareDialog extends Dialog {


    /**
     * Kept so onCreate can cast it to Activity and read the display width; every constructor
     * stores it, and a context that is not an Activity makes that cast throw ClassCastException.
     */
    private Context context;

    private LinearLayout share_view_1, share_view_2, share_view_3, share_view_4;
    private ImageView share_img_1, share_img_2, share_img_3, share_img_4;
    private TextView share_tv_1, share_tv_2, share_tv_3, share_tv_4;

    public ShareDialog(@NonNull Context context) {
        super(context);
        this.context = context;

    }

    public ShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected ShareDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        if (window != null) {
            //设置dialog在底部显示
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            //设置dialog显示的动画
            window.setWindowAnimations(R.style.bottom_menu_animation);
        }

        setContentView(R.layout.dialog_share);

        // Stretches the dialog window to the full display width in pixels, so a 1080-pixel-wide
        // display gives a 1080-pixel-wide dialog.
        Display d = (((Activity) context)).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = d.getWidth();
        getWindow().setAttributes(p);

        setCanceledOnTouchOutside(true);

        share_img_1 = findViewById(R.id.share_img_1);
        share_img_2 = findViewById(R.id.share_img_2);
        share_img_3 = findViewById(R.id.share_img_3);
        share_img_4 = findViewById(R.id.share_img_4);

        share_tv_1 = findViewById(R.id.share_tv_1);
        share_tv_2 = findViewById(R.id.share_tv_2);
        share_tv_3 = findViewById(R.id.share_tv_3);
        share_tv_4 = findViewById(R.id.share_tv_4);

        share_view_1 = findViewById(R.id.share_view_1);
        share_view_2 = findViewById(R.id.share_view_2);
        share_view_3 = findViewById(R.id.share_view_3);
        share_view_4 = findViewById(R.id.share_view_4);
    }

    /**
     * Reads only index 0 and 1 of each list, so both lists need at least two entries or get throws
     * IndexOutOfBoundsException. Icons are applied as view backgrounds, not as image sources.
     */
    public void setDialogImg(ArrayList<Integer> image, ArrayList<String> titles) {
        share_img_1.setBackgroundResource(image.get(0));
        share_img_2.setBackgroundResource(image.get(1));
        share_tv_1.setText(titles.get(0));
        share_tv_2.setText(titles.get(1));
    }

    /**
     * Each click hands the listener the text currently shown in the matching title view, trimmed,
     * so it reports whatever setDialogImg placed there. A null listener is not checked and fails
     * only when an entry is tapped.
     */
    public void setDialogOnClickListener(final OnCenterItemClickListener listener) {
        share_view_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnCenterItemClick(share_tv_1.getText().toString().trim());
            }
        });
        share_view_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnCenterItemClick(share_tv_2.getText().toString().trim());
            }
        });
    }

    /**
     * Callback for a tapped entry; msg is that entry's visible title.
     */
    public interface OnCenterItemClickListener {
        //返回选中的内容
        void OnCenterItemClick(String msg);
    }
}
