/*
 * Tests the worker attendance screen through its tabs: department choice, location-checked face
 * clock-in and upload, track queries picked with wheel popups, recreation, and track-line drawing.
 * Data lives in a JSON store reached over HTTP. TestSupport.setStore writes the store and store()
 * reads it back, and restore empties every collection after each test. Location comes from
 * simulateFix, which feeds a GPS fix and advances the main looper. The department choice is
 * checked through static fields on ActivityDygAttend. simulateFix and store are also used by
 * ActivityDygAttendSetTest.
 */
package com.evvinex.zhjs.activity.dygattend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.view.timechoose.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygAttendTest
{
    /**
     * This stays null if a test fails before open, so restore checks for null before tearing it
     * down.
     */
    private ActivityController<ActivityDygAttend> controller;

    @After
    public void restore() throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        // Resets ranges, clock-ins and tracks, so no test sees rows left by another.
        TestSupport.setStore("{\"dyg_ranges\":[],\"dyg_clockins\":[],\"dyg_tracks\":[]}");
    }

    static void simulateFix(double lat, double lng)
    {
        // Both location permissions are granted first, so the screen can read the fix. The fix is
        // a GPS location with 5 m accuracy, stamped with the current time.
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // AMap location takes a GPS fix only as the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    private ActivityDygAttend open(String token)
    {
        // Stored on the field so that restore and controller.recreate act on this same activity.
        controller = Robolectric.buildActivity(ActivityDygAttend.class,
                new Intent(ApplicationProvider.getApplicationContext(), ActivityDygAttend.class).putExtra("token", token)).setup();
        return controller.get();
    }

    /** The list's row at that position, laid out as the screen shows it. */
    static android.view.View row(ListView list, int position)
    {
        // Idling first lets pending adapter changes land. The exact 1080x1920 measure and layout
        // then create row views. Children cover only the visible rows, so the child index is the
        // position minus the first visible position.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void workerChoosesDepartmentSeesRangeAndClocksInByFace() throws Exception
    {
        // One circular range for department 811, centred at 30.001, 120.001 with a 2000 m radius;
        // the fix that follows is at that centre, so it is inside.
        TestSupport.setStore("{\"dyg_ranges\":[{\"id\":\"901\",\"department_id\":\"811\",\"type\":\"1\","
                + "\"position\":\"{\\\"lat\\\":\\\"30.001\\\",\\\"lng\\\":\\\"120.001\\\",\\\"radius\\\":\\\"2000\\\"}\"}]}");
        simulateFix(30.001, 120.001);
        ActivityDygAttend activity = open("dyg-key-001");
        ListView list = activity.findViewById(R.id.dyg_group_list);
        // The list has two departments. Row 0 is 811, with remote clock-in "0"; row 1 has "1", as
        // the next test shows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        row(list, 0).findViewById(R.id.dyg_set_item_bg).performClick();
        assertEquals("811", ActivityDygAttend.department_id);
        assertEquals("0", ActivityDygAttend.is_mobile_attend);
        // The chosen row's second label changes to show that it is selected.
        assertEquals("已选择该部门", ((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv2)).getText().toString());

        // The clock-in tab loads the department's range and the worker's face; inside the range the face screen opens.
        activity.findViewById(R.id.bottom_attend_btn).performClick();
        // Each retry gives a fresh fix before clicking, until the screen has started an activity;
        // peek leaves that intent in place for the get that follows.
        TestSupport.waitFor(() -> {
            simulateFix(30.001, 120.001);
            activity.findViewById(R.id.attend_atwork_btn).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceClockInActivity.class.getName(), face.getComponent().getClassName());
        // The person handed to the face screen carries the face URL for user 7001.
        assertEquals("http://img.example/face/7001.jpg", ((User) face.getSerializableExtra("clock_person")).getFace_url());

        // The face screen hands back the match; the clock-in goes up with the position and feeds the track.
        User matched = new User();
        matched.setSimilarDegree(0.93f);
        matched.setFace_base64("aGVsbG8+/w==");
        // The match returns with 666 as the result code. The upload then records user 7001 and the
        // base64 face unchanged, and adds one track point.
        shadowOf(activity).receiveResult(face, 666, new Intent().putExtra("clock_person", matched));
        TestSupport.waitFor(() -> "上传考勤成功!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject clockIn = new JSONObject(store()).getJSONArray("dyg_clockins").getJSONObject(0);
        assertEquals("7001", clockIn.getString("user_id"));
        assertEquals("aGVsbG8+/w==", clockIn.getString("face_file"));
        assertEquals(1, new JSONObject(store()).getJSONArray("dyg_tracks").length());

        // Far outside the range, with remote clock-in off, the face screen does not open.
        TestSupport.waitFor(() -> {
            // 31.5, 121.5 is about 1.5° from the range centre, far beyond its 2000 m radius.
            simulateFix(31.5, 121.5);
            activity.findViewById(R.id.attend_atwork_btn).performClick();
            return "定位不在打卡区域内，不能打卡！".equals(ShadowToast.getTextOfLatestToast());
        });
        // Drains every intent started so far, so that the null check below sees only what the
        // out-work click starts.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ;
        activity.findViewById(R.id.attend_outwork_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void remoteClockInWithoutAFixIsNotSent() throws Exception
    {
        // No fix is ever simulated here.
        ActivityDygAttend activity = open("dyg-key-001");
        ListView list = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        row(list, 1).findViewById(R.id.dyg_set_item_bg).performClick();
        // Row 1 turns remote clock-in on, so the face screen opens without a range check. The
        // upload after the match is then refused for lack of a fix, and nothing is stored.
        assertEquals("1", ActivityDygAttend.is_mobile_attend);
        activity.findViewById(R.id.bottom_attend_btn).performClick();
        TestSupport.waitFor(() -> {
            activity.findViewById(R.id.attend_atwork_btn).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        User matched = new User();
        matched.setFace_base64("aGVsbG8=");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 666, new Intent().putExtra("clock_person", matched));
        TestSupport.waitFor(() -> "定位失败，请稍等！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new JSONObject(store()).getJSONArray("dyg_clockins").length());
    }

    /** Picks the day and the start and end times in the screen's wheel popups, then queries. */
    static void queryTrack(android.app.Activity activity, String year, String month, String day, String from, String to)
    {
        // Date first, then start and end times, then the query. Times must be "HH:MM", since each
        // is split on the colon and both parts are read.
        activity.findViewById(R.id.time_choose_date).performClick();
        pick(new String[]{"year", year, "month", month, "day", day});
        activity.findViewById(R.id.time_choose_start).performClick();
        pick(new String[]{"hour", from.split(":")[0], "mins", from.split(":")[1]});
        activity.findViewById(R.id.time_choose_end).performClick();
        pick(new String[]{"hour", to.split(":")[0], "mins", to.split(":")[1]});
        activity.findViewById(R.id.select_trajectory_btn).performClick();
    }

    /** Turns the latest popup's named wheels to the given values (each shown when visible) and confirms. */
    private static void pick(String[] wheelsAndValues)
    {
        // Wheels are found by resource name in the app package. The visibility check fails if a
        // wanted wheel's row is hidden in that popup.
        android.view.View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int w = 0; w < wheelsAndValues.length; w += 2)
        {
            android.view.View wheel = content.findViewById(content.getResources().getIdentifier(wheelsAndValues[w], "id", "com.evvinex.zhjs"));
            assertEquals(android.view.View.VISIBLE, ((android.view.View) wheel.getParent()).getVisibility());
            WheelView view = (WheelView) wheel;
            // Values are compared as integers, so "3" matches an item "03". If no item matches,
            // the wheel stays where it was; if several match, the last one wins.
            for (int i = 0; i < view.getAdapter().getItemsCount(); i++)
                if (Integer.parseInt(view.getAdapter().getItem(i)) == Integer.parseInt(wheelsAndValues[w + 1]))
                    view.setCurrentItem(i);
        }
        // Idling after confirm runs the popup's callbacks, so the screen's labels and chosen times
        // update before the next step.
        content.findViewById(R.id.tv_ensure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Four points on 2025-03-05: user 7001 at 08:10, 09:30 and 12:00, and 7002 at 09:00. A
     * 08:00–10:00 query for 7001 matches only 08:10 and 09:30, giving a total of 2.
     */
    static final String TRACK = "{\"dyg_tracks\":[{\"user_id\":\"7001\",\"lat\":\"30.001\",\"lng\":\"120.001\",\"created_at\":\"2025-03-05 08:10:00\"},"
            + "{\"user_id\":\"7001\",\"lat\":\"30.002\",\"lng\":\"120.002\",\"created_at\":\"2025-03-05 09:30:00\"},"
            + "{\"user_id\":\"7002\",\"lat\":\"30.003\",\"lng\":\"120.003\",\"created_at\":\"2025-03-05 09:00:00\"},"
            + "{\"user_id\":\"7001\",\"lat\":\"30.004\",\"lng\":\"120.004\",\"created_at\":\"2025-03-05 12:00:00\"}]}";

    @Test
    public void workerQueriesOwnTrackForAChosenDayAndTimes() throws Exception
    {
        TestSupport.setStore(TRACK);
        ActivityDygAttend activity = open("dyg-key-001");
        activity.findViewById(R.id.bottom_orbital_btn).performClick();
        queryTrack(activity, "2025", "3", "5", "08:00", "10:00");
        TextView counter = activity.findViewById(R.id.trajectory_count_tv);
        // The counter reads current/total. The date label zero-pads the month and day, and the
        // next button steps from 1/2 to 2/2.
        TestSupport.waitFor(() -> "1/2".equals(counter.getText().toString()));
        assertEquals("2025年03月05日", ((TextView) activity.findViewById(R.id.dateSelectText)).getText().toString());
        assertEquals("10:00", ((TextView) activity.findViewById(R.id.timeEndSelectText)).getText().toString());
        activity.findViewById(R.id.trajectory_count_btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", counter.getText().toString());
    }

    @Test
    public void tabsComeBackWithTheirTokenWhenTheScreenIsRecreated() throws Exception
    {
        TestSupport.setStore(TRACK);
        open("dyg-key-001");
        // Recreating must bring back the token: the list reloads its two departments, and the
        // track tab still finds 7001's two points.
        controller.recreate();
        ActivityDygAttend activity = controller.get();
        ListView list = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        activity.findViewById(R.id.bottom_orbital_btn).performClick();
        queryTrack(activity, "2025", "3", "5", "08:00", "10:00");
        TestSupport.waitFor(() -> "1/2".equals(((TextView) activity.findViewById(R.id.trajectory_count_tv)).getText().toString()));

        // The face screen's match goes to the clock-in page that the recreated screen shows, once that page has a fix.
        row(list, 1).findViewById(R.id.dyg_set_item_bg).performClick();
        activity.findViewById(R.id.bottom_attend_btn).performClick();
        // Row 1 has remote clock-in on, so the face screen opens without a fix.
        TestSupport.waitFor(() -> {
            activity.findViewById(R.id.attend_atwork_btn).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent face = shadowOf(activity).getNextStartedActivity();
        User matched = new User();
        matched.setFace_base64("aGVsbG8=");
        // Each retry gives the recreated page a fix before handing back the match, until the
        // upload succeeds.
        TestSupport.waitFor(() -> {
            simulateFix(30.001, 120.001);
            shadowOf(activity).receiveResult(face, 666, new Intent().putExtra("clock_person", matched));
            return "上传考勤成功!".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** Pixels of the track line's colour in the map as it draws now. */
    static int trackLinePixels(android.view.View map)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Pixels are counted only if they are exactly opaque (79, 202, 254). Real pixels need
        // native graphics mode, which the calling test sets. The map must already be laid out,
        // because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.argb(255, 79, 202, 254))
                    count++;
        return count;
    }

    /** Two points of 7001's track 0.05 degrees apart, so that their line shows on the map. */
    static final String LONG_TRACK = "{\"dyg_tracks\":[{\"user_id\":\"7001\",\"lat\":\"30.00\",\"lng\":\"120.00\",\"created_at\":\"2025-03-05 08:10:00\"},"
            + "{\"user_id\":\"7001\",\"lat\":\"30.05\",\"lng\":\"120.05\",\"created_at\":\"2025-03-05 09:30:00\"}]}";

    /** Queries both points, then the first alone: its single point draws no line, and the first line is gone. */
    static void secondQueryTakesThePlaceOfTheFirstLine(android.app.Activity activity) throws Exception
    {
        TextView counter = activity.findViewById(R.id.trajectory_count_tv);
        // 08:00–10:00 matches both points, giving a drawn line. 08:00–09:00 matches only 08:10, so
        // no line can be drawn, and zero pixels shows the first line was removed.
        queryTrack(activity, "2025", "3", "5", "08:00", "10:00");
        TestSupport.waitFor(() -> "1/2".equals(counter.getText().toString()));
        assertTrue(trackLinePixels(activity.findViewById(R.id.trajectory_page_map)) > 0);
        queryTrack(activity, "2025", "3", "5", "08:00", "09:00");
        TestSupport.waitFor(() -> "1/1".equals(counter.getText().toString()));
        assertEquals(0, trackLinePixels(activity.findViewById(R.id.trajectory_page_map)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewTrackQueryTakesThePlaceOfTheDrawnLine() throws Exception
    {
        TestSupport.setStore(LONG_TRACK);
        ActivityDygAttend activity = open("dyg-key-001");
        activity.findViewById(R.id.bottom_orbital_btn).performClick();
        secondQueryTakesThePlaceOfTheFirstLine(activity);
    }

    static String store() throws Exception
    {
        // Posts an empty JSON object to the store's control URL and returns the response body,
        // read as UTF-8, which is the store's current JSON.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://stub.control/store").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("{}".getBytes());
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }
}
