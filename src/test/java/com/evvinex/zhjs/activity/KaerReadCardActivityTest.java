/*
 * Drives the ID-card reading screen under Robolectric through its whole flow. The screen is opened
 * with the data a main-page link carries, scans for and connects a Bluetooth reader, and reads a
 * card from the file named by the reader.card system property. It then fills the form through
 * pickers and registers the worker. The helpers build on each other in that order: open starts the
 * activity, connectReader scans and connects, readCard sets the card file before connecting, and
 * readAndFillForm picks the remaining fields. setUp keeps the store's users and areas, and
 * tearDown writes them back and clears the card property, so registrations or an emptied area list
 * don't reach later tests.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cyrelio.sdk.bt.BtReadClient;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KaerReadCardActivityTest
{
    /**
     * The address that connectReader reports as found and then looks for in the device list; the
     * scan test reports it too, under another name.
     */
    static final String READER_MAC = "00:11:22:33:44:55";

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null in a
     * test that never opens the screen.
     */
    private ActivityController<KaerReadCardActivity> controller;
    private KaerReadCardActivity activity;
    /**
     * Snapshots of the store's users and areas taken before each test, written back in tearDown.
     */
    private JSONArray users;
    private JSONArray areas;

    @Before
    public void setUp() throws Exception
    {
        Application app = ApplicationProvider.getApplicationContext();
        // Granted on the application before any screen opens, so the activity starts already
        // holding storage and location permissions.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");
        JSONObject store = GroupInfoSetActivityTest.store();
        users = store.getJSONArray("users");
        areas = store.getJSONArray("areas");
    }

    @After
    public void tearDown() throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        System.clearProperty("reader.card");
        // Rebuilds the store from the snapshots alone, which undoes a worker added by a
        // registration and restores the areas that provinceTapWithNoAreasOnTheServerSaysSo
        // replaces with an empty list.
        TestSupport.setStore(new JSONObject().put("users", users).put("areas", areas).toString());
    }

    /** Opens the screen with what the main page's identitycard:// link carries: the group, the manager's key and type. */
    private void open()
    {
        String data = TestSupport.pageLink("identitycard://").substring("identitycard://".length());
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), KaerReadCardActivity.class).putExtra("data", data);
        // setup() takes the activity through create, start and resume, so its start-up work has
        // begun when open returns.
        controller = Robolectric.buildActivity(KaerReadCardActivity.class, intent).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    /** The row of the list whose text view shows text (after a layout pass). */
    static View row(RecyclerView list, int textId, String text)
    {
        // A RecyclerView only creates its row views during layout, so a fixed 1080×1920 pass is
        // forced before the children are searched; rows that fall outside that height are not
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View child = list.getChildAt(i);
            TextView label = child.findViewById(textId);
            // Matches on contains rather than equality, so a row whose label is "名称：…\n地址：<mac>"
            // is found by its MAC alone; the first match wins, and null means no row yet, which
            // waitFor callers poll on.
            if (label != null && label.getText().toString().contains(text))
                return child;
        }
        return null;
    }

    private void pick(int fieldId, String item)
    {
        // Tapping a field opens the shared picker list; the list may fill asynchronously, so the
        // helper waits until the wanted row exists before tapping it.
        view(fieldId).performClick();
        RecyclerView list = view(R.id.kaer_dialog_recycler);
        TestSupport.waitFor(() -> row(list, R.id.adapter_select_text_title_tv, item) != null);
        row(list, R.id.adapter_select_text_title_tv, item).performClick();
        // Choosing an item must also close the picker layout.
        assertEquals(View.GONE, view(R.id.kaer_dialog_layout).getVisibility());
    }

    /** Bluetooth discovery reports a device, as Android would broadcast it. */
    private void found(String mac, String name, short rssi)
    {
        // The shadow device gets the name that discovery would report, because the screen's list
        // shows and filters by it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Sent as a broadcast so the activity's own receiver handles it, with the RSSI extra, just
        // as it would during real discovery.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** Opens the screen with Bluetooth on, lists the reader and connects to it. */
    private Button connectReader()
    {
        // Bluetooth is switched on first, so open() doesn't launch the enable request that the
        // first test checks for.
        BluetoothAdapter.getDefaultAdapter().enable();
        open();
        view(R.id.kaer_scan_devices).performClick();
        found(READER_MAC, "KT8003", (short) -45);
        // The discovery-finished broadcast ends the scan; the rows appear after that, so the
        // helper waits for the reader's row.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestSupport.waitFor(() -> row(view(R.id.kaer_recycler_view), R.id.adapter_blue_info, READER_MAC) != null);
        Button connect = row(view(R.id.kaer_recycler_view), R.id.adapter_blue_info, READER_MAC).findViewById(R.id.adapter_blue_connect);
        connect.performClick();
        // The button's text switching to the disconnect label is the only sign of a completed
        // connection that the test waits on.
        TestSupport.waitFor(() -> connect.getText().toString().equals("关闭连接"));
        return connect;
    }

    /** Puts the card on the reader and reads it; returns once the server's check has answered. */
    private void readCard(String cardFile)
    {
        // The reader takes the card from the file this property points to; it is set before
        // connectReader so the reader is connected with it already in place.
        System.setProperty("reader.card", new File("src/test/resources/cards/" + cardFile).getAbsolutePath());
        connectReader();
        assertEquals(View.VISIBLE, view(R.id.kaer_read_card).getVisibility());
        view(R.id.kaer_read_card).performClick();
        // While reading and checking, the read button is disabled and the load hint is shown; both
        // returning means the server's check has answered.
        TestSupport.waitFor(() -> view(R.id.kaer_read_card).isEnabled() && view(R.id.kaer_load_hint_tv).getVisibility() == View.GONE);
    }

    /** Reads the new worker's card and fills the form up to the phone number. */
    private void readAndFillForm()
    {
        // This card passes the check, so the entry form appears with the province already set by
        // the check; that is why the pickers start at the city.
        readCard("new_worker.json");
        assertEquals(View.VISIBLE, view(R.id.kaer_entering_layout).getVisibility());
        pick(R.id.kaer_city_tv, "杭州市");
        pick(R.id.kaer_area_tv, "西湖区");
        pick(R.id.kaer_education_tv, "高中");
        pick(R.id.kaer_politics_status_tv, "群众");
    }

    @Test
    public void opensWithGroupAsksForBluetoothLoadsProvincesAndReportsTheService()
    {
        // With Bluetooth off, opening the screen must ask Android to enable it, which the started
        // activity's action shows.
        BluetoothAdapter.getDefaultAdapter().disable();
        open();
        assertEquals("班组：木工一班", ((TextView) view(R.id.kaer_group_name)).getText().toString());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // The service address's scheme is one of the SDK's blank constants, so no connection is made.
        TextView server = view(R.id.kaer_server_hint);
        TestSupport.waitFor(() -> server.getText().toString().equals("未连接到服务"));
        // The failed service link is also flagged by the abnormal colour, not only by the text.
        assertEquals(activity.getResources().getColor(R.color.color_abnormal), server.getCurrentTextColor());

        // The provinces were loaded at start: the picker shows them without loading.
        view(R.id.kaer_province_tv).performClick();
        // The load hint staying hidden shows the picker used the provinces fetched at start
        // instead of fetching them again.
        assertEquals(View.GONE, view(R.id.kaer_load_hint_tv).getVisibility());
        RecyclerView list = view(R.id.kaer_dialog_recycler);
        // Two entries, matching the two provinces in the test store's areas.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(row(list, R.id.adapter_select_text_title_tv, "浙江省"));
        assertNotNull(row(list, R.id.adapter_select_text_title_tv, "江苏省"));
    }

    @Test
    public void scanListsOnlyReadersWithSignalAndConnectsAndDisconnects()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        open();
        Button scan = view(R.id.kaer_scan_devices);
        scan.performClick();
        // Scanning starts discovery, disables the scan button and shows the radar until discovery
        // finishes.
        assertTrue(adapter.isDiscovering());
        assertFalse(scan.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.kaer_radar_view).getVisibility());

        // The reader is reported twice with the same address, at -60 and then -80, and a phone is
        // reported in between; only one row results, so repeats are merged and a device not named
        // like a reader is left out.
        found(READER_MAC, "kt8003-reader", (short) -60);
        found("66:77:88:99:AA:BB", "Phone", (short) -40);
        found(READER_MAC, "kt8003-reader", (short) -80);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the UI work posted on the main looper, so the button and radar states are final
        // before they are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(scan.isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.kaer_radar_view).getVisibility());

        RecyclerView list = view(R.id.kaer_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View reader = row(list, R.id.adapter_blue_info, READER_MAC);
        assertEquals("名称：kt8003-reader\n地址：" + READER_MAC, ((TextView) reader.findViewById(R.id.adapter_blue_info)).getText().toString());
        assertEquals("未配对\n信号弱", ((TextView) reader.findViewById(R.id.adapter_blue_rssi)).getText().toString());

        Button connect = reader.findViewById(R.id.adapter_blue_connect);
        connect.performClick();
        TestSupport.waitFor(() -> connect.getText().toString().equals("关闭连接"));
        // The read button is visible only while a reader is connected; disconnecting at the end
        // hides it again.
        assertEquals(View.VISIBLE, view(R.id.kaer_read_card).getVisibility());

        connect.performClick();
        TestSupport.waitFor(() -> connect.getText().toString().equals("连    接"));
        assertEquals(View.INVISIBLE, view(R.id.kaer_read_card).getVisibility());
    }

    @Test
    public void readsTheCardOnTheReaderAndRegistersTheWorker() throws Exception
    {
        readAndFillForm();
        assertTrue(((TextView) view(R.id.kaer_IDCard_info)).getText().toString().contains("证件号码：330106199203154518"));
        // The province comes from the server's check of the card; readAndFillForm never picks it.
        assertEquals("浙江省", ((TextView) view(R.id.kaer_province_tv)).getText().toString());
        assertNotNull(((ImageView) view(R.id.kaer_icon)).getDrawable());

        ((EditText) view(R.id.kaer_phone_number_edt)).setText("13912345678");
        view(R.id.kaer_register_btn).performClick();
        // Registration finishes asynchronously, so the test waits until the next screen has been
        // started.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupInfoSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("con-key-001", next.getStringExtra("key"));
        assertEquals("501", next.getStringExtra("group_id"));
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals("李四", next.getStringExtra("name"));
        assertEquals("木工一班", next.getStringExtra("group_name"));
        // The form is cleared for the next card.
        assertEquals(View.INVISIBLE, view(R.id.kaer_entering_layout).getVisibility());

        // Finds the new worker in the store by the user_id extra that the screen handed to the
        // next screen.
        JSONObject worker = null;
        JSONArray stored = GroupInfoSetActivityTest.store().getJSONArray("users");
        for (int i = 0; i < stored.length(); i++)
            if (stored.getJSONObject(i).optString("id").equals(next.getStringExtra("user_id")))
                worker = stored.getJSONObject(i);
        assertEquals("330106199203154518", worker.getString("idcard"));
        assertEquals("501", worker.getString("group_id"));
        assertEquals("301", worker.getJSONArray("project_ids").getString(0));
        assertEquals("13912345678", worker.getString("phone"));
        // 330106 is the first six digits of the card number 330106199203154518.
        assertEquals("330106", worker.getString("county"));
        assertFalse(worker.getString("idcard_photo").isEmpty());
    }

    @Test
    public void phoneNumberMustHaveElevenDigitsAndAMobilePrefix()
    {
        readAndFillForm();
        EditText phone = view(R.id.kaer_phone_number_edt);
        // Covers an empty number, 10 and 12 digits, and 11-digit numbers starting 12, 10 and 2;
        // only a number such as 13912345678 is accepted.
        for (String wrong : new String[] {"", "1391234567", "139123456789", "12912345678", "10912345678", "23912345678"})
        {
            phone.setText(wrong);
            view(R.id.kaer_register_btn).performClick();
            // The wrong number is the assertion message, so a failure names the case.
            assertEquals(wrong, "未填写手机号码或输入有误！", ShadowToast.getTextOfLatestToast());
            // The hidden load hint shows that nothing was submitted for a rejected number.
            assertEquals(View.GONE, view(R.id.kaer_load_hint_tv).getVisibility());
        }
        // Cleared so that the null check below proves the valid number raised no toast at all.
        ShadowToast.reset();
        phone.setText("13912345678");
        view(R.id.kaer_register_btn).performClick();
        assertEquals("提交中,请稍后···", ((TextView) view(R.id.kaer_load_hint_tv)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Lets the submission finish before the test ends and tearDown destroys the activity.
        TestSupport.waitFor(() -> view(R.id.kaer_load_hint_tv).getVisibility() == View.GONE);
    }

    @Test
    public void verifyRefusesAWorkerAlreadyInTheProject()
    {
        readCard("registered_worker.json");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("验证提示", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("张三已在城西安置房一期中登记", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        // A refused card leaves the form hidden and the card details empty.
        assertEquals(View.INVISIBLE, view(R.id.kaer_entering_layout).getVisibility());
        assertEquals("", ((TextView) view(R.id.kaer_IDCard_info)).getText().toString());
    }

    @Test
    public void provinceSetByTheCheckCanBeChangedFromTheProvinceList()
    {
        readCard("new_worker.json");
        pick(R.id.kaer_province_tv, "江苏省");
        assertEquals("江苏省", ((TextView) view(R.id.kaer_province_tv)).getText().toString());
    }

    @Test
    public void provinceTapWithNoAreasOnTheServerSaysSo() throws Exception
    {
        // The store now holds an empty area list and no users; tearDown restores both.
        TestSupport.setStore(new JSONObject().put("areas", new JSONArray()).toString());
        open();
        view(R.id.kaer_province_tv).performClick();
        TestSupport.waitFor(() -> view(R.id.kaer_load_hint_tv).getVisibility() == View.GONE);
        assertEquals("获取省级数据失败：获取地区表数据为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smscNumberOfOddLengthFailsAndLeavesTheReaderFree()
    {
        // Connecting first gives the shared BtReadClient instance a live reader to write to.
        connectReader();
        BtReadClient client = BtReadClient.getInstance();
        // "13800571500" has 11 digits, an odd length, and WriteSMSC answers 2; readFlag being
        // false afterwards shows that the failed write doesn't leave the reader marked busy.
        assertEquals(2, client.WriteSMSC("13800571500", (byte) 11));
        assertFalse(client.readFlag);
    }
}
