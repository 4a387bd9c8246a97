/*
 * Tests the manager's location tab, a paged punch list that can be searched and opened on the map.
 * Setup saves the store's attendance_records and replaces them with 23 punches: 20 of 张三 today and
 * 3 of 李四 yesterday. After puts the saved copy back. Each test opens AttendManagerActivity through
 * AttendManagerActivityTest.openAndChoose, switches to the location tab and waits for a first page
 * of 10 rows. settle() lets pending work finish between steps. The paging test calls the list's
 * own scroll listener, read by reflection. The filter test searches by name and digits, picks
 * yesterday on the date wheels and checks the intents the row menu starts.
 */
package com.evvinex.zhjs.manager_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendManagerActivity;
import com.evvinex.zhjs.activity.AttendManagerActivityTest;
import com.evvinex.zhjs.view.timechoose.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ManagerLocationFragmentTest
{
    private JSONObject saved;
    /**
     * Starts at the current time and is moved back one day in seed. It is later used for the date
     * wheels and the expected track start.
     */
    private final Calendar yesterday = Calendar.getInstance();

    /** 20 punches of 张三 today, 3 of 李四 yesterday: three pages of 10. */
    @Before
    public void seed() throws Exception
    {
        saved = ManagerStore.get("attendance_records");
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        String before = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
        JSONArray records = new JSONArray();
        // i from 0 to 2 are 李四 (user 2002) dated yesterday, and i from 3 to 22 are 张三 (2001) dated
        // today. The minute is i, so i=5 logs at 08:05:00.
        for (int i = 0; i < 23; i++)
        {
            boolean zhang = i >= 3;
            records.put(new JSONObject().put("id", "r" + i).put("project_id", "301").put("user_id", zhang ? "2001" : "2002")
                    .put("real_name", zhang ? "张三" : "李四").put("group_name", "木工一班").put("DeviceID", "9990000000001")
                    .put("work_on_off", "1").put("position", "30.2741 120.1551")
                    .put("LogTime", (zhang ? today : before) + String.format(" 08:%02d:00", i)));
        }
        // During the test the store holds only these attendance records.
        TestSupport.setStore(new JSONObject().put("attendance_records", records).toString());
    }

    @After
    public void restore() throws Exception
    {
        TestSupport.setStore(saved.toString());
    }

    private static int rows(ListView list)
    {
        // A null adapter counts as no rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1; // less the footer
    }

    /**
     * The one-element array hands the activity back to the caller while the list is the return
     * value.
     */
    private static ListView open(AttendManagerActivity[] activity)
    {
        activity[0] = AttendManagerActivityTest.openAndChoose();
        activity[0].findViewById(R.id.bottom_location).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = activity[0].findViewById(R.id.punch_msg_list);
        TestSupport.waitFor(() -> rows(list) >= 10);
        return list;
    }

    /** Lets any request the app may have started come back. */
    private static void settle() throws Exception
    {
        // Fifty rounds of idling with a 20 ms sleep each give background replies at least a second
        // to post back to the main looper.
        for (int i = 0; i < 50; i++)
        {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pagedOnScrollStoppingAtTheLastPage() throws Exception
    {
        AttendManagerActivity[] activity = new AttendManagerActivity[1];
        ListView list = open(activity);
        // The test reads AbsListView's private mOnScrollListener so it can call the listener
        // directly instead of scrolling a real layout.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        // Scrolled near the end, the next page comes, until the last
        for (int i = 0; i < 4; i++)
        {
            settle();
            int total = list.getAdapter().getCount();
            // First visible item total-6 with 6 items visible puts the footer last on screen.
            // Pages grow 10, 20, 23, and the fourth round finds nothing more.
            scroll.onScroll(list, total - 6, 6, total);
        }
        settle();
        assertEquals(23, rows(list));
        // After the last page the footer text must change to "没有更多考勤信息...".
        assertEquals("没有更多考勤信息...", ((TextView) activity[0].findViewById(R.id.loading_tv)).getText().toString());
    }

    @Test
    public void filteredByNameIdNumberAndDateThenShownOnTheMap() throws Exception
    {
        AttendManagerActivity[] activity = new AttendManagerActivity[1];
        ListView list = open(activity);
        EditText keyword = activity[0].findViewById(R.id.search_item_edit);
        keyword.requestFocus();
        shadowOf(activity[0]).setCurrentFocus(keyword); // Robolectric's activity does not track the focus itself
        keyword.setText("李四");
        // Releasing Enter in the focused search box starts the search, which must narrow the list
        // to 李四's three rows.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> rows(list) == 3);

        keyword.setText("1234"); // digits: the ID number of 张三 (330102199001011234)
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Digits match 张三 by ID number, so his rows return at the top.
        TestSupport.waitFor(() -> rows(list) >= 10 && "张三".equals(name(list, 0)));
        settle();

        activity[0].findViewById(R.id.search_all_btn).performClick();
        // settle after each click so one request's reply lands before the next request starts.
        settle();
        activity[0].findViewById(R.id.search_date_btn).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.year)).setCurrentItem(yesterday.get(Calendar.YEAR) - 1990);
        ((WheelView) popup.findViewById(R.id.month)).setCurrentItem(yesterday.get(Calendar.MONTH));
        ((WheelView) popup.findViewById(R.id.day)).setCurrentItem(yesterday.get(Calendar.DAY_OF_MONTH) - 1);
        // The year item is the year minus 1990, the month item is Calendar's zero-based month, and
        // the day item is the day of month minus one.
        popup.findViewById(R.id.tv_ensure).performClick();
        TestSupport.waitFor(() -> rows(list) == 3 && "李四".equals(name(list, 0)));

        // Tapping the first row, 李四's, opens its menu. The position item starts an activity with
        // SHOW_LOCATION, the first number of "30.2741 120.1551" as lat, and userId 2002.
        list.getChildAt(0).findViewById(R.id.punch_lay_bg).performClick();
        activity[0].findViewById(R.id.choose_check_position).performClick();
        Intent position = shadowOf(activity[0]).getNextStartedActivity();
        assertTrue(position.getBooleanExtra("SHOW_LOCATION", false));
        assertEquals(30.2741, position.getDoubleExtra("lat", 0), 1e-6);
        assertEquals("2002", position.getStringExtra("userId"));
        activity[0].findViewById(R.id.choose_check_path).performClick();
        Intent track = shadowOf(activity[0]).getNextStartedActivity();
        // StartTime must be yesterday at 00:00:01 in whole seconds. The milliseconds carried from
        // the clone are dropped by the division.
        Calendar day = (Calendar) yesterday.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 1);
        assertEquals(String.valueOf(day.getTimeInMillis() / 1000), track.getStringExtra("StartTime"));
    }

    private static String name(ListView list, int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.punch_name_tv)).getText().toString();
    }
}
