/*
 * Shows the manager's attendance projects in a pull-to-refresh list and lets the manager pick one,
 * open its attendance-range screen, or switch its remote clock-in on or off. initData sends the
 * list request on a worker thread, using fields of the hosting AttendManagerActivity, and the
 * handler's 999 case then fills data_list and the adapter on the main thread. Tapping a row
 * records its position, id and name and shows choose_menu. Each menu button except close calls
 * chooseProject to copy that selection into the activity before acting. The host must be
 * AttendManagerActivity, because every request and click handler casts getActivity() to it.
 */
package com.evvinex.zhjs.manager_fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendManagerActivity;
import com.evvinex.zhjs.activity.SetAttendanceRangesActivity;
import com.evvinex.zhjs.adapter.AddView;
import com.evvinex.zhjs.adapter.InterFace;
import com.evvinex.zhjs.adapter.ProjectListAdapter;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerSetFragment extends Fragment implements View.OnClickListener {
    private String project_id = "";
    private String project_Name = "";
    /**
     * Position of the last tapped row. It stays -1 until a tap, and the menu only appears after a
     * tap, so chooseProject receives a real position.
     */
    int choose_position = -1;
    /**
     * Message code that change_choose posts so that initData runs through the handler.
     */
    private final int CHANGECHOOSE = 2;
    private ListView listView;
    private Map<String, String> params = new HashMap<String, String>();
    private Context context;
    private String strUrlPath = HttpUtils.apiUrl;                        //网络请求地址
    private List<Map<String, String>> data_list = new ArrayList<>();
    private ProjectListAdapter adapter = null;
    private SwipeRefreshLayout SwipeRefresh_manager_set;
    private RelativeLayout choose_menu;
    private Button choose_menu_this;
    private Button choose_menu_range;
    private Button choose_menu_location;
    private Button choose_menu_close;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGECHOOSE:
                    //调用initData()方法
                    initData();
                    break;
                // 999 carries in msg.obj the fresh rows list parsed by initData.
                case 999:
                    try {
                        // The adapter is created once and keeps data_list, so each load's rows
                        // are copied into that same list here on the main thread.
                        data_list.clear();
                        data_list.addAll((List<Map<String, String>>) msg.obj);
                        if (adapter == null) {
                            adapter = new ProjectListAdapter(context, data_list, new InterFace.clickItem() {
                                @Override
                                public void click(int position, AddView addView) {
                                    // Ignores a click on a position the list no longer holds after
                                    // a reload.
                                    if (data_list.size() <= position) return;
                                    choose_position = position;
                                    choose_menu.setVisibility(View.VISIBLE);
                                    // The menu label follows the row's displayed remote clock-in
                                    // text. A row shown as already on (已开启) offers to turn it off,
                                    // and any other row offers to turn it on. onClick later reads
                                    // this label to decide which request to send.
                                    if (addView.remoteClockInText.getText().toString().trim().startsWith("已开启"))
                                        choose_menu_location.setText("关闭远程打卡");
                                    else choose_menu_location.setText("允许远程打卡");
                                    // Id and name are only captured here. They reach the activity
                                    // when a menu button calls chooseProject.
                                    project_id = data_list.get(position).get("project_id");
                                    project_Name = data_list.get(position).get("project_name");
                                }
                            });
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try, so the refresh spinner stops even if building the
                    // adapter threw.
                    SwipeRefresh_manager_set.setRefreshing(false);
                    break;
            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Relaxes StrictMode for the calling thread so that no operation on it is flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);     //关于网络，这几行代码要记住
        View view = inflater.inflate(R.layout.fragment_manager_set, container, false);
        choose_menu = view.findViewById(R.id.choose_menu);
        choose_menu_this = view.findViewById(R.id.choose_menu_this);
        choose_menu_range = view.findViewById(R.id.choose_menu_range);
        choose_menu_location = view.findViewById(R.id.choose_menu_location);
        choose_menu_close = view.findViewById(R.id.choose_menu_close);
        // The row menu stays hidden until a row is tapped.
        choose_menu.setVisibility(View.GONE);
        choose_menu_this.setOnClickListener(this);
        choose_menu_range.setOnClickListener(this);
        choose_menu_location.setOnClickListener(this);
        choose_menu_close.setOnClickListener(this);

        SwipeRefresh_manager_set = view.findViewById(R.id.SwipeRefresh_manager_set);
        SwipeRefresh_manager_set.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        SwipeRefresh_manager_set.setProgressBackgroundColor(R.color.swipe_background_color);
        SwipeRefresh_manager_set.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                initData();
            }
        });
        Button setRange = view.findViewById(R.id.setRange);
        setRange.setOnClickListener(this);
        // The standalone range button is hidden, so range settings are reached through the row
        // menu.
        setRange.setVisibility(View.GONE);

        listView = view.findViewById(R.id.manager_set_list);
        // Set before initData because the handler builds the adapter with this context.
        context = getActivity();

        initData();

        listView.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
        listView.setDividerHeight(10);
        listView.setBackgroundColor(Color.parseColor("#ffffff"));
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId())
        {
            case R.id.setRange:
                // Opens range settings only when the activity already holds a project id. The type
                // extra maps managerType 0 to subcontract and any other value to contract.
                final AttendManagerActivity activity = (AttendManagerActivity)getActivity();
                if(activity.projectId!=null&&!"".equals(activity.projectId))
                {
                    intent = new Intent(getActivity(), SetAttendanceRangesActivity.class);
                    intent.putExtra("projectId", activity.projectId);
                    intent.putExtra("key", activity.managerKey);
                    String type = activity.managerType ==0?"subcontract":"contract";
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(activity.getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.choose_menu_this:
                // Commits the tapped row as the activity's current project, then hides the menu.
                chooseProject(choose_position);
                choose_menu.setVisibility(View.GONE);
                break;
            case R.id.choose_menu_range:
                // Selecting first means the projectId check below sees the row just tapped. The
                // range screen then opens for that row unless its project_id is empty.
                chooseProject(choose_position);
                final AttendManagerActivity activity2 = (AttendManagerActivity)getActivity();
                if(activity2.projectId!=null&&!"".equals(activity2.projectId))
                {
                    intent = new Intent(getActivity(), SetAttendanceRangesActivity.class);
                    intent.putExtra("projectId", activity2.projectId);
                    intent.putExtra("key", activity2.managerKey);
                    String type = activity2.managerType ==0?"subcontract":"contract";
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(activity2.getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                }
                choose_menu.setVisibility(View.GONE);
                break;
            case R.id.choose_menu_location:
                chooseProject(choose_position);
                // The label set at tap time picks the request. A label starting with 允许 (allow)
                // sends long_attend 1, and any other label sends 0.
                if(choose_menu_location.getText().toString().trim().startsWith("允许"))
                    setLongPunch(project_id,true);
                else
                    setLongPunch(project_id,false);
                choose_menu.setVisibility(View.GONE);
                break;
            case R.id.choose_menu_close:
                // Closing only hides the menu. choose_position and the saved id and name stay
                // until the next tap.
                choose_menu.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This marks the row in the adapter and copies the id and name saved at click time into the
     * activity. It needs adapter to be non-null, which holds once a row could be clicked.
     */
    private void chooseProject(int _position)
    {
        adapter.setChooseItem(_position);
        final AttendManagerActivity activity = (AttendManagerActivity)getActivity();
        activity.projectId = project_id;
        activity.projectName = project_Name;
    }

    //初始化listView的数据
    private void initData() {
        // params is reused and overwritten. If managerType is neither 0 nor 1, the type from the
        // previous call stays.
        final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // managerType, proID and managerKey are read from the activity at call time, so a reload
        // after change_choose uses the activity's current values.
        final AttendManagerActivity activity = (AttendManagerActivity)getActivity();
        params.put("act", "attendance_project");
        params.put("op","list");
        if(activity.managerType==0)
            params.put("type","subcontract");
        else if(activity.managerType==1)
            params.put("type","contract");
        params.put("project_depart_id",activity.proID);
        params.put("key",activity.managerKey);
        // The post runs off the main thread and its result returns through handler as message 999.
        // If parsing throws, no message is posted and the list keeps its previous rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reString = HttpUtils.submitPostData(strUrlPath, params, "utf-8");
                try {
                    // A response of null or empty still posts 999, so the list shows empty.
                    if(Utils.isNotEmpty(reString))
                    {
                        JSONObject jsonObject = new JSONObject(reString);
                        // data is read as text and parsed again as an array. A missing key gives
                        // an empty string, which JSONArray rejects, so control jumps to the catch.
                        String data = jsonObject.optString("data");
                        JSONArray json_list = new JSONArray(data);
                        for (int i = 0; i < json_list.length(); i++) {
                            String itemText = json_list.get(i).toString();
                            JSONObject project = new JSONObject(itemText);
                            Map<String, String> map = new HashMap<>();
                            map.put("project_name", project.optString("project_name"));
                            map.put("project_id",project.optString("project_id"));
                            // long_attend defaults to "0" when absent. Each row keeps only name,
                            // id and this flag, under the keys the click handler reads.
                            map.put("long_attend",project.optString("long_attend","0"));//获取是否远程打卡状态
                            rows.add(map);
                        }
                    }
                    // rows is a new list on each call, and the handler copies it into data_list,
                    // so the worker never touches the adapter's list.
                    handler.obtainMessage(999, rows).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Lets other code ask for a reload. Posting through handler runs initData on the handler's
     * thread, not on the caller's.
     */
    public void change_choose()
    {
        handler.sendEmptyMessage(CHANGECHOOSE);
    }

    /**
     * 设置或则关闭长考勤
     */
    private void setLongPunch(final String _project_id,boolean _isOpen)
    {
        final AttendManagerActivity activity = (AttendManagerActivity)getActivity();
        // Uses its own map so the shared params used by initData stays unchanged. type is left out
        // when managerType is neither 0 nor 1.
        final Map<String, String> params2 = new HashMap<String, String>();

        params2.put("act", "attendance_upload");
        params2.put("op", "set_long_attend");
        if (activity.managerType == 0)
            params2.put("type", "subcontract");
        else if (activity.managerType == 1)
            params2.put("type", "contract");
        params2.put("key", activity.managerKey);
        params2.put("project_id", _project_id);
        // long_attend 1 switches remote clock-in on and 0 switches it off, matching the flag
        // initData reads back.
        if (_isOpen) params2.put("long_attend", "1");
        else params2.put("long_attend", "0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reString = HttpUtils.submitPostData(strUrlPath, params2, "utf-8");

                try {
                    JSONObject jsonObject = new JSONObject(reString);
                    String data = jsonObject.getString("data");
                    // The list is reloaded before the reply is checked, so the row label refreshes
                    // whether or not the server reports success. initData starts a further worker
                    // thread of its own.
                    initData();
                    // Success is judged by the data text containing 成功 (success), and any other
                    // text shows the failure toast. A reply that is not JSON with a data field
                    // skips both the reload and the toast.
                    if (data.contains("成功")) {
                        AppLication.toasthelp.ShowToast(context, "设置成功!", "");
                    } else {
                        AppLication.toasthelp.ShowToast(context, "设置失败!", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
