/*
 * Builds and shows a centered date and time wheel popup, dims the calling activity while it is
 * open, and passes the chosen year, month and day as strings to a DateChooseInterface callback.
 * ShowDateChooseWindow inflates the layout and seeds the wheel with either the given date or
 * today. It then picks which columns to show and wires cancel, confirm and dismiss handlers that
 * restore full brightness through backgroundAlpha. The wheel and the last confirmed time live in
 * static fields, so each new popup replaces the previous one's state. The context must be an
 * Activity.
 */
package com.evvinex.zhjs.itang_libs.lib.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.view.timechoose.DateUtils;
import com.evvinex.zhjs.view.timechoose.JudgeDate;
import com.evvinex.zhjs.view.timechoose.ScreenInfo;
import com.evvinex.zhjs.view.timechoose.WheelMain;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 描述:选择时间 - 模版
 */
public class DateChooseView {

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by every popup. The confirm handler reads it only when tapped, so opening a second
     * popup before confirming the first makes the first one read the newer wheel.
     */
    private static WheelMain wheelMainDate;
    /**
     * Holds the wheel's time text from the most recent confirm.
     */
    private static String beginTime = "";


    /**
     * 时间选择器
     */
    public static void ShowDateChooseWindow(final Context context, final View view, final int position, String title, final int showLy, final int year, final int month, final int day, final InterFace.DateChooseInterface listener) {
        //获取屏幕宽度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        display.getMetrics(dm);
        int widthPixels = dm.widthPixels;

        // 创建PopupWindow对象，指定宽度和高度
        View outerView = LayoutInflater.from(context).inflate(R.layout.show_datechoose_window, null);
        // The popup is 80 percent of the screen width, truncated to an int, so a 1080-pixel screen
        // gives 864 pixels; the height follows the content.
        final PopupWindow mPopupWindow = new PopupWindow(outerView, (int) (widthPixels*0.8), WindowManager.LayoutParams.WRAP_CONTENT);

        ScreenInfo screenInfo = new ScreenInfo((Activity) context);
        wheelMainDate = new WheelMain(outerView, true);
        // The wheel gets the screen height from ScreenInfo, which also needs the context to be an
        // Activity.
        wheelMainDate.screenheight = screenInfo.getHeight();
        String currentTime = DateUtils.today();

        //设置初始默认时间为当前时间
        Calendar calendar = Calendar.getInstance();
        // Calendar already holds the current time. The parse below replaces it only when the check
        // passes, and a parse failure is caught and leaves it at now.
        if (JudgeDate.isDate(currentTime, "yyyy-MM-DD")) {
            try {
                calendar.setTime(new Date(currentTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If any of the three values is -1, no preset date is used and all three come from today.
        // Calendar.MONTH is zero-based, so today's month reaches the wheel as 0 to 11.
        if (year == -1 || month == -1 || day == -1) {
            wheelMainDate.initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            wheelMainDate.initDateTimePicker(year, month, day);
        }

        // 设置popupWindow的显示和消失动画
        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);

        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // A non-null background lets the popup close on an outside touch or the back key; both
        // paths end in the dismiss listener below.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // 居中显示
        mPopupWindow.showAtLocation(view,
                Gravity.CENTER, 0, 0);
//给window设置背景色--->变暗
        backgroundAlpha(context, 0.6f);

        final Button btn_cancle = outerView.findViewById(R.id.tv_cancle);
        final Button btn_ensure = outerView.findViewById(R.id.tv_ensure);
        TextView tv_pop_title = outerView.findViewById(R.id.tv_pop_title);
        LinearLayout year_lay = outerView.findViewById(R.id.year_lay);
        LinearLayout month_lay = outerView.findViewById(R.id.month_lay);
        LinearLayout day_lay = outerView.findViewById(R.id.day_lay);
        LinearLayout hour_lay = outerView.findViewById(R.id.hour_lay);
        LinearLayout mins_lay = outerView.findViewById(R.id.mins_lay);

        // 1 shows the date and time columns, 2 shows only year, month and day, and 3 shows only
        // hour and minute. Any other value keeps the visibility set in the layout.
        switch (showLy) {
            case 1:
                year_lay.setVisibility(View.VISIBLE);
                month_lay.setVisibility(View.VISIBLE);
                day_lay.setVisibility(View.VISIBLE);
                hour_lay.setVisibility(View.VISIBLE);
                mins_lay.setVisibility(View.VISIBLE);
                break;
            case 2:
                year_lay.setVisibility(View.VISIBLE);
                month_lay.setVisibility(View.VISIBLE);
                day_lay.setVisibility(View.VISIBLE);
                hour_lay.setVisibility(View.GONE);
                mins_lay.setVisibility(View.GONE);
                break;
            case 3:
                year_lay.setVisibility(View.GONE);
                month_lay.setVisibility(View.GONE);
                day_lay.setVisibility(View.GONE);
                hour_lay.setVisibility(View.VISIBLE);
                mins_lay.setVisibility(View.VISIBLE);
                break;
        }

        tv_pop_title.setText(title);

        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                backgroundAlpha(context, 1f);
            }
        });

        btn_ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTime = wheelMainDate.getTime().toString();
                try {

                    // The text is expected to hold a date before its first space, split by dashes
                    // into year, month and day. Any other shape throws and is caught, so the
                    // callback is skipped, but the popup still closes.
                    String dateTime = DateUtils.formateStringH(beginTime, DateUtils.yyyyMMddHHmm);
                    String[] timeArr = dateTime.split(" ");
                    String[] ymd = timeArr[0].split("-");
                    String date = ymd[0] + "-" + ymd[1] + "-" + ymd[2];

                    // Passes the rebuilt dash-joined date plus each part as its own string, with
                    // the parts exactly as they appear in the formatted text.
                    listener.DateChoose(date, ymd[0], ymd[1], ymd[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPopupWindow.dismiss();
                backgroundAlpha(context, 1f);
            }

        });

        //popupWindow消失监听方法
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores brightness on every close, including outside touches and the back key,
                // which bypass the button handlers.
                backgroundAlpha(context, 1f);
            }
        });

    }

    /**
     * 设置popupwindow窗口外围的背景 灰调的效果
     *
     * @param context
     * @param bgAlpha
     */
    public static void backgroundAlpha(Context context, float bgAlpha) {
        // Changes the transparency of the whole activity window, not of a separate dim layer. The
        // context must be an Activity or the cast throws ClassCastException.
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity) context).getWindow().setAttributes(lp);
    }

}
