/*
 * Robolectric tests for the track screen, which shows a person's recorded positions. Each test
 * seeds the backend store through TestSupport and opens the screen with a user id and a token as
 * Intent extras. It then asks for a time window through helpers shared with ActivityDygAttendTest
 * and waits for the counter text or a toast to change. Every controller that is opened is kept, so
 * the teardown can close them all and empty the stored tracks.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDygCheckTrajectoryTest
{
    /**
     * Controllers opened by open(), so restore() can pause, stop and destroy each one, even when a
     * test opens more than one screen.
     */
    private final java.util.List<ActivityController<ActivityDygCheckTrajectory>> opened = new java.util.ArrayList<>();

    @After
    public void restore() throws Exception
    {
        for (ActivityController<ActivityDygCheckTrajectory> controller : opened)
            controller.pause().stop().destroy();
        // Empties dyg_tracks so a track seeded by one test is not seen by the next.
        TestSupport.setStore("{\"dyg_tracks\":[]}");
    }

    private ActivityDygCheckTrajectory open(String userId, String token)
    {
        ActivityController<ActivityDygCheckTrajectory> controller = Robolectric.buildActivity(ActivityDygCheckTrajectory.class,
                new Intent(ApplicationProvider.getApplicationContext(), ActivityDygCheckTrajectory.class)
                        .putExtra("user_id", userId).putExtra("token", token)).setup();
        opened.add(controller);
        return controller.get();
    }

    @Test
    public void managerSeesAPersonsTrackButAWorkerCannot() throws Exception
    {
        TestSupport.setStore(ActivityDygAttendTest.TRACK);
        ActivityDygCheckTrajectory activity = open("7001", "dyg-mgr-001");
        ActivityDygAttendTest.queryTrack(activity, "2025", "3", "5", "08:00", "12:00");
        TextView counter = activity.findViewById(R.id.trajectory_count_tv);
        // The query answers asynchronously, so the test polls until the counter reads 1/3 for the
        // three seeded points.
        TestSupport.waitFor(() -> "1/3".equals(counter.getText().toString()));

        // Same person, another token: the server refuses it, the refusal shows as a toast, and the
        // counter keeps its empty 0/0.
        ActivityDygCheckTrajectory other = open("7001", "dyg-key-002");
        ActivityDygAttendTest.queryTrack(other, "2025", "3", "5", "08:00", "12:00");
        TestSupport.waitFor(() -> "失败：没有权限".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0/0", ((TextView) other.findViewById(R.id.trajectory_count_tv)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewTrackQueryTakesThePlaceOfTheDrawnLine() throws Exception
    {
        TestSupport.setStore(ActivityDygAttendTest.LONG_TRACK);
        // The shared helper checks that a second query replaces the line drawn by the first.
        ActivityDygAttendTest.secondQueryTakesThePlaceOfTheFirstLine(open("7001", "dyg-mgr-001"));
    }
}
