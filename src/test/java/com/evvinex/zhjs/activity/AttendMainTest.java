package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.uploadidcard.UploadIdCardActivity;
import com.evvinex.zhjs.fragment.RangeFragment;
import com.evvinex.zhjs.fragment.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendMainTest
{
    @Before
    public void login()
    {
        // The cookie for the stub's address carries the worker's key;
        // refusedRefreshStopsTheSpinner later swaps it for one the stub does not know.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8238", "key=wk-key-001");
    }

    /** The settings tab opens first: the worker's face and projects; a tap chooses the project. */
    @Test
    public void settingsShowsFaceAndProjectsAndChoosesOne()
    {
        AttendMain activity = Robolectric.buildActivity(AttendMain.class).setup().get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        // The adapter, the one drawn row and the face URL each have to be in place before the
        // values below can be read.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1 && RangeFragment.user_faceUrl != null);
        // The id, face URL, project name and row label are the ones the stub backend's store holds
        // for this worker.
        assertEquals("2001", RangeFragment.user_id);
        assertEquals("http://img.company.example/face/2001_seed.jpg", RangeFragment.user_faceUrl);
        TextView name = list.getChildAt(0).findViewById(R.id.project_name);
        assertEquals("城西安置房一期", name.getText().toString());
        assertEquals("未开启远程打卡", ((TextView) list.getChildAt(0).findViewById(R.id.tv222)).getText().toString());

        // Before any project is chosen, the range tab only shows this toast.
        activity.findViewById(R.id.bottom_range).performClick();
        assertEquals("请先选择项目！", ShadowToast.getTextOfLatestToast());

        // Tapping the row background chooses the project. Once the label has changed, project id
        // 301 is set and canLongPunch is false, in line with the row label checked above.
        list.getChildAt(0).findViewById(R.id.bgbgbg).performClick();
        TestSupport.waitFor(() -> "已选择".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv111)).getText().toString()));
        assertEquals("301", activity.getProject_id());
        assertTrue(!activity.canLongPunch);
    }

    /** The face photo may be changed once in 24 hours. */
    @Test
    public void faceChangeIsLimitedToOncePer24Hours()
    {
        AttendMain activity = Robolectric.buildActivity(AttendMain.class).setup().get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        // the tab's loading ends in this test, not in the next one's start
        TestSupport.waitFor(() -> list.getChildCount() == 1 && RangeFragment.user_faceUrl != null);
        android.content.SharedPreferences prefs = activity.getSharedPreferences(SettingsFragment.SHARED_NAME_FACE_CHANGE_TIME, Context.MODE_PRIVATE);
        // A last change 23 hours ago (82,800,000 ms) is inside the limit, so the tap only shows
        // the limit toast and starts nothing.
        prefs.edit().putLong(SettingsFragment.SHARED_KEY_FACE_CHANGE_TIME, System.currentTimeMillis() - 23 * 3600_000L).commit();
        activity.findViewById(R.id.yun_my_change_face_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("修改限制,请 "));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A last change 24 hours ago (86,400,000 ms), and the clock has moved on since. The limit
        // has passed, so the tap starts UploadIdCardActivity for a result with from = 3.
        prefs.edit().putLong(SettingsFragment.SHARED_KEY_FACE_CHANGE_TIME, System.currentTimeMillis() - 24 * 3600_000L).commit();
        activity.findViewById(R.id.yun_my_change_face_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        assertEquals(UploadIdCardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("from", 0));
    }

    /** Without a network the screen says so and closes. */
    @Test
    public void withoutNetworkItCloses()
    {
        android.net.ConnectivityManager connectivity = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // With no active network, the screen finds no connection while it is being created; it
        // shows the toast and finishes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AttendMain activity = Robolectric.buildActivity(AttendMain.class).setup().get();
        assertEquals("无网络连接！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** A refresh that the server refuses (the key no longer valid) says so, keeps the list and stops the spinner. */
    @Test
    public void refusedRefreshStopsTheSpinner() throws Exception
    {
        AttendMain activity = Robolectric.buildActivity(AttendMain.class).setup().get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        TestSupport.waitFor(() -> list.getChildCount() == 1 && RangeFragment.user_faceUrl != null);
        // A key the stub does not know, so the next request is refused.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8238", "key=no-such-key");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.SwipeRefresh_punch_set);
        // The app's listener sits in SwipeRefreshLayout's private mListener, and calling it
        // directly plays a swipe. setRefreshing(true) shows the spinner first, so the test can
        // watch it stop.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.waitFor(() -> "访问错误，请联系管理员!".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        // The row loaded earlier is still there after the refusal.
        assertEquals(1, list.getChildCount());
    }
}
