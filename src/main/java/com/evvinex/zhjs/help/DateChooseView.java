/*
 * Shows a centred popup of date and time wheels over a dimmed Activity and returns the chosen
 * year, month and day to a callback. ShowDateChooseWindow seeds a WheelMain from the given date or
 * from today, picks the visible wheel columns by mode and wires the buttons. backgroundAlpha dims
 * the window and restores it on every exit. The wheel sits in a static field that the confirm
 * handler reads when tapped, so each call replaces it.
 */
package com.evvinex.zhjs.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.adapter.InterFace;
import com.evvinex.zhjs.view.timechoose.DateUtils;
import com.evvinex.zhjs.view.timechoose.JudgeDate;
import com.evvinex.zhjs.view.timechoose.ScreenInfo;
import com.evvinex.zhjs.view.timechoose.WheelMain;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateChooseView {

	private static WheelMain wheelMainDate;
	private static String beginTime = "";
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * context must be an Activity, because ScreenInfo and backgroundAlpha cast it. A value of -1
	 * in any of years, month or days means the wheels start at today.
	 */
	public static void ShowDateChooseWindow(final Context context,View parent,final int position,String title,final int mode,int years,int month,int days,final InterFace.DateChooseInterface listener) {
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int mScreenWidth = dm.widthPixels;

		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View mMenuView = mLayoutInflater.inflate(R.layout.show_datechoose_window, null);
		// The popup is 80% of the screen width, truncated to int, so a 1080 px screen gives 864
		// px.
		final PopupWindow mPopupWindow = new PopupWindow(mMenuView,(int) (mScreenWidth*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		wheelMainDate = new WheelMain(mMenuView, true);
		wheelMainDate.screenheight = screenInfo.getHeight();
		String datestr = DateUtils.today();
		Calendar c = Calendar.getInstance();
		// Today's date replaces the calendar time only if it passes this check and then parses;
		// otherwise c keeps the current time from Calendar.getInstance().
		if (JudgeDate.isDate(datestr, "yyyy-MM-DD")) {
			try {
				c.setTime(new Date(datestr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The fallback passes Calendar.MONTH, which is zero-based; explicit arguments reach the
		// wheel unchanged.
		if(years==-1||month==-1||days==-1){
			wheelMainDate.initDateTimePicker(c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DATE));
		}else{
			wheelMainDate.initDateTimePicker(years, month, days);
		}
		
		mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// Dims the Activity window to 60% while the popup shows.
		backgroundAlpha(context, 0.6f);
		Button cancel = mMenuView.findViewById(R.id.tv_cancle);
		Button ensure = mMenuView.findViewById(R.id.tv_ensure);
		TextView name=mMenuView.findViewById(R.id.tv_pop_title);
		LinearLayout year_lay=mMenuView.findViewById(R.id.year_lay);
		LinearLayout month_lay=mMenuView.findViewById(R.id.month_lay);
		LinearLayout day_lay=mMenuView.findViewById(R.id.day_lay);
		
		LinearLayout hour_lay=mMenuView.findViewById(R.id.hour_lay);
		LinearLayout mins_lay=mMenuView.findViewById(R.id.mins_lay);
		
		// 1: date and time, 2: date only, 3: time only
		switch (mode) {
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
		default:
			break;
		}
		
		name.setText(title);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();

				DateChooseView.backgroundAlpha(context, 1f);
			}
		});
		
		ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The formatted text is cut at the first space and then split at '-', so a value
				// shaped like YYYY-MM-DD hh:mm yields year, month and day, rejoined as YYYY-MM-DD.
				beginTime = wheelMainDate.getTime().toString();
				try {
					String[] ymd = DateUtils.formateStringH(beginTime, DateUtils.yyyyMMddHHmm).split(" ")[0].split("-");
					String date=ymd[0]+"-"+ymd[1]+"-"+ymd[2];
					
					listener.DateChoose(date,ymd[0],ymd[1], ymd[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mPopupWindow.dismiss();
				DateChooseView.backgroundAlpha(context, 1f);
			}
		});

		// Restores full opacity when the popup is dismissed without either button; after a button
		// tap it simply sets 1 again.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				DateChooseView.backgroundAlpha(context, 1f);
			}
		});
	}

	/**
	 * Changes the alpha of the whole Activity window: 0.6 dims it and 1 restores it.
	 */
	public static void backgroundAlpha(Context context, float val) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = val;
		((Activity) context).getWindow().setAttributes(lp);
	}
}
