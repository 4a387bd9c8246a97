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

import com.amap.api.maps2d.model.LatLng;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.service.UplodaLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RangeFragmentTest
{
    private AttendMain activity;

    /** The worker opens attendance, picks the project and opens the range tab; the two ranges load. */
    @Before
    public void openRangeTab()
    {
        try
        {
            // AppLication's AndPermission request finds no permission bridge under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (NullPointerException bridgeMissing)
        {
        }
        // AppLication.onCreate appends the port to this static once per process; tests make one per test.
        com.evvinex.zhjs.AppLication.service_IP = "http://127.0.0.1:8238";
        CookieManager.getInstance().setCookie("http://127.0.0.1:8238", "key=wk-key-001");
        activity = Robolectric.buildActivity(AttendMain.class).setup().get();
        ListView list = activity.findViewById(R.id.manager_punch_list);
        TestSupport.waitFor(() -> list.getChildCount() == 1 && RangeFragment.user_faceUrl != null);
        list.getChildAt(0).findViewById(R.id.bgbgbg).performClick();
        activity.findViewById(R.id.bottom_range).performClick();
        TestSupport.waitFor(() -> "1/2".equals(text(R.id.attend_arrow_text)));
    }

    private String text(int id)
    {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void arrowsStepThroughTheRanges()
    {
        activity.findViewById(R.id.attend_arrow_right).performClick();
        assertEquals("2/2", text(R.id.attend_arrow_text));
        activity.findViewById(R.id.attend_arrow_right).performClick();
        assertEquals("2/2", text(R.id.attend_arrow_text));
        activity.findViewById(R.id.attend_arrow_left).performClick();
        assertEquals("1/2", text(R.id.attend_arrow_text));
    }

    /** Inside the circle: confirm, face check, upload, "打卡成功！", on duty, location upload started. */
    @Test
    public void clockInInsideARangeUploadsAfterTheFaceCheck()
    {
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
        shadowOf(activity).receiveResult(face, 666, new Intent().putExtra("clock_person", user));
        TestSupport.waitFor(() -> "打卡成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_layout).getVisibility());
        assertEquals("open", SharedPreferencesHelp.OpenDataString(activity, "UploadLocation", "open", ""));
        assertEquals("301", SharedPreferencesHelp.OpenDataString(activity, "UploadLocation", "project_id", ""));
        boolean started = false;
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
            started |= service.getComponent() != null && "301".equals(service.getStringExtra("project_id"))
                    && service.getComponent().getClassName().equals(UplodaLocationService.class.getName());
        assertTrue(started);
    }

    /** The range check: inside a circle or a polygon passes, outside both is refused, remote clock-in skips it. */
    @Test
    public void rangeCheckDecidesWhoMayClockIn()
    {
        View confirm = activity.findViewById(R.id.confirm_layout);
        RangeFragment.center = new LatLng(30.2900, 120.1700);
        activity.findViewById(R.id.attend_down).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未在打卡区域内不能打卡！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirm.getVisibility());

        RangeFragment.center = new LatLng(30.2810, 120.1615);
        activity.findViewById(R.id.attend_down).performClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("确认现在打下班考勤？", text(R.id.confirm_layout_text));
        activity.findViewById(R.id.confirm_layout_button_cancel).performClick();

        // 220 m east of the circle's centre, just outside its 200 m
        RangeFragment.center = new LatLng(30.2741, 120.1574);
        activity.findViewById(R.id.attend_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, confirm.getVisibility());

        activity.setCanLongPubch(true);
        activity.findViewById(R.id.attend_up).performClick();
        assertTrue(confirm.getVisibility() == View.VISIBLE);
    }
}
