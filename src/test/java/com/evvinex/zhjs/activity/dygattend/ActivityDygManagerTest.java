package com.evvinex.zhjs.activity.dygattend;

import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.row;
import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygManagerTest
{
    private ActivityController<ActivityDygManager> controller;
    private String departments;

    @Before
    public void open() throws Exception
    {
        departments = new JSONObject(store()).getJSONArray("dyg_departments").toString();
        controller = Robolectric.buildActivity(ActivityDygManager.class,
                new Intent(ApplicationProvider.getApplicationContext(), ActivityDygManager.class).putExtra("token", "dyg-mgr-001")).setup();
    }

    @After
    public void restore() throws Exception
    {
        controller.pause().stop().destroy();
        TestSupport.setStore("{\"dyg_departments\":" + departments + "}");
    }

    /** Taps the chooser dialog's item. */
    static void choose(int item)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.dialog_choose_listview);
        row(items, item).findViewById(R.id.dialog_item_bg).performClick();
    }

    @Test
    public void managerTurnsRemoteClockInOnForADepartment() throws Exception
    {
        ActivityDygManager activity = controller.get();
        ListView list = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("木工班", ((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv1)).getText().toString());
        assertEquals("暂未开通远程打卡", ((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv3)).getText().toString());

        row(list, 0).findViewById(R.id.dyg_set_item_bg).performClick();
        choose(1);
        TestSupport.waitFor(() -> "已开启远程打卡".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> "已开通远程打卡".equals(((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv3)).getText().toString()));
        assertEquals("1", new JSONObject(store()).getJSONArray("dyg_departments").getJSONObject(0).getString("is_mobile_attend"));

        // The same row now offers to turn it off again.
        row(list, 0).findViewById(R.id.dyg_set_item_bg).performClick();
        choose(1);
        TestSupport.waitFor(() -> "已关闭远程打卡".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> "暂未开通远程打卡".equals(((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv3)).getText().toString()));

        // Item 0 opens the range screen for that department.
        row(list, 1).findViewById(R.id.dyg_set_item_bg).performClick();
        choose(0);
        Intent range = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDygAttendSet.class.getName(), range.getComponent().getClassName());
        assertEquals("812", range.getStringExtra("department_id"));
        assertEquals("dyg-mgr-001", range.getStringExtra("token"));
    }

    @Test
    public void managerPagesThroughPeopleAndCallsOrTracksOne() throws Exception
    {
        ActivityDygManager activity = controller.get();
        activity.findViewById(R.id.bottom_person_list).performClick();
        ListView list = activity.findViewById(R.id.dyg_person_list);
        // Page 1 holds five people; reaching the list's end loads page 2.
        TestSupport.waitFor(() -> {
            row(list, 0);
            return list.getAdapter().getCount() == 6 + 1;
        });
        assertEquals("陈木工", ((TextView) row(list, 0).findViewById(R.id.dyg_person_name)).getText().toString());
        assertEquals("王经理", ((TextView) row(list, 5).findViewById(R.id.dyg_person_name)).getText().toString());

        row(list, 1).findViewById(R.id.dyg_person_bg).performClick();
        choose(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());

        row(list, 0).findViewById(R.id.dyg_person_bg).performClick();
        choose(1);
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDygCheckTrajectory.class.getName(), track.getComponent().getClassName());
        assertEquals("7001", track.getStringExtra("user_id"));
    }
}
