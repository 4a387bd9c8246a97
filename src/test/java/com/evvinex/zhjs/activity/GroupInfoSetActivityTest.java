/*
 * Fills in GroupInfoSetActivity, the form for one worker's post, work type, pay and bank details,
 * against the stub backend. Each picker opens a dialog list, and pick taps the row whose title
 * matches. Each of the three work-type levels loads in the background after the level above it is
 * picked, so the tests wait for the next field to show. The submit test reads the whole stub store
 * before and after and checks the stored employment; tearDown then writes the earlier users back.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoSetActivityTest
{
    /**
     * Set by openForWorker or by the test itself.
     */
    private GroupInfoSetActivity activity;
    /**
     * The users array as it was before the test. It stays null in tests that do not change it, so
     * tearDown then leaves the store alone.
     */
    private JSONArray users;

    /** The stub backend's whole store. */
    static JSONObject store() throws Exception
    {
        // Posting an empty object replaces no keys, and the reply carries the whole store.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.control/store").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() throws Exception
    {
        // Only the users key is restored.
        if (users != null)
            TestSupport.setStore(new JSONObject().put("users", users).toString());
    }

    private <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    private void pick(int fieldId, String item)
    {
        // Opens the field's dialog. The row is looked up by its title text and tapped, and the
        // dialog must then be hidden.
        view(fieldId).performClick();
        RecyclerView list = view(R.id.rg_dialog_recycler);
        KaerReadCardActivityTest.row(list, R.id.adapter_select_text_title_tv, item).performClick();
        assertEquals(View.GONE, view(R.id.rg_dialog_layout).getVisibility());
    }

    /** Opens the screen for worker 2001 of group 501 and waits for the top-level work types. */
    private void openForWorker()
    {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), GroupInfoSetActivity.class)
                .putExtra("key", "con-key-001").putExtra("group_id", "501").putExtra("user_id", "2001")
                .putExtra("type", 1).putExtra("name", "张三").putExtra("group_name", "木工一班");
        activity = Robolectric.buildActivity(GroupInfoSetActivity.class, intent).setup().get();
        // The header joins the name and group_name extras with two tabs.
        assertEquals("人员姓名：张三\t\t班组：木工一班", ((TextView) view(R.id.rg_group_set_user_name_tv)).getText().toString());

        // The position list is there at once, unlike the work types.
        pick(R.id.rg_group_set_position, "施工员");
        // The top-level work types arrive in the background.
        TestSupport.waitFor(() -> {
            // Each poll opens the first-level dialog so it lists whatever has arrived, then closes
            // it, and opens and closes the position dialog once more. The next poll and the next
            // pick then start with no dialog showing.
            view(R.id.rg_group_set_work_type_01).performClick();
            RecyclerView list = view(R.id.rg_dialog_recycler);
            boolean loaded = KaerReadCardActivityTest.row(list, R.id.adapter_select_text_title_tv, "木工") != null;
            view(R.id.rg_dialog_layout).performClick();
            view(R.id.rg_group_set_position).performClick();
            view(R.id.rg_dialog_layout).performClick();
            return loaded;
        });
    }

    @Test
    public void entersTheWorkersEmploymentAndSubmits() throws Exception
    {
        // Saved before the submit changes the stored worker.
        users = store().getJSONArray("users");
        openForWorker();
        // The three levels follow the picks.
        pick(R.id.rg_group_set_work_type_01, "木工");
        // The second level shows only after its list for the first pick has arrived.
        TestSupport.waitFor(() -> view(R.id.rg_group_set_work_type_02).getVisibility() == View.VISIBLE);
        pick(R.id.rg_group_set_work_type_02, "模板木工");
        TestSupport.waitFor(() -> view(R.id.rg_group_set_work_type_03).getVisibility() == View.VISIBLE);
        pick(R.id.rg_group_set_work_type_03, "模板支模工");

        ((EditText) view(R.id.rg_group_set_day_money_edt)).setText("320");
        ((EditText) view(R.id.rg_group_set_proofread_money_edt)).setText("按日计酬");
        ((EditText) view(R.id.rg_group_set_bank_card_edt)).setText("6222021234567890123");
        ((EditText) view(R.id.rg_group_set_bank_path_edt)).setText("工商银行西湖支行");
        // Submitting shows the success toast and finishes the screen.
        view(R.id.rg_group_set_submit_btn).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // Finds worker 2001 in the stored users; its employment holds what the screen sent.
        JSONObject employment = null;
        JSONArray stored = store().getJSONArray("users");
        for (int i = 0; i < stored.length(); i++)
            if (stored.getJSONObject(i).optString("id").equals("2001"))
                employment = stored.getJSONObject(i).getJSONObject("employment");
        // Expected values: position 3 from the position pick, skill 111 and its name from the
        // third-level pick, contract type 0, and date_count 320 from the day wage. contract_amount
        // is empty, and the second field's text is stored as wage_standard.
        assertEquals("3", employment.getString("position_id"));
        assertEquals("111", employment.getString("skill_type"));
        assertEquals("模板支模工", employment.getString("skill_name"));
        assertEquals("0", employment.getString("contract_type"));
        assertEquals("320", employment.getString("date_count"));
        assertEquals("", employment.getString("contract_amount"));
        assertEquals("6222021234567890123", employment.getString("bank_card"));
        assertTrue(employment.getString("wage_standard").equals("按日计酬"));
    }

    @Test
    public void aWorkTypeWithoutSubtypesHidesTheSecondLevel()
    {
        openForWorker();
        pick(R.id.rg_group_set_work_type_01, "木工");
        TestSupport.waitFor(() -> view(R.id.rg_group_set_work_type_02).getVisibility() == View.VISIBLE);
        // The server's reply for 普工 has an empty datas.
        pick(R.id.rg_group_set_work_type_01, "普工");
        TestSupport.waitFor(() -> view(R.id.rg_group_set_work_type_02).getVisibility() == View.GONE);
    }

    @Test
    public void staysOpenWithoutAGroup()
    {
        // No group_id extra: the toast shows at once, the server's refusal follows in the
        // background, and the screen stays open.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), GroupInfoSetActivity.class)
                .putExtra("key", "con-key-001").putExtra("user_id", "2001").putExtra("type", 1);
        activity = Robolectric.buildActivity(GroupInfoSetActivity.class, intent).setup().get();
        assertTrue(ShadowToast.showedToast("获取GroupId失败，请退出后重试！"));
        TestSupport.waitFor(() -> "班组不存在或不属于当前项目".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
