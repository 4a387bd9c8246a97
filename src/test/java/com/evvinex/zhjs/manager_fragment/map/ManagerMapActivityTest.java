/*
 * Robolectric tests of the manager map screen against the stub backend. seed() swaps the store's
 * positions for four of user 2001 on project 301 from yesterday, and restore() writes the earlier
 * positions back after each test. The first test picks a date and a time window through the wheel
 * popup, then checks the markers and the step counter. The second opens a whole-day track from a
 * start time in the intent, then a single-position map, and checks that destroying that screen
 * releases its map.
 */
package com.evvinex.zhjs.manager_fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendManagerActivityTest;
import com.evvinex.zhjs.view.timechoose.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ManagerMapActivityTest
{
    /**
     * JUnit builds a new instance for each test, so this starts as now and seed shifts it back
     * exactly one day; pick and the second test both read it, so seed must run first.
     */
    private final Calendar day = Calendar.getInstance();
    /**
     * The store's positions before seeding, or null when it had no positions key.
     */
    private JSONArray saved;

    /** 张三's positions yesterday at 09:00, 09:10, 09:20 and 15:00. */
    @Before
    public void seed() throws Exception
    {
        // Read before setStore, since the seeding below overwrites positions.
        saved = new JSONObject(store()).optJSONArray("positions");
        day.add(Calendar.DAY_OF_MONTH, -1);
        JSONArray positions = new JSONArray();
        // Hour and minute pairs of the four positions p0 to p3.
        int[][] times = {{9, 0}, {9, 10}, {9, 20}, {15, 0}};
        for (int i = 0; i < times.length; i++)
        {
            Calendar at = (Calendar) day.clone();
            at.set(Calendar.HOUR_OF_DAY, times[i][0]);
            at.set(Calendar.MINUTE, times[i][1]);
            // Latitudes step by 0.001 from 30.27, so p0 is at 30.27 and p3 at 30.273; add_dt is in
            // whole seconds, the unit the stub's track filter compares.
            positions.put(new JSONObject().put("id", "p" + i).put("user_id", "2001").put("project_id", "301")
                    .put("lat", String.valueOf(30.27 + i * 0.001)).put("lng", "120.15").put("add_dt", String.valueOf(at.getTimeInMillis() / 1000)));
        }
        TestSupport.setStore(new JSONObject().put("positions", positions).toString());
    }

    @After
    public void restore() throws Exception
    {
        // With nothing saved, an empty positions array is written back.
        TestSupport.setStore(new JSONObject().put("positions", saved == null ? new JSONArray() : saved).toString());
    }

    private static String store() throws Exception
    {
        // An empty JSON body on an output-enabled connection makes this a POST, and the control
        // route answers with the whole store.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://stub.control/store").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static Intent track()
    {
        // is_trajectory true asks for the track view; userId and projectId match the seeded
        // user_id 2001 and project_id 301, so the seeded positions are the ones the track can
        // show.
        return new Intent(RuntimeEnvironment.getApplication(), ManagerMapActivity.class).putExtra("is_trajectory", true)
                .putExtra("userId", "2001").putExtra("userName", "张三").putExtra("type", "subcontract")
                .putExtra("projectId", "301").putExtra("key", "sub-key-001");
    }

    /** Opens the wheel popup of a row, turns its wheels and confirms. */
    private void pick(ManagerMapActivity activity, int row, int hour, int minute)
    {
        activity.findViewById(row).performClick();
        // The application shadow reports the most recent popup, so the row click above must have
        // opened it.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.year)).setCurrentItem(day.get(Calendar.YEAR) - 1990);
        ((WheelView) popup.findViewById(R.id.month)).setCurrentItem(day.get(Calendar.MONTH));
        ((WheelView) popup.findViewById(R.id.day)).setCurrentItem(day.get(Calendar.DAY_OF_MONTH) - 1);
        ((WheelView) popup.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) popup.findViewById(R.id.mins)).setCurrentItem(minute);
        popup.findViewById(R.id.tv_ensure).performClick();
        // Runs pending main-looper work so the confirmed choice reaches the screen before the next
        // step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void trackForAChosenDayAndTimesSteppedThenAShorterOne()
    {
        ManagerMapActivity activity = Robolectric.buildActivity(ManagerMapActivity.class, track()).setup().get();
        TextView counter = activity.findViewById(R.id.trajectory_arrow_text_map);
        // Only the day matters for the date row; its hour and minute are passed as 0.
        pick(activity, R.id.dateSelectMap, 0, 0);
        pick(activity, R.id.timeStartSelectMap, 9, 0);
        pick(activity, R.id.timeEndSelectMap, 9, 30);
        activity.findViewById(R.id.dateConfirmMap).performClick();
        // The 09:00 to 09:30 window holds p0, p1 and p2 (09:00, 09:10, 09:20) but not 15:00, so
        // there are three markers and the first is titled 09:00.
        assertEquals(3, activity.markers.size());
        assertEquals("09:00", activity.markers.get(0).getTitle());
        // The counter reads current over total and starts on the first marker.
        assertEquals("1/3", counter.getText().toString());
        activity.findViewById(R.id.trajectory_arrow_right_map).performClick();
        activity.findViewById(R.id.trajectory_arrow_right_map).performClick();
        activity.findViewById(R.id.trajectory_arrow_right_map).performClick();
        // Three right steps from 1/3 end at 3/3, so stepping stops at the last marker.
        assertEquals("3/3", counter.getText().toString());

        // Moving the end to 09:05 leaves only 09:00; confirming again rebuilds the markers and
        // resets the counter to 1/1.
        pick(activity, R.id.timeEndSelectMap, 9, 5);
        activity.findViewById(R.id.dateConfirmMap).performClick();
        assertEquals(1, activity.markers.size());
        assertEquals("1/1", counter.getText().toString());
    }

    @Test
    public void wholeDayTrackFromAPunchRecordAndAPosition()
    {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        // The start is 00:00:01 of the seeded day, passed as seconds.
        start.set(Calendar.SECOND, 1);
        Intent intent = track().putExtra("StartTime", String.valueOf(start.getTimeInMillis() / 1000));
        ManagerMapActivity activity = Robolectric.buildActivity(ManagerMapActivity.class, intent).setup().get();
        // With StartTime in the intent, the track loads without any picking and holds all four
        // positions, the last one at 15:00.
        assertEquals(4, activity.markers.size());
        assertEquals("15:00", activity.markers.get(3).getTitle());

        Intent position = new Intent(RuntimeEnvironment.getApplication(), ManagerMapActivity.class)
                .putExtra("is_trajectory", false).putExtra("userName", "张三").putExtra("latLng", new LatLng(30.2741, 120.1551));
        ActivityController<ManagerMapActivity> controller = Robolectric.buildActivity(ManagerMapActivity.class, position).setup();
        ManagerMapActivity map = controller.get();
        assertEquals("张三的当前位置", ((TextView) map.findViewById(R.id.msg)).getText().toString());
        // A tolerance of 1e-3 degrees accepts a camera target near 30.2741.
        assertEquals(30.2741, map.map.getCameraPosition().target.latitude, 1e-3);
        // Closing the screen releases its map
        controller.pause().stop().destroy();
        assertNull(map.map.getCameraPosition());
    }
}
