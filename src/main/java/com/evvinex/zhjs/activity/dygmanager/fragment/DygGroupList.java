/*
 * Lists a company's departments and lets the user open a department's attendance-range settings or
 * switch its remote clock-in. initData posts the token on a background thread, parses the JSON
 * rows and hands them to the handler, which on the UI thread refills listData and refreshes the
 * adapter; pull-to-refresh reruns it. Tapping a row records itemPosition and that row's
 * is_mobile_attend, rebuilds the two dialog entries and shows the dialog. Entry 0 starts
 * ActivityDygAttendSet with the department id and token; entry 1 sends the opposite switch value
 * and, on success, patches that row in place.
 */
package com.evvinex.zhjs.activity.dygmanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.ActivityDygAttendSet;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.help.DialogChooseItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取全部单位组织
 */
@SuppressLint("ValidFragment")
public class DygGroupList extends Fragment {
    /**
     * Message codes for the handler; they must stay distinct because its switch keys on them.
     */
    private final int UPDATE_PAGE = 1;
    private final int CLOSE_SWIP = 2;
    private final int CHANGE_STATE = 27;
    private final int SHOW_TOAST = 159;
    private final int UPDATE_CHOOSE = 3;
    private final int UPDATE_CHANGE = 4;

    private static final int TIME_OUT = 10 * 1000; // 超时时间
    private static final String CHARSET = "utf-8"; // 设置编码
    private Context context;
    /**
     * The same list object is given to the adapter and read by the dialog callbacks by position,
     * so only its content is replaced, never the reference.
     */
    private ArrayList<HashMap<String, String>> listData = new ArrayList<>();
    private DygManageGroupAdapter adapter;
    private String userToken = "";
    private SwipeRefreshLayout dyg_SwipeRefresh_group;
    /**
     * Backs the dialog's entries; it is refilled before every show so the order stays 0 = range
     * settings, 1 = clock-in switch.
     */
    private ArrayList<String> dialogList = new ArrayList<>();
    private DialogChooseItem dialog = null;
    /**
     * Position of the row last tapped; both dialog actions read the row at this position.
     */
    private int itemPosition = 0;
    /**
     * The tapped row's is_mobile_attend value, where "1" means on; entry 1 sends the opposite.
     */
    private String distanceClockValue = "0";


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CHANGE:
                    break;
                case UPDATE_CHOOSE:
                    break;
                case CHANGE_STATE:
                    break;
                case CLOSE_SWIP:
                    try {
                        dyg_SwipeRefresh_group.setRefreshing(false);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
                case SHOW_TOAST:
                    try {
                        Toast.makeText(context,
                                msg.getData().getString("data"),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
                case UPDATE_PAGE:
                    try {
                        // Copies into listData rather than assigning msg.obj, keeping the list the
                        // dialog callbacks index.
                        listData.clear();
                        // msg.obj is an empty list when the fetch failed, so a failed refresh
                        // clears the rows shown.
                        listData.addAll((ArrayList<HashMap<String, String>>) msg.obj);
                        adapter.setData(listData);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * The system re-creates fragments through this constructor, leaving context and token to be
     * restored in onAttach.
     */
    public DygGroupList() {
    }

    public DygGroupList(Context context, String userToken) {
        this.context = context;
        this.userToken = userToken;
        // The token is also kept in the arguments, since those survive re-creation while the
        // fields do not.
        Bundle arguments = new Bundle();
        arguments.putString("token", userToken);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //系统重建的fragment在这里取得上下文和token
        this.context = context;
        // Requires an arguments bundle; a fragment made with the no-argument constructor and given
        // no arguments gets null here and throws.
        this.userToken = getArguments().getString("token");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.dyg_fragment_manage_group, container, false);

        findviewID(rootView);

        return rootView;
    }

    /**
     * 寻找ID
     */
    @SuppressLint("ResourceAsColor")
    private void findviewID(View v) {
        ListView listView = v.findViewById(R.id.dyg_group_list);
        dyg_SwipeRefresh_group =  v.findViewById(R.id.dyg_SwipeRefresh_group);
        dyg_SwipeRefresh_group.setColorScheme(
                android.R.color.holo_blue_bright, android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        dyg_SwipeRefresh_group.setProgressBackgroundColor(R.color.swipe_background_color);

        // Built once over dialogList; each row tap refills that list and calls updateDialogList
        // before showing.
        dialog = new DialogChooseItem(context,
                dialogList, new InterfaceClass.DygAdapterClick() {
            @Override
            public void OnClick(int index) {
                // Indexes follow the order in which the row click handler below adds the entries.
                switch (index){
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(context, ActivityDygAttendSet.class);
                        Bundle bundle = new Bundle();
                        // Reads the department id of the row at itemPosition, fixed when the row
                        // was tapped.
                        bundle.putString("department_id",listData.get(itemPosition).get("department_id"));
                        bundle.putString("token",userToken);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 1:
                        // 更改远程打卡
                        if(distanceClockValue.equals("1")){
                            setDistanceClockInSwitch("0",listData.get(itemPosition).get("department_id"));
                        }else{
                            setDistanceClockInSwitch("1",listData.get(itemPosition).get("department_id"));
                        }
                        dialog.dismiss();

                        break;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        //列表点击
        adapter = new DygManageGroupAdapter
                (context, listData,
                        new InterfaceClass.DygAdapterClick() {
                            @Override
                            public void OnClick(int index) {
                                itemPosition = index;
                                // 设置对话框数据
                                dialogList.clear();
                                dialogList.add("设置考勤范围");
                                // initData stores optString results, which are "" for a missing
                                // field, so this is never null for fetched rows and "" reads as
                                // off.
                                distanceClockValue = listData.get(index).get("is_mobile_attend");
                                dialogList.add(distanceClockValue.equals("1")?"关闭远程打卡":"开启远程打卡");
                                dialog.updateDialogList();
                                dialog.show();
                            }
                        });
        listView.setAdapter(adapter);
        // Loads once when the view is built; the refresh listener reruns the same load.
        initData();
        listener();
    }


    /**
     * 监听器
     */
    private void listener() {
        dyg_SwipeRefresh_group.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
    }

    /**
     * 获取数据
     */
    private void initData() {

        // Filled on the worker thread and handed to the UI thread only after parsing ends, so the
        // handler never sees it half-built.
        final ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        Map<String, String> getGroupParams = new HashMap<>();
        getGroupParams.put("token", userToken);
        String url = "http://dyg.example/company/departments";

        // This callback runs on the worker thread, so every UI effect goes through the handler.
        DygHttpdDispose.submitHttpRequest(url, getGroupParams, CHARSET, new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String data) {

                try {
                    JSONObject json = new JSONObject(data);

                    // 获取列表成功
                    if (json.optString("status").equals("200")) {

                        // If "data" is missing, optJSONArray returns null and the call throws; the
                        // catch leaves rows empty, so the shown list is cleared.
                        for (int i = 0; i < json.optJSONArray("data").length(); i++) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("company_id", json.optJSONArray("data").optJSONObject(i).optString("company_id"));
                            hashMap.put("department_name", json.optJSONArray("data").optJSONObject(i).optString("department_name"));
                            hashMap.put("department_id", json.optJSONArray("data").optJSONObject(i).optString("department_id"));
                            hashMap.put("parent_department_id", json.optJSONArray("data").optJSONObject(i).optString("parent_department_id"));
                            hashMap.put("deep", json.optJSONArray("data").optJSONObject(i).optString("deep"));
                            hashMap.put("is_mobile_attend", json.optJSONArray("data").optJSONObject(i).optString("is_mobile_attend"));
                            rows.add(hashMap);
                        }
                    } else {
                        // On a non-200 status the server's msg is appended to the failure toast.
                        handler.sendMessage(ToastHelp.GetHandlerMsg("获取数据失败!" + json.optString("msg"), SHOW_TOAST));
                    }

                } catch (Exception err) {
                    // After a failure the code still falls through, so the refresh spinner stops
                    // and the empty rows are posted.
                    err.printStackTrace();
                }

                // 关闭刷新
                handler.sendEmptyMessage(CLOSE_SWIP);
                // 更新界面
                handler.obtainMessage(UPDATE_PAGE, rows).sendToTarget();
            }
        });
    }

    /**
     * 远程打卡设置
     *
     * @param openSwitch 0or1
     */
    private void setDistanceClockInSwitch(final String openSwitch,String id) {

        // openSwitch is "0" or "1" as chosen by the dialog; id is the department to change.
        Map<String, String> setDistanceClockParams = new HashMap<>();
        setDistanceClockParams.put("token", userToken);
        setDistanceClockParams.put("type", openSwitch);
        setDistanceClockParams.put("department_id", id);
        String url = "http://dyg.example/mobile_attend/switch_mobile_attend";


        // Reply handling runs on the worker thread; toasts go through the handler and the row
        // patch through runOnUiThread.
        DygHttpdDispose.submitHttpRequest(url, setDistanceClockParams,
                CHARSET, new InterfaceClass.DygHttpResult() {
                    @Override
                    public void result(String data) {

                        try {
                            JSONObject json = new JSONObject(data);

                            // 设置成功
                            if (json.optString("status").equals("200")) {
                                // 提交SHOW
                                handler.sendMessage(ToastHelp.GetHandlerMsg(json.optString("msg"), SHOW_TOAST));
                                // getActivity is null once the fragment is detached, in which case
                                // the local row is left unpatched.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // The row at itemPosition as it stands when the reply arrives
                                    // gets the new value, then the list is redrawn from local data
                                    // without a refetch.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 单独更改开关
                                            listData.get(itemPosition).put("is_mobile_attend", openSwitch);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                                }
                            } else {
                                // Failure leaves the row's switch value unchanged.
                                handler.sendMessage(ToastHelp.GetHandlerMsg("设置失败：" + json.optString("msg"), SHOW_TOAST));
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });
    }

}
