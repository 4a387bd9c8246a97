/*
 * Drives the attendance-range editor for project 301 under a subcontract key, and checks each
 * change through the worker-facing range query. Saving with nothing drawn is refused first. A
 * circle and then a polygon are saved and read back through the API. Both are then deleted from
 * the list, last row first. Every count is taken relative to the number of ranges that exist when
 * the test starts.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.http.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetAttendanceRangesActivityTest
{
    /** The worker's range tab reads the project's ranges with the worker's key. */
    private static JSONArray workerRanges() throws Exception
    {
        // The request asks for the worker view of project 301's ranges. The response's "data"
        // field is itself a JSON string, so it is parsed twice: once as an object, then its text
        // as an array.
        Map<String, String> params = new HashMap<>();
        params.put("act", "attendance_range");
        params.put("op", "view_range");
        params.put("type", "worker");
        params.put("project_id", "301");
        params.put("key", "wk-key-001");
        return new JSONArray(new JSONObject(HttpUtils.submitPostData(HttpUtils.apiUrl, params)).getString("data"));
    }

    @Test
    public void circleAndPolygonSavedThenViewedThenDeleted() throws Exception
    {
        // Taken before anything is drawn, so the test holds whatever ranges the project already
        // has; each later index and count is offset from this.
        int before = workerRanges().length();
        // The editor uses a different key from workerRanges, so the readback shows ranges saved
        // under one key reach the worker's query for the same project.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetAttendanceRangesActivity.class)
                .putExtra("projectId", "301").putExtra("key", "sub-key-001").putExtra("type", "subcontract");
        SetAttendanceRangesActivity activity = Robolectric.buildActivity(SetAttendanceRangesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.ranges_list);
        // The list is loaded once it shows the same number of rows as the API reported.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == before);

        activity.findViewById(R.id.ranges_save_btn).performClick();
        assertEquals("请先画出考勤范围！", ShadowToast.getTextOfLatestToast());

        // Order matters: the circle lands at index before and the polygon at before + 1, which the
        // readback and row checks rely on.
        activity.findViewById(R.id.ranges_circle_btn).performClick();
        activity.findViewById(R.id.ranges_save_btn).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        activity.findViewById(R.id.ranges_polygon_btn).performClick();
        activity.findViewById(R.id.ranges_save_btn).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == before + 2);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // What the manager saved is what the worker's range tab reads
        JSONArray seen = workerRanges();
        assertEquals(before + 2, seen.length());
        JSONObject circle = new JSONObject(seen.getJSONObject(before).getString("position"));
        // Type "1" is a circle whose position is a JSON object; its radius is expected at about
        // 200, within 1. Type "2" is a polygon whose position is an array of four points.
        assertEquals("1", seen.getJSONObject(before).getString("type"));
        assertEquals(200, circle.getDouble("radius"), 1);
        assertEquals("2", seen.getJSONObject(before + 1).getString("type"));
        assertEquals(4, new JSONArray(seen.getJSONObject(before + 1).getString("position")).length());

        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without this.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        TextView last = list.findViewHolderForAdapterPosition(before + 1).itemView.findViewById(R.id.adapter_attend_tv);
        // The row label is the 1-based number, two spaces, then the shape name; with before = 0
        // the last row reads "2  矩形".
        assertEquals((before + 2) + "  矩形", last.getText().toString());
        // Deletes from the bottom: when i = 1, row before + 1 goes and the count waits for before
        // + 1; when i = 0, row before goes and the count returns to before. Laying out again after
        // each delete binds the holder that the next pass clicks.
        for (int i = 1; i >= 0; i--)
        {
            int count = before + i;
            list.findViewHolderForAdapterPosition(count).itemView.findViewById(R.id.adapter_delete_btn).performClick();
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
            list.layout(0, 0, 480, 1000);
        }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The worker query confirms that both deletions reached the server, not just the list.
        assertTrue(workerRanges().length() == before);
    }
}
