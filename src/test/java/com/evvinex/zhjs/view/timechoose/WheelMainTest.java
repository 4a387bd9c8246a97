/*
 * Tests the date popup that DateChooseView opens. drag() moves a WheelView by sending touch events
 * a whole number of rows apart, and each check confirms the popup and reads the text given to its
 * callback. The first popup opens on 2024-02-28 with its hour row hidden, and one row down gives
 * the leap day. A second popup opens on 2024-02-29 and is moved back one year, which brings the
 * day to 2023-02-28.
 */
package com.evvinex.zhjs.view.timechoose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.DateChooseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelMainTest
{
    /**
     * Filled by the first callback as full text, year, month and day; the second callback writes
     * only the text.
     */
    private final String[] chosen = new String[4];


    /** Drags a wheel by whole rows: a positive count shows later items. */
    private static void drag(View wheel, int rows)
    {
        // One row is taken as twice the wheel's text size in pixels; for example, a text size of
        // 20 gives 40, so rows 1 goes down at y 300 and moves to 260.
        int step = ((WheelView) wheel).textSize * 2;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int i = 1; i <= Math.abs(rows); i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, 300 - Integer.signum(rows) * i * step, 0));
        // The up event lands rows times step from the start, so the wheel settles whole rows away;
        // a finger moving to smaller y shows later items.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, 50, 300 - rows * step, 0));
    }

    /** The date popup's wheels move by dragging; the day wheel follows the month's length; the text is zero-padded. */
    @Test
    public void draggedWheelsGiveTheDateText()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DateChooseView.ShowDateChooseWindow(activity, activity.getWindow().getDecorView(), 0, "选择日期", 2, 2024, 1, 28,
                (time, year, month, day) -> {
                    chosen[0] = time;
                    chosen[1] = year;
                    chosen[2] = month;
                    chosen[3] = day;
                });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.hour_lay).getVisibility());

        // The 28th plus one row is the 29th, which exists because 2024 is a leap year.
        drag(content.findViewById(R.id.day), 1);
        content.findViewById(R.id.tv_ensure).performClick();
        assertEquals("2024-02-29", chosen[0]);
        assertEquals("02", chosen[2]);

        DateChooseView.ShowDateChooseWindow(activity, activity.getWindow().getDecorView(), 0, "选择日期", 2, 2024, 1, 29,
                (time, year, month, day) -> chosen[0] = time);
        content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // One row back from 2024 is 2023, which has no February 29, so the day wheel falls to the
        // 28th.
        drag(content.findViewById(R.id.year), -1);
        content.findViewById(R.id.tv_ensure).performClick();
        assertEquals("2023-02-28", chosen[0]);
    }
}
