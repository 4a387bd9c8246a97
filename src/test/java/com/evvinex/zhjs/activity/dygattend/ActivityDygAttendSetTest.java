/*
 * Exercises the department range setter against a JSON store that the tests read through
 * ActivityDygAttendTest.store. One manager session finds no range for department 812, draws a
 * circle at the current fix, and resizes it by moving its edge marker. It saves the circle,
 * deletes it through a confirm dialog, and then saves a polygon. After each test, the activity is
 * torn down and the store's range list is emptied so later tests start clean.
 */
package com.evvinex.zhjs.activity.dygattend;

import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.simulateFix;
import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.amap.api.maps2d.model.LatLng;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygAttendSetTest
{
    /**
     * Held as a field so that restore can pause, stop and destroy the same activity the test
     * built; restore assumes the test has set it.
     */
    private ActivityController<ActivityDygAttendSet> controller;

    @After
    public void restore() throws Exception
    {
        controller.pause().stop().destroy();
        TestSupport.setStore("{\"dyg_ranges\":[]}");
    }

    private static JSONArray ranges() throws Exception
    {
        // Reads the whole store document and returns only its dyg_ranges array.
        return new JSONObject(store()).getJSONArray("dyg_ranges");
    }

    @Test
    public void managerDrawsSavesAndDeletesADepartmentsRange() throws Exception
    {
        controller = Robolectric.buildActivity(ActivityDygAttendSet.class,
                new Intent(ApplicationProvider.getApplicationContext(), ActivityDygAttendSet.class)
                        .putExtra("department_id", "812").putExtra("token", "dyg-mgr-001")).setup();
        ActivityDygAttendSet activity = controller.get();
        View circle = activity.findViewById(R.id.setting_circle_btn);
        View sure = activity.findViewById(R.id.setting_sure_btn);
        View delete = activity.findViewById(R.id.delete_rang_btn);
        // This toast marks the end of the initial range load for a department with no range.
        TestSupport.waitFor(() -> "该部门未设置打卡范围".equals(ShadowToast.getTextOfLatestToast()));

        // A circle of 200 m at the map centre; dragging its edge marker sets the radius.
        TestSupport.waitFor(() -> {
            // Each retry feeds a fresh fix and clicks again, until the screen has created its
            // circle; a click before a fix has arrived leaves circleRang null.
            simulateFix(30.001, 120.001);
            circle.performClick();
            return activity.circleRang != null;
        });
        // The default radius is 200 m, checked within 0.5 m.
        assertEquals(200, activity.circleRang.getRadius(), 0.5);
        LatLng centre = activity.circleCenter.getPosition();
        // Moving the edge marker 0.003° of latitude north is about 333 m, since one degree of
        // latitude is about 111 km. Calling the drag listener directly makes the screen recompute
        // the radius from the moved marker.
        activity.circleSide.setPosition(new LatLng(centre.latitude + 0.003, centre.longitude));
        activity.mapMarkDragClick.onMarkerDrag(activity.circleSide);
        assertEquals(333, activity.circleRang.getRadius(), 2);
        // Saving is complete once the delete button shows; the stored record then carries
        // department 812, type "1", and a radius of about 333 within 2.
        sure.performClick();
        TestSupport.waitFor(() -> delete.getVisibility() == View.VISIBLE);
        JSONObject saved = ranges().getJSONObject(0);
        assertEquals("812", saved.getString("department_id"));
        assertEquals("1", saved.getString("type"));
        assertEquals(333, new JSONObject(saved.getString("position")).getDouble("radius"), 2);
        // While the department has a range, the circle button stays hidden.
        assertEquals(View.INVISIBLE, circle.getVisibility());

        // Delete asks first; its confirm button removes the range.
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_igonre).performClick();
        // The circle button showing again marks that the deletion has finished, after which the
        // store holds no range.
        TestSupport.waitFor(() -> circle.getVisibility() == View.VISIBLE);
        assertEquals(0, ranges().length());

        // A polygon: four corners around the centre.
        activity.findViewById(R.id.setting_polygon_btn).performClick();
        sure.performClick();
        TestSupport.waitFor(() -> delete.getVisibility() == View.VISIBLE);
        // The saved polygon is type "2", and its position is an array of four corners.
        assertEquals("2", ranges().getJSONObject(0).getString("type"));
        assertEquals(4, new JSONArray(ranges().getJSONObject(0).getString("position")).length());
    }
}
