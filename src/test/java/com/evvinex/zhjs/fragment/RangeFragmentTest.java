/*
 * Robolectric tests for the attendance range tab of AttendMain. The setup seeds the store with the
 * seed's ranges plus one more circle and sets the worker's key cookie. It picks the only project
 * row and opens the range tab, then waits until all three ranges are loaded. The tests move the
 * map with the arrows, stop location on teardown, and set the static RangeFragment.center to place
 * the worker inside or outside a range. The clock-in test follows it through the face check and
 * the upload.
 */
package com.evvinex.zhjs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.service.UplodaLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RangeFragmentTest
{
    private ActivityController<AttendMain> controller;
    private AttendMain activity;
    /**
     * The seed's ranges, kept so the teardown can write them back.
     */
    private JSONArray seeded;

    /** The seed's circle and polygon and a second circle after them; the worker opens the range tab and the three load. */
    @Before
    public void openRangeTab() throws Exception
    {
        seeded = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed/attend.json")), StandardCharsets.UTF_8))
                .getJSONArray("ranges");
        // The extra circle is added to a copy, so seeded itself stays unchanged for
        // restoreRanges().
        TestSupport.setStore(new JSONObject().put("ranges", new JSONArray(seeded.toString()).put(new JSONObject().put("id", "703")
                .put("project_id", "301").put("type", "1").put("position", "{\"lat\": \"30.2600\", \"lng\": \"120.1400\", \"radius\": \"100\"}")))
                .toString());
        // The key is set for the local backend address before the activity opens, because loading
        // the project list needs it.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8238", "key=wk-key-001");
        controller = Robolectric.buildActivity(AttendMain.class).setup();
        activity = controller.get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        // Both the single project row and the worker's face URL must be loaded before the row tap,
        // because the face check uses that URL.
        TestSupport.waitFor(() -> list.getChildCount() == 1 && RangeFragment.user_faceUrl != null);
        list.getChildAt(0).findViewById(R.id.bgbgbg).performClick();
        activity.findViewById(R.id.bottom_range).performClick();
        TestSupport.waitFor(() -> "1/3".equals(text(R.id.attend_arrow_text)));
    }

    @After
    public void restoreRanges() throws Exception
    {
        TestSupport.setStore(new JSONObject().put("ranges", seeded).toString());
    }

    private String text(int id)
    {
        View view = activity.findViewById(id);
        // Returns null when the view is not in the current layout.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private void assertMapAt(double lat, double lng)
    {
        LatLng target = ((MapView) activity.findViewById(R.id.map)).getMap().getCameraPosition().target;
        // 1e-4 degrees is about 11 m, which allows for rounding in the map's camera position.
        assertEquals(lat, target.latitude, 1e-4);
        assertEquals(lng, target.longitude, 1e-4);
    }

    /** Each range is drawn: the arrows step the map to the polygon, the second circle and back to the first circle. */
    @Test
    public void arrowsStepThroughTheRanges()
    {
        activity.findViewById(R.id.attend_arrow_right).performClick();
        assertEquals("2/3", text(R.id.attend_arrow_text));
        assertMapAt(30.2810, 120.1615);
        activity.findViewById(R.id.attend_arrow_right).performClick();
        // Starting from 2/3, two right taps still end at 3/3, so the arrows stop at the last range
        // instead of wrapping around.
        activity.findViewById(R.id.attend_arrow_right).performClick();
        assertEquals("3/3", text(R.id.attend_arrow_text));
        assertMapAt(30.2600, 120.1400);
        activity.findViewById(R.id.attend_arrow_left).performClick();
        activity.findViewById(R.id.attend_arrow_left).performClick();
        assertEquals("1/3", text(R.id.attend_arrow_text));
        assertMapAt(30.2741, 120.1551);
    }

    /** Leaving the screen stops the location. */
    @Test
    public void leavingTheScreenStopsTheLocation()
    {
        RangeFragment tab = (RangeFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
        // Location runs while the tab is shown.
        assertTrue(tab.mLocationClient.isStarted());
        controller.pause().stop().destroy();
        // Location stops only after the teardown has run, so the test polls for it.
        TestSupport.waitFor(() -> !tab.mLocationClient.isStarted());
    }

    /** Inside the first circle: confirm, face check, upload, "打卡成功！", on duty, location upload started. */
    @Test
    public void clockInInsideARangeUploadsAfterTheFaceCheck()
    {
        // A point a few metres from the first circle's centre (30.2741, 120.1551), well within its
        // radius.
        RangeFragment.center = new LatLng(30.2745, 120.1553);
        activity.findViewById(R.id.attend_up).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_layout).getVisibility());
        activity.findViewById(R.id.confirm_layout_button_confirm).performClick();

        Intent face = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceClockInActivity.class.getName(), face.getComponent().getClassName());
        User user = (User) face.getSerializableExtra("clock_person");
        assertEquals("2001", user.getUser_id());
        assertEquals("http://img.company.example/face/2001_seed.jpg", user.getFace_url());

        user.setSimilarDegree(0.93f);
        user.setFace_base64("AAAA");
        // Result code 666 with the checked person marks a passed face check; the similarity and
        // image are what the upload sends.
        shadowOf(activity).receiveResult(face, 666, new Intent().putExtra("clock_person", user));
        TestSupport.waitFor(() -> "打卡成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_layout).getVisibility());
        // the worker thread writes the on-duty prefs and starts the service after it has posted the toast
        boolean[] started = {false};
        TestSupport.waitFor(() -> {
            // Each poll takes every service started so far and records whether any of them is
            // UplodaLocationService for project 301.
            for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
                started[0] |= service.getComponent() != null && "301".equals(service.getStringExtra("project_id"))
                        && service.getComponent().getClassName().equals(UplodaLocationService.class.getName());
            return started[0];
        });
        assertEquals("open", SharedPreferencesHelp.OpenDataString(activity, "UploadLocation", "open", ""));
        assertEquals("301", SharedPreferencesHelp.OpenDataString(activity, "UploadLocation", "project_id", ""));
    }

    /** The range check: inside a circle or a polygon passes, outside both is refused, remote clock-in skips it. */
    @Test
    public void rangeCheckDecidesWhoMayClockIn()
    {
        View confirm = activity.findViewById(R.id.confirm_layout);
        RangeFragment.center = new LatLng(30.2900, 120.1700);
        // A point outside every range: the tap shows the refusal toast and no confirm panel.
        activity.findViewById(R.id.attend_down).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未在打卡区域内不能打卡！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirm.getVisibility());

        RangeFragment.center = new LatLng(30.2810, 120.1615);
        // A point inside the polygon passes, and the confirm panel asks about clocking out.
        activity.findViewById(R.id.attend_down).performClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("确认现在打下班考勤？", text(R.id.confirm_layout_text));
        activity.findViewById(R.id.confirm_layout_button_cancel).performClick();

        // 220 m east of the circle's centre, just outside its 200 m
        RangeFragment.center = new LatLng(30.2741, 120.1574);
        activity.findViewById(R.id.attend_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Just outside the circle, no confirm panel appears.
        assertEquals(View.GONE, confirm.getVisibility());

        // With remote clock-in allowed, the same point skips the range check and gets the confirm
        // panel.
        activity.setCanLongPunch(true);
        activity.findViewById(R.id.attend_up).performClick();
        assertTrue(confirm.getVisibility() == View.VISIBLE);
    }
}
