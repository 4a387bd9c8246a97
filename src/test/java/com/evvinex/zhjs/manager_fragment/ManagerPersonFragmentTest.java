/*
 * Tests the manager's person tab: the worker list with online states, name search,
 * pull-to-refresh, and the row menu leading to face clock-in, map position and track. It also
 * checks that the location client stops when the tab is removed, and avatar loading in a reused
 * adapter row. Setup saves users, positions and attendance_records, then adds 李四 (2002). 张三 (2001)
 * gets a real position and 李四 gets 0,0, both stamped now. After restores the saved copy. personTab
 * opens the activity through AttendManagerActivityTest.openAndChoose and waits until 张三 reads 在线
 * and 李四 离线, which later steps rely on.
 */
package com.evvinex.zhjs.manager_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps2d.model.LatLng;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendManagerActivity;
import com.evvinex.zhjs.activity.AttendManagerActivityTest;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.adapter.ManagerPersonAdapter;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.manager_fragment.map.ManagerMapActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManagerPersonFragmentTest
{
    private JSONObject saved;

    @Before
    public void seed() throws Exception
    {
        saved = ManagerStore.get("users", "positions", "attendance_records");
        // Parsing the string copy keeps the added worker out of saved, which After writes back.
        JSONArray users = new JSONArray(saved.getJSONArray("users").toString());
        users.put(new JSONObject().put("id", "2002").put("user_uuid", "u-2002").put("name", "李四").put("sex", "0")
                .put("idcard", "33010219850505567X").put("type", "worker").put("key", "wk-key-002")
                .put("project_ids", new JSONArray().put("301")).put("group_id", "501").put("face_file", "faces/2002.png"));
        // Unix seconds, so both positions are fresh when the tab checks them.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // 李四's position is 0,0. The tab shows him offline, and the menu later refuses his
        // position.
        JSONArray positions = new JSONArray()
                .put(new JSONObject().put("id", "1").put("user_id", "2001").put("project_id", "301").put("lat", "30.2741").put("lng", "120.1551").put("add_dt", now))
                .put(new JSONObject().put("id", "2").put("user_id", "2002").put("project_id", "301").put("lat", "0").put("lng", "0").put("add_dt", now));
        TestSupport.setStore(new JSONObject().put("users", users).put("positions", positions).toString());
    }

    @After
    public void restore() throws Exception
    {
        TestSupport.setStore(saved.toString());
    }

    /** The manager opens the person tab of the chosen project and waits for both workers with their states. */
    private static AttendManagerActivity personTab(ListView[] list)
    {
        AttendManagerActivity activity = AttendManagerActivityTest.openAndChoose();
        activity.findViewById(R.id.bottom_person).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list[0] = activity.findViewById(R.id.proson_list);
        // The wait needs two rows and both states, because the states can arrive after the rows.
        TestSupport.waitFor(() -> list[0].getChildCount() == 2 && "离线".equals(text(list[0], 1, R.id.is_online))
                && "在线".equals(text(list[0], 0, R.id.is_online)));
        return activity;
    }

    private static String text(ListView list, int row, int id)
    {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void workersListedWithStateFilteredByNameAndReloadedOnPull() throws Exception
    {
        ListView[] list = new ListView[1];
        AttendManagerActivity activity = personTab(list);
        assertEquals("张三", text(list[0], 0, R.id.person_name));
        // The seeded sex "0" shows as 男, and group 501 shows as 木工一班.
        assertEquals("男", text(list[0], 1, R.id.person_sex));
        assertEquals("木工一班", text(list[0], 1, R.id.person_group));
        User lisi = (User) list[0].getAdapter().getItem(1);
        TestSupport.waitFor(() -> lisi.getFace_url() != null);
        assertEquals("http://img.example/faces/2002.png", lisi.getFace_url());

        EditText search = activity.findViewById(R.id.search_text);
        search.setText("李");
        // The count is asserted right after setText, so the filter must apply synchronously.
        assertEquals(1, list[0].getAdapter().getCount());
        assertEquals("李四", ((User) list[0].getAdapter().getItem(0)).getUser_name());
        search.setText("");
        // Clearing the text brings back both workers.
        assertEquals(2, list[0].getAdapter().getCount());

        // A worker added on the server shows after a pull to refresh
        JSONArray users = ManagerStore.get("users").getJSONArray("users");
        users.put(new JSONObject().put("id", "2003").put("name", "王五").put("type", "worker").put("project_ids", new JSONArray().put("301")));
        // The store is rewritten with the current users plus 王五, and only users.
        TestSupport.setStore(new JSONObject().put("users", users).toString());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.SwipeRefresh_person);
        // The test reads SwipeRefreshLayout's private mListener to trigger a refresh without a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.waitFor(() -> list[0].getAdapter().getCount() == 3);
    }

    @Test
    public void clockInThroughTheFaceScreenAndPositionAndTrack() throws Exception
    {
        ListView[] list = new ListView[1];
        AttendManagerActivity activity = personTab(list);
        TestSupport.waitFor(() -> ((User) list[0].getAdapter().getItem(1)).getFace_url() != null);

        // The item click on 李四's row opens the row menu, and menu_up starts FaceClockInActivity
        // carrying him as clock_person.
        list[0].performItemClick(list[0].getChildAt(1), 1, 1);
        activity.findViewById(R.id.menu_up).performClick();
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceClockInActivity.class.getName(), face.getComponent().getClassName());
        User person = (User) face.getSerializableExtra("clock_person");
        assertEquals("2002", person.getUser_id());

        // Behind the face check: the face screen hands back the matched person
        person.setFace_base64("aGVhZA==");
        person.setSimilarDegree(0.92f);
        // The result is delivered with request code 666 and the same person, now carrying face
        // data and similarity 0.92. The activity then sends the clock-in.
        shadowOf(activity).receiveResult(face, 666, new Intent().putExtra("clock_person", person));
        TestSupport.waitFor(() -> "打卡成功！！".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray records = ManagerStore.get("attendance_records").getJSONArray("attendance_records");
        // The newest record is the last one in the array, so this is the clock-in just made.
        JSONObject record = records.getJSONObject(records.length() - 1);
        assertEquals("2002", record.getString("user_id"));
        assertEquals("1", record.getString("work_on_off"));
        assertEquals("9990000000001", record.getString("DeviceID"));

        list[0].performItemClick(list[0].getChildAt(1), 1, 1);
        activity.findViewById(R.id.menu_position).performClick();
        // 李四 is offline, so a toast appears instead of a map.
        assertEquals("该用户未在线！", ShadowToast.getTextOfLatestToast());

        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        activity.findViewById(R.id.menu_position).performClick();
        // 张三 is online, so his position opens ManagerMapActivity with a LatLng at 30.2741.
        Intent position = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManagerMapActivity.class.getName(), position.getComponent().getClassName());
        assertEquals(30.2741, ((LatLng) position.getParcelableExtra("latLng")).latitude, 1e-6);

        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        activity.findViewById(R.id.menu_trajectory).performClick();
        // The track intent carries is_trajectory with the row's user and the chosen project.
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertTrue(track.getBooleanExtra("is_trajectory", false));
        assertEquals("2001", track.getStringExtra("userId"));
        assertEquals("301", track.getStringExtra("projectId"));
    }

    @Test
    public void locationStopsWhenTheTabIsDestroyed()
    {
        ListView[] list = new ListView[1];
        AttendManagerActivity activity = personTab(list);
        // The tab is found by type among the activity's fragments, and get() fails if it is
        // absent.
        ManagerPersonFragment tab = (ManagerPersonFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ManagerPersonFragment).findFirst().get();
        assertTrue(tab.mLocationClient.isStarted());
        // commitNow removes the fragment synchronously. The check still waits, because the client
        // may stop later.
        activity.getFragmentManager().beginTransaction().remove(tab).commitNow();
        TestSupport.waitFor(() -> !tab.mLocationClient.isStarted());
    }

    @Test
    public void rowReusedForAWorkerWithoutFaceKeepsTheDefaultAvatar()
    {
        User zhang = new User();
        zhang.setFace_url("http://img.example/face/2001_seed.jpg");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ManagerPersonAdapter adapter = new ManagerPersonAdapter(activity, Arrays.asList(zhang, new User()));
        ListView parent = new ListView(activity);
        // A fresh row for 张三, who has a face URL, starts his avatar load. The drawable shown
        // before the load is kept for comparison.
        ImageView loading = adapter.getView(0, null, parent).findViewById(R.id.person_head);
        Drawable placeholder = loading.getDrawable();
        // A row still loading 张三's avatar is reused for a worker without a face
        View reused = adapter.getView(0, null, parent);
        ImageView icon = adapter.getView(1, reused, parent).findViewById(R.id.person_head);
        Drawable shown = icon.getDrawable();
        // The test waits until the first row's image changes, meaning 张三's avatar has arrived.
        TestSupport.waitFor(() -> loading.getDrawable() != placeholder);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The reused row must still show the drawable it had when bound to the faceless worker, so
        // a late load for 张三 must not land on it.
        assertSame(shown, icon.getDrawable());
    }
}
