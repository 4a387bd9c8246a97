/*
 * Drives an ID-card registration screen that finds a Bluetooth card reader, reads a card through a
 * reading client, checks the card number with the backend, and then collects extra details before
 * submitting a registration. onCreate runs initView, initData, loadData and doListener in that
 * order, because each step uses views, adapters or the model set up by the one before. A broadcast
 * receiver feeds discovered readers into a device list, and the client reads the card on an
 * AsyncTask. After a read, doVerify calls the model, and updateInfo shows the card and the entry
 * form. One selection dialog and its list serve five pickers, and selectType records which picker
 * currently fills that list. A successful registration opens GroupInfoSetActivity and clears the
 * form for the next card.
 */
package com.evvinex.zhjs.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.adapter.AdapterBlue;
import com.evvinex.zhjs.adapter.AdapterSelectText;
import com.evvinex.zhjs.help.Dialog_Help;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.AreaObj;
import com.evvinex.zhjs.javabean.BlueDevice;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.OnClientCallback;
import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.SharedConfig;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KaerReadCardActivity extends Activity {

    /**
     * Holds this activity so that anonymous listeners and worker threads can use it as a Context
     * and call runOnUiThread on it.
     */
    private Activity activity;
    private TextView tvGroupName;
    private RecyclerView recyclerView;
    private RecyclerView dialogRecycler;
    private Button btnScanDevices;
    private Button btnReadCard;
    private Button btnRegister;
    /**
     * Renders the list of discovered readers. The broadcast receiver and the scan button change
     * that list and then notify this adapter.
     */
    private AdapterBlue adapterBlue;
    /**
     * Renders listSelectData inside the selection dialog. The shared list is refilled for
     * whichever picker is currently open.
     */
    private AdapterSelectText adapterSelectText;
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver broadcastReceiver;
    private BtReadClient btReadClient;

    private View radarView;
    private ObjectAnimator radarAnim;

    private TextView hintOfServer;// 服务器连接状态提示

    private ImageView idCardIcon;
    private TextView idCardInfo;
    private TextView readProHint;
    /**
     * Set only by updateInfo after a verification succeeds, and set back to null by resetData. The
     * register button and the register-success callback read the name, number, address, issuer,
     * nation and photo from it.
     */
    private IDCardItem idCardItem = null;

    private TextView hintNotDevice;// 未找到任何设备
    private TextView btnCancel;
    private LinearLayout layoutEntering;
    private LinearLayout dialogLayout;

    private TextView tvProvince, tvCity, tvArea, tvEducation, tvPoliticsStatus, tvLoadHint;
    private EditText editTextPhone, editTextEmail;
    private TextView dialogTitle;

    /**
     * Discovered readers, with one entry per MAC address. The receiver deduplicates entries and
     * the scan button clears the list.
     */
    private List<BlueDevice> list = new ArrayList<>();
    private List<AreaObj> listSelectData = new ArrayList<>();
    /**
     * Cache of top-level areas. It is filled by the request in loadData or by the first tap on the
     * province field, and doVerify searches it to turn a returned area_id into a province.
     */
    private List<AreaObj> listProvince = new ArrayList<>();

    private KaerReadCardModel model;

    /**
     * Becomes true only when Bluetooth is already on during initData. If it is still false,
     * onDestroy stops discovery and switches the adapter off.
     */
    private boolean isOpenBlue = false;// 页面关闭时，如果是false，则关闭手机蓝牙
    /**
     * Stops a second discovery from starting while one is running. The scan button sets it to
     * false, and the receiver sets it back to true when it gets ACTION_DISCOVERY_FINISHED.
     */
    private boolean isScanOver = true; // 是否是扫描结束状态

    /**
     * Read from SharedConfig with a default of 0, then passed unchanged to readCert for every card
     * read.
     */
    private int protocolType;

    private AreaObj areaObjProvince = null, areaObjCity = null, areaObjArea = null,
            areaObjEducation = null, areaObjPoliticsStatus = null;
    /**
     * Picker codes: 0 means none, 1 province, 2 city, 3 district, 4 education and 5 political
     * status. onItemClick uses the code to decide which field the tapped entry fills, and each
     * picker compares against it to skip refilling a list that is already loaded.
     */
    private int selectType = 0; // 当前选择列表的类型
    /**
     * Comes from the intent JSON through optInt, so it is 0 when the key is absent. It is sent
     * with verify and register and forwarded to the next screen.
     */
    private int type;

    private String group_id, group_name;
    private String key;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        // cancelDiscovery comes before disable so that no scan is still running when the adapter
        // goes down.
        if (bluetoothAdapter != null && !isOpenBlue) {
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.disable();
        }

        if (btReadClient != null) {
            btReadClient.disconnectBt();
            btReadClient.disconnectServer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Utils.setStatusBarTheme(activity);

        initView();
        initData();
        loadData();
        doListener();
    }

    private void initView() {
        setContentView(R.layout.activity_kaer_read_card);
        tvGroupName = findViewById(R.id.kaer_group_name);
        recyclerView = findViewById(R.id.kaer_recycler_view);
        btnScanDevices = findViewById(R.id.kaer_scan_devices);
        btnReadCard = findViewById(R.id.kaer_read_card);
        // The read button stays hidden until a reader connects. The entry form stays hidden until
        // a card has been verified.
        btnReadCard.setVisibility(View.INVISIBLE);
        radarView = findViewById(R.id.kaer_radar_view);
        hintOfServer = findViewById(R.id.kaer_server_hint);

        idCardInfo = findViewById(R.id.kaer_IDCard_info);
        idCardIcon = findViewById(R.id.kaer_icon);
        readProHint = findViewById(R.id.kaer_read_card_pro);
        hintNotDevice = findViewById(R.id.kaer_not_devices_hint);
        btnCancel = findViewById(R.id.kaer_cancel);
        layoutEntering = findViewById(R.id.kaer_entering_layout);
        layoutEntering.setVisibility(View.INVISIBLE);

        tvProvince = findViewById(R.id.kaer_province_tv);
        tvCity = findViewById(R.id.kaer_city_tv);
        tvArea = findViewById(R.id.kaer_area_tv);
        tvEducation = findViewById(R.id.kaer_education_tv);
        tvPoliticsStatus = findViewById(R.id.kaer_politics_status_tv);
        editTextPhone = findViewById(R.id.kaer_phone_number_edt);
        editTextEmail = findViewById(R.id.kaer_email_edt);
        tvLoadHint = findViewById(R.id.kaer_load_hint_tv);

        dialogLayout = findViewById(R.id.kaer_dialog_layout);
        dialogTitle = findViewById(R.id.kaer_dialog_title_tv);
        dialogRecycler = findViewById(R.id.kaer_dialog_recycler);

        btnRegister = findViewById(R.id.kaer_register_btn);
    }

    private void initData() {
        // Parses the "data" extra as JSON. optString returns an empty string for a missing key,
        // and a parse failure leaves the fields null. In both cases the empty checks below replace
        // the value with "" and show a long toast.
        String json = getIntent().getStringExtra("data");
        if (Utils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                group_id = jsonObject.optString("group_id");
                group_name = jsonObject.optString("group_name");
                key = jsonObject.optString("key");
                type = jsonObject.optInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (Utils.isEmpty(group_id)) {
            group_id = "";
            Toast.makeText(activity, "班组ID获取失败，请返回后再试！", Toast.LENGTH_LONG).show();
        }
        if (Utils.isEmpty(key)) {
            key = "";
            Toast.makeText(activity, "key获取失败，请返回后再试！", Toast.LENGTH_LONG).show();
        }

        if (Utils.isNotEmpty(group_name)) {
            try {
                // group_name arrives URL-encoded. For example, "A%20B" decodes to "A B". If
                // decoding throws, the raw text is still shown.
                group_name = URLDecoder.decode(group_name, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvGroupName.setText("班组：" + group_name);
        }

        model = new KaerReadCardModel(activity);

        protocolType = SharedConfig.getInstance(this).readInt("protocolType", 0);

        // Rotates the radar view through a full 360 degrees every 2000 ms, forever, at constant
        // speed because the interpolator is linear. The scan button starts it and the
        // discovery-finished broadcast ends it.
        radarAnim = ObjectAnimator.ofFloat(radarView, "rotation", 0f, 360f);
        radarAnim.setDuration(2000);
        radarAnim.setRepeatCount(ObjectAnimator.INFINITE);
        radarAnim.setInterpolator(new LinearInterpolator());

        adapterBlue = new AdapterBlue(activity, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapterBlue);

        // 打开蓝牙
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is off, the system enable prompt is launched and isOpenBlue stays false.
        if (bluetoothAdapter.isEnabled()) {
            isOpenBlue = true;
        } else {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }

        // Obtains the client as a singleton. The same instance serves connection, reading,
        // progress callbacks and teardown in onDestroy.
        btReadClient = BtReadClient.getInstance();
        btReadClient.enableLog(false);

        adapterSelectText = new AdapterSelectText(activity, listSelectData);
        dialogRecycler.setLayoutManager(new LinearLayoutManager(activity));
        dialogRecycler.setAdapter(adapterSelectText);
    }

    private void loadData() {
        // The receiver handles three broadcasts: a found device adds or refreshes a list entry,
        // discovery-finished resets the scan UI, and a bond change updates the stored bond state
        // of a device already in the list.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices without a name are dropped, because the name filter below needs text
                    // to test.
                    if (btDev == null || Utils.isEmpty(btDev.getName())) {
                        return;
                    }
                    // Keeps a device only if its upper-cased name contains "KT". For example,
                    // "kt-100" becomes "KT-100" and is kept, while "Phone" is skipped.
                    if (!btDev.getName().toUpperCase().contains("KT")) {//指定搜索
                        return;
                    }

                    // RSSI stays 0 when the intent carries no extras bundle.
                    short rssi = 0;
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        rssi = bundle.getShort(BluetoothDevice.EXTRA_RSSI);
                    }
                    BlueDevice device = new BlueDevice();
                    device.setDeviceName(btDev.getName());
                    device.setDeviceMac(btDev.getAddress());
                    device.setRssi(rssi);
                    device.setBondState(btDev.getBondState());
                    device.setType(btDev.getType());
                    // Searches from the end for an entry with the same MAC, removes it, and then
                    // appends the fresh entry. A device reported again therefore moves to the end
                    // with updated RSSI and bond state. For example, [A, B] followed by another
                    // report for A gives [B, A].
                    for (int i = list.size() - 1; i >= 0; i--) {
                        BlueDevice temp = list.get(i);
                        if (device.getDeviceMac().equals(temp.getDeviceMac())) {
                            list.remove(i);
                            break;
                        }
                    }
                    list.add(device);
                    adapterBlue.notifyDataSetChanged();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    isScanOver = true;
                    btnScanDevices.setEnabled(true);
                    btnScanDevices.setText("搜索蓝牙读卡设备");
                    radarAnim.end();
                    radarView.setVisibility(View.INVISIBLE);
                    // The no-device hint appears only when the finished scan found no matching
                    // reader.
                    if (list.size() != 0) {
                        hintNotDevice.setVisibility(View.GONE);
                    } else {
                        hintNotDevice.setVisibility(View.VISIBLE);
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDev == null) {
                        return;
                    }
                    // All three handled bond states update the matching entry in the same way.
                    // Other states are ignored, and so are devices that are not in the list.
                    switch (btDev.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            for (BlueDevice temp : list) {
                                if (btDev.getAddress().equals(temp.getDeviceMac())) {
                                    temp.setBondState(btDev.getBondState());
                                    adapterBlue.notifyDataSetChanged();
                                    break;
                                }
                            }
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            for (BlueDevice temp : list) {
                                if (btDev.getAddress().equals(temp.getDeviceMac())) {
                                    temp.setBondState(btDev.getBondState());
                                    adapterBlue.notifyDataSetChanged();
                                    break;
                                }
                            }
                            break;
                        case BluetoothDevice.BOND_NONE:
                            for (BlueDevice temp : list) {
                                if (btDev.getAddress().equals(temp.getDeviceMac())) {
                                    temp.setBondState(btDev.getBondState());
                                    adapterBlue.notifyDataSetChanged();
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
        };

        // A single receiver registration covers all three actions; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(broadcastReceiver, filter);

        // Prefetches top-level areas by passing an empty parent id. A failure is ignored here
        // because the province field requests the list again when the cache is empty.
        model.getAreaTable("", new KaerReadCardModel.OnAreaListener() {
            @Override
            public void onSuccess(List<AreaObj> list) {
                listProvince.addAll(list);
            }

            @Override
            public void onFailed(String msg) {
            }
        });
    }

    private void doListener() {
        // The cancel text simply closes the screen. onDestroy then handles Bluetooth and client
        // teardown.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the dialog backdrop hides it but keeps selectType and the loaded list, so
        // reopening the same picker shows the same entries.
        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLayout.setVisibility(View.GONE);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: the three area levels, then education, then
                // political status, then phone. Each failed check shows one toast and stops.
                if (areaObjProvince == null || areaObjCity == null || areaObjArea == null) {
                    Toast.makeText(activity, "省市区必选项未完成选择！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (areaObjEducation == null) {
                    Toast.makeText(activity, "学历必选项未选择！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (areaObjPoliticsStatus == null) {
                    Toast.makeText(activity, "政治面貌必选项未选择！", Toast.LENGTH_SHORT).show();
                    return;
                }

                String mobile = editTextPhone.getText().toString();
                // The phone number must be exactly 11 characters, start with "1", and not start
                // with "10", "11" or "12". For example, "13800000000" passes, "12800000000" fails
                // on the prefix, and "1380000000" fails on length.
                if (Utils.isEmpty(mobile) || !mobile.startsWith("1") || mobile.startsWith("10") || mobile.startsWith("11")
                        || mobile.startsWith("12") || 11 != mobile.length()) {
                    Toast.makeText(activity, "未填写手机号码或输入有误！", Toast.LENGTH_SHORT).show();
                    return;
                }

                String email = editTextEmail.getText().toString();
                // Email is optional, and a blank field is sent as an empty string.
                if (Utils.isEmpty(email)) {
                    email = "";
                }

                // The submitting hint stays visible until the register listener hides it on
                // success or failure.
                tvLoadHint.setText("提交中,请稍后···");
                tvLoadHint.setVisibility(View.VISIBLE);
                // The three area levels are sent as area ids, while education and political status
                // are sent as names. Name, number, address, issuer and nation come from the
                // verified card, and the photo is sent as Base64 using quality 90.
                model.doRegister(type, key, idCardItem.partyName, idCardItem.certNumber, idCardItem.certAddress, idCardItem.certOrg,
                        group_id, mobile, email, areaObjProvince.getArea_id(), areaObjCity.getArea_id(),
                        areaObjArea.getArea_id(), idCardItem.nation, areaObjEducation.getArea_name(), areaObjPoliticsStatus.getArea_name(),
                        Utils.bitmapToBase64(idCardItem.picBitmap, 90)
                );
            }
        });

        adapterSelectText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (selectType) {
                    case 1:
                        // Choosing a province clears the city and district, and choosing a city
                        // clears the district. This way a lower level can never belong to a
                        // different parent than the one shown.
                        areaObjProvince = listSelectData.get(position);
                        tvProvince.setText(areaObjProvince.getArea_name());
                        tvCity.setText("");
                        tvArea.setText("");
                        areaObjCity = null;
                        areaObjArea = null;
                        break;
                    case 2:
                        areaObjCity = listSelectData.get(position);
                        tvCity.setText(areaObjCity.getArea_name());
                        tvArea.setText("");
                        areaObjArea = null;
                        break;
                    case 3:
                        areaObjArea = listSelectData.get(position);
                        tvArea.setText(areaObjArea.getArea_name());
                        break;
                    case 4:
                        areaObjEducation = listSelectData.get(position);
                        tvEducation.setText(areaObjEducation.getArea_name());
                        break;
                    case 5:
                        areaObjPoliticsStatus = listSelectData.get(position);
                        tvPoliticsStatus.setText(areaObjPoliticsStatus.getArea_name());
                        break;
                }
                dialogLayout.setVisibility(View.GONE);
            }
        });

        tvProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When provinces are cached, the list is refilled only if another picker was
                // showing last. When nothing is cached, the list is loaded with an empty parent
                // id, and the dialog opens only after the load succeeds.
                if (listProvince.size() != 0) {
                    if (1 != selectType) {
                        dialogTitle.setText("选择省");
                        selectType = 1;
                        listSelectData.clear();
                        listSelectData.addAll(listProvince);
                        adapterSelectText.notifyDataSetChanged();
                    } else {
                        dialogTitle.setText("选择省");
                    }
                    dialogLayout.setVisibility(View.VISIBLE);
                } else {
                    tvLoadHint.setText("加载中···");
                    tvLoadHint.setVisibility(View.VISIBLE);
                    model.getAreaTable("", new KaerReadCardModel.OnAreaListener() {
                        @Override
                        public void onSuccess(List<AreaObj> list) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvLoadHint.setVisibility(View.GONE);
                                    selectType = 1;
                                    dialogTitle.setText("选择省");
                                    // The loaded provinces are appended to the cache, so later
                                    // taps and doVerify can reuse them.
                                    listProvince.addAll(list);
                                    listSelectData.clear();
                                    listSelectData.addAll(list);
                                    adapterSelectText.notifyDataSetChanged();
                                    dialogLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onFailed(final String msg) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvLoadHint.setVisibility(View.GONE);
                                    Toast.makeText(activity, "获取省级数据失败：" + msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });

        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code of 2 means the list already holds cities and the dialog just reopens.
                // Otherwise the cities of the selected province are requested, which requires a
                // province to be chosen first.
                if (2 == selectType) {
                    dialogLayout.setVisibility(View.VISIBLE);
                } else {
                    if (areaObjProvince != null) {
                        dialogTitle.setText("选择市");
                        dialogLayout.setVisibility(View.VISIBLE);
                        tvLoadHint.setText("加载中···");
                        tvLoadHint.setVisibility(View.VISIBLE);
                        model.getAreaTable(areaObjProvince.getArea_id(), new KaerReadCardModel.OnAreaListener() {
                            @Override
                            public void onSuccess(List<AreaObj> list) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvLoadHint.setVisibility(View.GONE);
                                        // selectType changes only when the load succeeds. After a
                                        // failure, the next tap requests the cities again.
                                        selectType = 2;
                                        listSelectData.clear();
                                        listSelectData.addAll(list);
                                        adapterSelectText.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(final String msg) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvLoadHint.setVisibility(View.GONE);
                                        Toast.makeText(activity, "获取市级数据失败：" + msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    } else {
                        Toast.makeText(activity, "请先选择省级项后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tvArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the city picker, but one level down: it requests the districts of the
                // selected city and marks the list with code 3.
                if (3 == selectType) {
                    dialogLayout.setVisibility(View.VISIBLE);
                } else {
                    if (areaObjCity != null) {
                        dialogTitle.setText("选择区");
                        dialogLayout.setVisibility(View.VISIBLE);
                        tvLoadHint.setText("加载中···");
                        tvLoadHint.setVisibility(View.VISIBLE);
                        model.getAreaTable(areaObjCity.getArea_id(), new KaerReadCardModel.OnAreaListener() {
                            @Override
                            public void onSuccess(List<AreaObj> list) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvLoadHint.setVisibility(View.GONE);
                                        selectType = 3;
                                        listSelectData.clear();
                                        listSelectData.addAll(list);
                                        adapterSelectText.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(final String msg) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvLoadHint.setVisibility(View.GONE);
                                        Toast.makeText(activity, "获取省级数据失败：" + msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    } else {
                        Toast.makeText(activity, "请先选择省级项后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tvEducation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Education options come from the model with no network call. The dialog opens at
                // once, and the list is refilled only when another picker filled it last.
                dialogTitle.setText("学历选择");
                dialogLayout.setVisibility(View.VISIBLE);
                if (4 == selectType) {
                    return;
                }

                selectType = 4;
                listSelectData.clear();
                listSelectData.addAll(model.getListEducation());
                adapterSelectText.notifyDataSetChanged();
            }
        });

        tvPoliticsStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Political-status options come from the model in the same way as education, and
                // use code 5.
                dialogTitle.setText("政治面貌选择");
                dialogLayout.setVisibility(View.VISIBLE);
                if (5 == selectType) {
                    return;
                }

                selectType = 5;
                listSelectData.clear();
                listSelectData.addAll(model.getListPoliticsStatus());
                adapterSelectText.notifyDataSetChanged();
            }
        });

        btnScanDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the tap only switches it on without a system prompt and
                // then returns, so the user has to tap again to scan.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();// 打开蓝牙，不使用系统弹框
                    return;
                }
                if (!isScanOver) {
                    return;
                }
                isScanOver = false;
                btnScanDevices.setEnabled(false);
                // Disconnects the current reader before the device list is cleared, because the
                // connect button of that device disappears with the list.
                btReadClient.disconnectBt();// 断开连接
                btnScanDevices.setText("搜索读卡设备中···");
                bluetoothAdapter.startDiscovery();
                radarView.setVisibility(View.VISIBLE);
                radarAnim.start();
                // Clears old results and hides the read button, since any earlier connection has
                // just been dropped.
                list.clear();
                adapterBlue.notifyDataSetChanged();
                btnReadCard.setVisibility(View.INVISIBLE);
                hintNotDevice.setVisibility(View.GONE);
            }
        });

        adapterBlue.setOnItemClickListener(new AdapterBlue.OnItemClickListener() {
            @Override
            public void onItemClick(final Button btn, final BlueDevice device) {
                btn.setEnabled(false);
                bluetoothAdapter.cancelDiscovery();// 停止扫描
                if (btReadClient.getBtState() == btReadClient.Disconnect) {
                    btn.setText("连接中···");
                    // connectBt runs on a new thread, and the result is posted back to the UI
                    // thread. On success the button offers to close the connection and the read
                    // button appears; on failure the button returns to its connect label.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean isOk = btReadClient.connectBt(device.getDeviceMac());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOk) {
                                        btn.setText("关闭连接");
                                        btnReadCard.setVisibility(View.VISIBLE);
                                    } else {
                                        btn.setText("连    接");
                                        btnReadCard.setVisibility(View.INVISIBLE);
                                    }
                                    btn.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                } else if (btReadClient.Connected == btReadClient.getBtState()) {
                    // Mirrors the connect branch: a successful disconnect hides the read button,
                    // while a failed one leaves the connection shown as open.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean isOk = btReadClient.disconnectBt();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOk) {
                                        btn.setText("连    接");
                                        btnReadCard.setVisibility(View.INVISIBLE);
                                    } else {
                                        btn.setText("关闭连接");
                                        btnReadCard.setVisibility(View.VISIBLE);
                                    }
                                    btn.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // Of the client callbacks, only read progress is used. Each value is posted to the UI
        // thread and shown as a percentage, for example 45 becomes "45%".
        btReadClient.setClientCallback(new OnClientCallback() {
            @Override
            public void onConnectChange(int i) {
            }

            @Override
            public void preExcute(long l) {
            }

            @Override
            public void updateProgress(final int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        readProHint.setText(i + "%");
                    }
                });
            }
        });

        btnReadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button and clears the previous card, form and selections before
                // reading, so stale data can never be combined with the new card.
                btnReadCard.setEnabled(false);
                btnReadCard.setText("读取中");
                readProHint.setText("0%");
                resetData();
                new ReadAsync().execute();
            }
        });

        model.setOnRegisterListener(new KaerReadCardModel.OnRegisterListener() {
            @Override
            public void onSuccess(final String key, final String group_id, final String user_id) {
                // Hands the key, group id and user id returned by the server to
                // GroupInfoSetActivity, together with type, the card holder's name and the decoded
                // group name when there is one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadHint.setVisibility(View.GONE);
                        Intent intent = new Intent(activity, GroupInfoSetActivity.class);
                        intent.putExtra("key", key);
                        intent.putExtra("group_id", group_id);
                        intent.putExtra("user_id", user_id);
                        intent.putExtra("type", type);
                        // The name is read from idCardItem before resetData below sets it to null,
                        // so this order must be kept.
                        intent.putExtra("name", idCardItem.partyName);
                        if (Utils.isNotEmpty(group_name)) {
                            intent.putExtra("group_name", group_name);
                        }
                        startActivity(intent);
                        resetData();
                    }
                });
            }

            @Override
            public void onFailed(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadHint.setVisibility(View.GONE);
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Requests storage and location permissions at runtime. The server connection starts only
        // in the granted branch; the denied branch only shows a toast.
        AndPermission
                .with(this)
                .runtime()
                .permission("android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                ).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                initConnectServer();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "权限请求失败，界面功能无法正常运行，请允许请求的权限！", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    // 连接读卡服务器
    void initConnectServer() {
        // connectServer runs on a new thread because it returns its result code synchronously. The
        // code is logged through CardCode's description.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int connectState = btReadClient.connectServer(activity,
                        "wss://www.kaercloud.top",
                        "YOUR_APP_ID",
                        Utils.getMD5("YOUR_APP_PASSWORD".getBytes())
                );
                Utils.logDebug(getClass(), CardCode.errorCodeDescription(connectState));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A state of 0 counts as connected, and any other code is shown as not
                        // connected in the abnormal colour.
                        if (connectState == 0) {
                            hintOfServer.setText("服务已连接");
                            hintOfServer.setTextColor(getResources().getColor(R.color.color_normal));
                        } else {
                            hintOfServer.setText("未连接到服务");
                            hintOfServer.setTextColor(getResources().getColor(R.color.color_abnormal));
                        }
                    }
                });
            }
        }).start();
    }

    // 更新UI数据
    private void updateInfo(IDCardItem idCardItem) {
        // Stores the verified card, shows the entry form, and builds the info text. The idCardType
        // value changes the layout: "I" adds the English name and leaves out the address, while
        // "J" leaves out the nation.
        this.idCardItem = idCardItem;
        layoutEntering.setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder();
        builder.append("姓名：").append(idCardItem.partyName).append("\n");
        if ("I".equals(idCardItem.idCardType)) {
            builder.append("英文名：").append(idCardItem.englishName);
        }
        builder.append("性别：").append(idCardItem.gender);
        if (!"J".equals(idCardItem.idCardType)) {
            // Tab padding puts nation on the same line as gender. The nation entry ends that line.
            builder.append("\t\t\t\t\t\t\t\t");
            builder.append("民族：").append(idCardItem.nation).append("\n");
        }
        builder.append("出生：").append(idCardItem.bornDay).append("\n");
        if (!"I".equals(idCardItem.idCardType)) {
            builder.append("住址：").append(idCardItem.certAddress).append("\n");
        }
        builder.append("证件号码：").append(idCardItem.certNumber).append("\n")
                .append("签发机关：").append(idCardItem.certOrg).append("\n")
                .append("有效期限：").append(idCardItem.effDate).append(" - ").append(idCardItem.expDate).append("\n");

        idCardInfo.setText(builder.toString());
        // A card without a photo leaves the icon empty, because resetData already cleared it.
        if (idCardItem.picBitmap != null) {
            idCardIcon.setImageBitmap(idCardItem.picBitmap);
        }
    }

    private void doVerify(final IDCardItem item) {
        // Sends the card number together with type, key and group id. The form is shown only after
        // the server accepts the card and the returned area matches a cached province.
        tvLoadHint.setText("验证中···");
        tvLoadHint.setVisibility(View.VISIBLE);
        model.doVerifyToIdcard(type, key, group_id, item.certNumber, new KaerReadCardModel.OnVerifyListener() {
            @Override
            public void onSuccess(String area_id) {
                // Matches area_id against the cached provinces by exact id. For example, "110000"
                // selects the cached province whose id is "110000". An empty or unknown id leaves
                // areaObjProvince null, because resetData cleared it before the read.
                if (Utils.isNotEmpty(area_id)) {
                    for (AreaObj obj : listProvince) {
                        if (area_id.equals(obj.getArea_id())) {
                            areaObjProvince = obj;
                            break;
                        }
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadHint.setVisibility(View.GONE);
                        // Without a matching province the hint is hidden and nothing more is
                        // shown, so updateInfo is not called and no registration is possible for
                        // this card.
                        if (areaObjProvince != null) {
                            // Filling the shared list with the provinces and setting selectType to
                            // 1 makes the next tap on the province field reopen that list without
                            // reloading it.
                            selectType = 1;
                            listSelectData.clear();
                            listSelectData.addAll(listProvince);
                            adapterSelectText.notifyDataSetChanged();
                            tvProvince.setText(areaObjProvince.getArea_name());
                            updateInfo(item);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadHint.setVisibility(View.GONE);
                        // A failed check is shown in a dialog with a single confirm button, and
                        // the dialog can also be closed by tapping outside it.
                        Dialog_Help help = new Dialog_Help(activity, "验证提示", msg, null);
                        help.show();
                        help.setBtnType(false);
                        help.setCanceledOnTouchOutside(true);
                        help.setOnlyButtonText("确定");
                    }
                });
            }
        });
    }

    private void resetData() {
        // Clears every visible field and every selection. selectType goes back to 0 so that each
        // picker refills its list the next time it opens. listProvince is kept as a cache.
        idCardIcon.setImageBitmap(null);
        idCardInfo.setText("");
        tvProvince.setText("");
        tvCity.setText("");
        tvArea.setText("");
        tvEducation.setText("");
        tvPoliticsStatus.setText("");
        editTextPhone.setText("");
        editTextEmail.setText("");

        idCardItem = null;
        selectType = 0;
        areaObjProvince = null;
        areaObjCity = null;
        areaObjArea = null;
        areaObjEducation = null;
        areaObjPoliticsStatus = null;

        layoutEntering.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    class ReadAsync extends AsyncTask<Intent, Integer, IDCardItem> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final IDCardItem cardInfo) {
            super.onPostExecute(cardInfo);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (1 == cardInfo.retCode) {
                        doVerify(cardInfo);
                    } else {
                        Toast.makeText(activity, "证件信息读取失败", Toast.LENGTH_LONG).show();
                    }

                    // The read button and progress text are restored whether the read succeeded or
                    // not, so another card can be read.
                    btnReadCard.setText("读  卡");
                    btnReadCard.setEnabled(true);
                    readProHint.setText("");
                }
            });
        }

        @Override
        protected IDCardItem doInBackground(Intent... intents) {
            return btReadClient.readCert(protocolType);
        }
    }

}
