/*
 * Sets up the five wheels with ranges, labels and starting items, then keeps the day wheel's range
 * matched to the chosen year and month through one shared change listener. getTime reads the five
 * current indices back as unpadded text, which DateUtils.formateStringH can pad. screenheight must
 * be set before initDateTimePicker for the text size to follow the screen.
 */
package com.evvinex.zhjs.view.timechoose;

import android.view.View;

import com.evvinex.zhjs.R;

import java.util.Calendar;

/**
 * The five wheels (year, month, day, hour, minute) of a date/time popup, found by id in the popup's
 * view. The day wheel follows the chosen year and month.
 */
public class WheelMain {

	/**
	 * Gives 111 year rows. A year's row index is year - 1990, so 2024 is row 34.
	 */
	private static final int START_YEAR = 1990, END_YEAR = 2100;

	private final View view;
	private final boolean hasSelectTime;
	private WheelView wv_year, wv_month, wv_day, wv_hours, wv_mins;
	/**
	 * Set by the caller before initDateTimePicker. Left at 0, the wheels keep their default text
	 * size.
	 */
	public int screenheight;

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/** month is 0-based, as Calendar.MONTH. */
	public void initDateTimePicker(int year, int month, int day) {
		initDateTimePicker(year, month, day, 0, 0);
	}

	/** month is 0-based, as Calendar.MONTH. */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		// Each id must exist in the popup's view; otherwise the setup calls below fail on null.
		wv_year = view.findViewById(R.id.year);
		wv_month = view.findViewById(R.id.month);
		wv_day = view.findViewById(R.id.day);
		wv_hours = view.findViewById(R.id.hour);
		wv_mins = view.findViewById(R.id.mins);

		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_year.setLabel("年");
		// The year wheel is not cyclic, so an out-of-range year is clamped. For example, 1980
		// gives row -10, which becomes 0, that is 1990.
		wv_year.setCurrentItem(year - START_YEAR);

		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		// A 0-based month is already the row index of the 1..12 adapter, so March (2) shows as
		// "3".
		wv_month.setCurrentItem(month);

		wv_day.setCyclic(true);
		wv_day.setLabel("日");
		// The day range comes from the starting year and month, for example 29 rows for February
		// 2024.
		wv_day.setAdapter(new NumericWheelAdapter(1, daysIn(year, month)));
		wv_day.setCurrentItem(day - 1);

		// Rebuilds the day wheel for the current year and month. setAdapter then pulls the day in
		// when it is past the new end: Jan 31 is row 30, and moving to February 2023 (28 days)
		// makes it row 27, the 28th.
		OnWheelChangedListener dayFollower = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int days = daysIn(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem());
				wv_day.setAdapter(new NumericWheelAdapter(1, days));
			}
		};
		// Added after the starting items are set, so only later changes by the user or by code
		// trigger it.
		wv_year.addChangingListener(dayFollower);
		wv_month.addChangingListener(dayFollower);

		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setLabel("时");
		wv_hours.setCurrentItem(hour);

		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setLabel("分");
		wv_mins.setCurrentItem(minute);

		// The division comes first. For example, a height of 1920 gives 19 × 3 = 57 px with time
		// selection and 19 × 4 = 76 px without.
		int textSize = hasSelectTime ? (screenheight / 100) * 3 : (screenheight / 100) * 4;
		// A height under 100 gives 0, so the wheels keep their default text size.
		if (textSize > 0) {
			wv_year.textSize = wv_month.textSize = wv_day.textSize = textSize;
			wv_hours.textSize = wv_mins.textSize = textSize;
		}
	}

	/**
	 * clear() removes the current time fields, so only year and 0-based month decide the answer:
	 * (2024, 1) gives 29 and (2023, 3) gives 30.
	 */
	private static int daysIn(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** The chosen date and time as "yyyy-M-d H:m" (month 1-based). */
	public String getTime() {
		// Indices become values again with no padding. For example, rows 34, 2, 4, 9, 7 give
		// "2024-3-5 9:7".
		return (wv_year.getCurrentItem() + START_YEAR) + "-" + (wv_month.getCurrentItem() + 1) + "-"
				+ (wv_day.getCurrentItem() + 1) + " " + wv_hours.getCurrentItem() + ":" + wv_mins.getCurrentItem();
	}
}
