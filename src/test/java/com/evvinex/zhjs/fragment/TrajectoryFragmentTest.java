/*
 * Drives the trajectory tab of AttendMain under Robolectric. Setup seeds three positions for today
 * at 08:00, 09:00 and 10:00, starts the activity, taps the single row of the punch list and
 * switches to the trajectory tab. One test picks a date and a time span on the wheel popups,
 * confirms, and waits for the fragment's markers and the arrow counter to match the points inside
 * the span. The other tears the activity down and waits for its location client to stop. Setup and
 * teardown both write through TestSupport.setStore, so each test starts from the same three points
 * and leaves an empty position list behind.
 */
package com.evvinex.zhjs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.view.timechoose.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrajectoryFragmentTest
{
    private ActivityController<AttendMain> controller;
    private AttendMain activity;

    @Before
    public void openTrajectoryTab() throws Exception
    {
        // The cookie is set before buildActivity, so it is already in CookieManager when
        // AttendMain starts.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8238", "key=wk-key-001");
        Calendar day = Calendar.getInstance();
        StringBuilder positions = new StringBuilder();
        // One position per hour. The hour is appended to "30.27", so hour 9 gives latitude
        // "30.279" and hour 10 gives "30.2710". Seconds are left at the current time, which does
        // not change the HH:mm titles 08:00, 09:00 and 10:00.
        for (int hour : new int[]{8, 9, 10})
        {
            day.set(Calendar.HOUR_OF_DAY, hour);
            day.set(Calendar.MINUTE, 0);
            // The comma goes before every entry but the first, so the three objects join into a
            // valid JSON array. add_dt is in whole seconds because getTimeInMillis is divided by
            // 1000.
            positions.append(positions.length() == 0 ? "" : ",").append("{\"user_id\":\"2001\",\"project_id\":\"301\",\"lat\":\"30.27")
                    .append(hour).append("\",\"lng\":\"120.155\",\"add_dt\":\"").append(day.getTimeInMillis() / 1000).append("\"}");
        }
        TestSupport.setStore("{\"positions\":[" + positions + "]}");

        controller = Robolectric.buildActivity(AttendMain.class).setup();
        activity = controller.get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        // The test waits for exactly one row before clicking. Clicking earlier would leave
        // getChildAt(0) null.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.bgbgbg).performClick();
        activity.findViewById(R.id.bottom_trajectory).performClick();
        // Idling the main looper runs the tab switch and its fragment transaction before any test
        // looks for TrajectoryFragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreStore() throws Exception
    {
        // The next test's setup seeds the points again, so an empty list is enough here.
        TestSupport.setStore("{\"positions\":[]}");
    }

    private String text(int id)
    {
        // Fails with a ClassCastException if the id is not a TextView, or with a
        // NullPointerException if no view has that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a wheel popup, sets the hour and minute wheels (when given) and confirms. */
    private void pick(int row, int hour, int minute)
    {
        activity.findViewById(row).performClick();
        // getLatestPopupWindow returns the popup that this click just opened, so the lookup must
        // come after the click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // A negative hour, as used for the date row, skips the wheel checks and confirms whatever
        // the popup shows by default. The test then expects that default to be today.
        if (hour >= 0)
        {
            // A time popup must show the hour layout and hide the year layout. setCurrentItem
            // takes an index, and the tests rely on index equalling the value (0 gives 00, 23
            // gives 23).
            assertEquals(View.VISIBLE, content.findViewById(R.id.hour_lay).getVisibility());
            assertEquals(View.GONE, content.findViewById(R.id.year_lay).getVisibility());
            ((WheelView) content.findViewById(R.id.hour)).setCurrentItem(hour);
            ((WheelView) content.findViewById(R.id.mins)).setCurrentItem(minute);
        }
        content.findViewById(R.id.tv_ensure).performClick();
        // Confirming posts the text update, and idling lets it reach the row's label before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TrajectoryFragment fragment()
    {
        // Searches the activity's fragments by type and fails the test if the tab was never added.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof TrajectoryFragment)
                return (TrajectoryFragment) f;
        throw new AssertionError("no trajectory tab");
    }

    /** A day and a time span picked on the wheels give the track: markers titled HH:mm, stepped with the arrows. */
    @Test
    public void pickedSpanShowsTheTrackAndAShorterOneToo()
    {
        activity.findViewById(R.id.historyText).performClick();
        // Clicking historyText must reveal the date row before the pickers can be used.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dateLinearLayout).getVisibility());
        pick(R.id.dateSelect, -1, 0);
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), text(R.id.dateSelectText));
        // Start 00:00 and end 23:59 cover the whole day, so all three seeded points fall inside
        // the span.
        pick(R.id.timeStartSelect, 0, 0);
        pick(R.id.timeEndSelect, 23, 59);
        assertEquals("00:00", text(R.id.timeStartSelectText));
        assertEquals("23:59", text(R.id.timeEndSelectText));

        activity.findViewById(R.id.dateConfirm).performClick();
        // the click returns before the server answers; the track is drawn when it does
        assertEquals(View.GONE, activity.findViewById(R.id.trajectory_bottom_layout).getVisibility());
        // "1/3" means the first of three points is selected. The first marker's title is the
        // earliest time, 08:00.
        TestSupport.waitFor(() -> "1/3".equals(text(R.id.trajectory_arrow_text)));
        assertEquals("08:00", fragment().markers.get(0).getTitle());
        activity.findViewById(R.id.trajectory_arrow_right).performClick();
        activity.findViewById(R.id.trajectory_arrow_right).performClick();
        // Two steps right from 1/3 reach the last point, 3/3.
        assertEquals("3/3", text(R.id.trajectory_arrow_text));

        // A shorter span after stepping to the third point starts again at the first.
        pick(R.id.timeStartSelect, 9, 30);
        // With the start at 09:30 only the 10:00 point stays in range. The counter must therefore
        // reset to 1/1 rather than keep the old index 3, and the first marker becomes 10:00.
        activity.findViewById(R.id.historyText).performClick();
        activity.findViewById(R.id.dateConfirm).performClick();
        TestSupport.waitFor(() -> "1/1".equals(text(R.id.trajectory_arrow_text)));
        assertEquals("10:00", fragment().markers.get(0).getTitle());
    }

    /** Leaving the screen stops the location. */
    @Test
    public void leavingTheScreenStopsTheLocation()
    {
        TrajectoryFragment tab = fragment();
        // The tab's location client is running while the tab is shown.
        assertTrue(tab.mLocationClient.isStarted());
        // The full lifecycle runs to destroy. The check waits because the client may stop later
        // than destroy returns.
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> !tab.mLocationClient.isStarted());
    }
}
