/*
 * Robolectric tests for the manager screen, which has two tabs: a department list and a paged
 * person list. A setup step saves the stored departments and opens the screen with a manager
 * token, and the teardown restores them. The tests tap rows and pick items from a chooser dialog
 * through choose(). They check toasts, row texts, the store's contents and the Intents the screen
 * starts. Some tests hold the main looper while laying lists out, to show that rows change only
 * when the screen's update message runs.
 */
package com.evvinex.zhjs.activity.dygattend;

import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.row;
import static com.evvinex.zhjs.activity.dygattend.ActivityDygAttendTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygManagerTest
{
    /**
     * Created fresh for each test in open(), and destroyed in restore().
     */
    private ActivityController<ActivityDygManager> controller;
    /**
     * The store's department array as JSON text, saved before any test changes it and written back
     * afterwards.
     */
    private String departments;

    @Before
    public void open() throws Exception
    {
        // Read before the screen opens, so the list restored later is the seed list and not one a
        // test has extended.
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
        // Picks the newest dialog, which is the chooser opened by the row tap just before; row()
        // resolves the list item at a position.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.dialog_choose_listview);
        row(items, item).findViewById(R.id.dialog_item_bg).performClick();
    }

    @Test
    public void managerTurnsRemoteClockInOnForADepartment() throws Exception
    {
        ActivityDygManager activity = controller.get();
        ListView list = activity.findViewById(R.id.dyg_group_list);
        // Departments load asynchronously; the seed has two, so the count of 2 marks that the load
        // is done.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("木工班", ((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv1)).getText().toString());
        assertEquals("暂未开通远程打卡", ((TextView) row(list, 0).findViewById(R.id.dyg_set_item_tv3)).getText().toString());

        row(list, 0).findViewById(R.id.dyg_set_item_bg).performClick();
        // In the chooser, item 1 switches remote clock-in; the store's is_mobile_attend then reads
        // "1".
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
        // Item 0 starts ActivityDygAttendSet for the second department (id 812) and passes the
        // manager token along.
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
            // Fetching row 0 makes the list lay out its rows; reaching the end of page 1 that way
            // starts the page 2 load. The count is six people plus one more adapter item.
            row(list, 0);
            return list.getAdapter().getCount() == 6 + 1;
        });
        assertEquals("陈木工", ((TextView) row(list, 0).findViewById(R.id.dyg_person_name)).getText().toString());
        assertEquals("王经理", ((TextView) row(list, 5).findViewById(R.id.dyg_person_name)).getText().toString());

        row(list, 1).findViewById(R.id.dyg_person_bg).performClick();
        // For row 1, item 0 starts a dial Intent with that person's phone number as a tel: URI.
        choose(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());

        row(list, 0).findViewById(R.id.dyg_person_bg).performClick();
        // For row 0, item 1 opens the track screen with that person's user id, 7001.
        choose(1);
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDygCheckTrajectory.class.getName(), track.getComponent().getClassName());
        assertEquals("7001", track.getStringExtra("user_id"));
    }

    @Test
    public void listsComeBackWithTheirTokenWhenTheScreenIsRecreated()
    {
        // After recreation, both lists must load again, which needs the token from the Intent.
        controller.recreate();
        ActivityDygManager activity = controller.get();
        ListView groups = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> groups.getAdapter().getCount() == 2);
        activity.findViewById(R.id.bottom_person_list).performClick();
        ListView people = activity.findViewById(R.id.dyg_person_list);
        TestSupport.waitFor(() -> people.getAdapter().getCount() == 5 + 1);
    }

    /** Lays the list out at changing heights every 20 ms for 3 s, the main looper standing still. */
    static void layoutWhileLoading(ListView list) throws InterruptedException
    {
        // 150 rounds of 20 ms make 3 s. The height alternates between 1800 and 1900, because i % 2
        // * 100 is 0 or 100. Thread.sleep blocks the test thread, so queued main-looper messages
        // do not run in between.
        for (int i = 0; i < 150; i++)
        {
            list.layout(0, 0, 1080, 1800 + i % 2 * 100);
            Thread.sleep(20);
        }
    }

    @Test
    public void listsChangeTheirRowsOnlyWithTheUpdateMessage() throws Exception
    {
        ActivityDygManager activity = controller.get();
        // Paged: page 1 holds five people, and a layout at its end loads page 2.
        activity.findViewById(R.id.bottom_person_list).performClick();
        ListView people = activity.findViewById(R.id.dyg_person_list);
        TestSupport.waitFor(() -> people.getAdapter().getCount() == 5 + 1);
        // Layouts during the page 2 load must not change the rows by themselves; the count reaches
        // 6 + 1 only after the looper runs again.
        layoutWhileLoading(people);
        TestSupport.waitFor(() -> people.getAdapter().getCount() == 6 + 1);

        // Refreshed: four more departments on the server, then a pull to refresh.
        activity.findViewById(R.id.bottom_group_list).performClick();
        ListView groups = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> groups.getAdapter().getCount() == 2);
        JSONArray more = new JSONArray(departments);
        for (int i = 0; i < 4; i++)
            more.put(new JSONObject(more.getJSONObject(0).toString()).put("department_id", "82" + i).put("department_name", "班组" + i));
        TestSupport.setStore(new JSONObject().put("dyg_departments", more).toString());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.dyg_SwipeRefresh_group);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, standing in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        layoutWhileLoading(groups);
        // Again the layouts alone must not change the rows; the six rows appear once the update
        // message is handled.
        TestSupport.waitFor(() -> groups.getAdapter().getCount() == 6);
        assertEquals("班组3", ((TextView) row(groups, 5).findViewById(R.id.dyg_set_item_tv1)).getText().toString());
    }

    @Test
    public void tabsChangeByTheBottomButtonsNotBySwiping()
    {
        ActivityDygManager activity = controller.get();
        ITViewPagerMap pager = activity.findViewById(R.id.dyg_manage_viewpager);
        ListView list = activity.findViewById(R.id.dyg_group_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // Idling first lets the pager get its measured size, so the touch coordinates below fall
        // inside it.
        shadowOf(Looper.getMainLooper()).idle();
        int y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // The drag starts at three quarters of the width and moves left in ten steps of x/11, then
        // lifts at x = 10. With a width of 1080, it starts at 810 and moves about 73 px per step.
        int x = pager.getWidth() * 3 / 4;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * x / 11, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The swipe leaves the pager on tab 0; only the bottom button moves it to tab 1.
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.bottom_person_list).performClick();
        assertEquals(1, pager.getCurrentItem());
    }
}
