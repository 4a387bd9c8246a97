package com.evvinex.zhjs.activity.dygattend;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygCheckTrajectoryTest
{
    @After
    public void restore() throws Exception
    {
        TestSupport.setStore("{\"dyg_tracks\":[]}");
    }

    private static ActivityDygCheckTrajectory open(String userId, String token)
    {
        return Robolectric.buildActivity(ActivityDygCheckTrajectory.class,
                new Intent(ApplicationProvider.getApplicationContext(), ActivityDygCheckTrajectory.class)
                        .putExtra("user_id", userId).putExtra("token", token)).setup().get();
    }

    @Test
    public void managerSeesAPersonsTrackButAWorkerCannot() throws Exception
    {
        TestSupport.setStore(ActivityDygAttendTest.TRACK);
        ActivityDygCheckTrajectory activity = open("7001", "dyg-mgr-001");
        ActivityDygAttendTest.queryTrack(activity, "2025", "3", "5", "08:00", "12:00");
        TextView counter = activity.findViewById(R.id.trajectory_count_tv);
        TestSupport.waitFor(() -> "1/3".equals(counter.getText().toString()));

        ActivityDygCheckTrajectory other = open("7001", "dyg-key-002");
        ActivityDygAttendTest.queryTrack(other, "2025", "3", "5", "08:00", "12:00");
        TestSupport.waitFor(() -> "失败：没有权限".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0/0", ((TextView) other.findViewById(R.id.trajectory_count_tv)).getText().toString());
    }
}
