/*
 * Lists the company departments returned for the user's token and lets a tap choose one of them.
 * Tapping a row copies that row's department_id and is_mobile_attend into static fields of
 * ActivityDygAttend, which the map page reads to load a range and to decide whether the range is
 * enforced. initData runs when the view is built and again on each pull-to-refresh. Its HTTP
 * callback builds a fresh list and hands it to the handler, which swaps it into listData and stops
 * the spinner.
 */
package com.evvinex.zhjs.activity.dygattend.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.ActivityDygAttend;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 考勤fragment：信息设置界面
 */
@SuppressLint({"ValidFragment"})
public class DygAttendSet extends Fragment {
    private static final String CHARSET = "utf-8";
    //刷新
    private final int UPDATE_PAGE = 1;
    //停止刷新
    private final int CLOSE_SWIP = 2;
    //更新checkbox
    private final int CHANGE_STATE = 27;
    //布局adapter
    private DygAttendSetAdapter adapter;
    //刷新控件
    private SwipeRefreshLayout dyg_SwipeRefresh_set;
    //toast
    private final int SHOW_TOAST = 159;
    //选中更新
    private final int UPDATE_CHOOSE = 3;
    //换区域
    private final int UPDATE_CHANGE = 4;
    //存放信息
    private ArrayList<HashMap<String, String>> listData = new ArrayList<>();
    //上下文
    private Context context;
    //token
    private String userToken = "";

    // Built with the instance and bound to the creating thread's looper. UPDATE_PAGE replaces the
    // contents of listData in place, so the list object given to the adapter is the one that
    // changes. CLOSE_SWIP stops the refresh spinner, SHOW_TOAST shows the bundled text, and other
    // codes are ignored.
    @SuppressLint({"HandlerLeak"})
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != UPDATE_PAGE) {
                if (msg.what != CLOSE_SWIP) {
                    if (msg.what == SHOW_TOAST) {
                        try {
                            Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        //刷新停止
                        dyg_SwipeRefresh_set.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    //适配器更新
                    listData.clear();
                    // msg.obj is the ArrayList built by initData, the only sender of UPDATE_PAGE
                    // here.
                    listData.addAll((ArrayList<HashMap<String, String>>) msg.obj);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Used on recreation; onAttach then restores the context and the token from the arguments
    // bundle.
    public DygAttendSet() {
    }

    // The token also goes into the arguments bundle, so a recreated instance can read it back in
    // onAttach.
    public DygAttendSet(Context context, String userToken) {
        this.context = context;
        this.userToken = userToken;
        Bundle arguments = new Bundle();
        arguments.putString("token", userToken);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //系统重建的fragment在这里取得上下文和token
        this.context = context;
        this.userToken = getArguments().getString("token");
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dyg_fragment_attend_set, container, false);
        findviewID(view);
        return view;
    }

    @SuppressLint({"ResourceAsColor"})
    private void findviewID(View v) {
        ListView dyg_group_list = v.findViewById(R.id.dyg_group_list);
        dyg_SwipeRefresh_set = v.findViewById(R.id.dyg_SwipeRefresh_set);
        this.dyg_SwipeRefresh_set.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        this.dyg_SwipeRefresh_set.setProgressBackgroundColor(R.color.swipe_background_color);
        // The adapter gets the context stored in onAttach, which runs before onCreateView. The
        // click position indexes listData, the same list the adapter displays.
        this.adapter = new DygAttendSetAdapter(this.context, this.listData, new InterfaceClass.DygAdapterClick() {
            public void OnClick(int position) {
                //放入选中的数据到互动类里
                ActivityDygAttend.department_id = listData.get(position).get("department_id");
                ActivityDygAttend.is_mobile_attend =listData.get(position).get("is_mobile_attend");
            }
        });
        dyg_group_list.setAdapter(this.adapter);
        // The first load starts only after the adapter is set, so the first UPDATE_PAGE has an
        // adapter to notify.
        initData();
        listener();
    }

    private void listener() {
        this.dyg_SwipeRefresh_set.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                initData();
            }
        });
    }

    private void initData() {
        // A new list on each call, so a refresh replaces the earlier result rather than appending
        // to it.
        final ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        Map<Object, Object> params = new HashMap<>();
        // 请求参数
        params.put("token", this.userToken);
        // Each element of data becomes a map of seven strings, with optString giving an empty
        // string for a missing key; three departments in data give three rows. Any other status
        // shows the fixed failure text followed by the server's msg.
        DygHttpdDispose.submitHttpRequest("http://api.example/mobile_attend/companyDepartmentList", params, CHARSET, new InterfaceClass.DygHttpResult() {
            public void result(String Result) {
                try {
                    JSONObject jsonAttResult = new JSONObject(Result);
                    if (jsonAttResult.optString("status").equals("200")) {
                        for (int i = 0; i < jsonAttResult.optJSONArray("data").length(); i++) {
                            HashMap<String, String> itemHash = new HashMap<>();
                            itemHash.put("company_id", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("company_id"));
                            itemHash.put("company_name", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("company_name"));
                            itemHash.put("department_name", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("department_name"));
                            itemHash.put("department_id", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("department_id"));
                            itemHash.put("parent_department_id", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("parent_department_id"));
                            itemHash.put("deep", jsonAttResult.optJSONArray("data").optJSONObject(i).optString("deep"));
                            //是否手机打卡
                            itemHash.put("is_mobile_attend",jsonAttResult.optJSONArray("data").optJSONObject(i).optString("is_mobile_attend"));

                            arrayList.add(itemHash);
                        }
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("获取数据失败!" + jsonAttResult.optString("msg"), SHOW_TOAST));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after success, failure or exception alike. On failure arrayList is empty,
                // or holds only the rows parsed before an exception, and UPDATE_PAGE replaces the
                // shown rows with it.
                handler.sendEmptyMessage(CLOSE_SWIP);
                handler.obtainMessage(UPDATE_PAGE, arrayList).sendToTarget();
            }
        });
    }
}
