/*
 * Shows the worker's face photo, a face-change button, and a list of attendance projects inside
 * AttendMain. Face data and the project list are each fetched by an HTTP POST on a new background
 * thread, carrying the "key" cookie. The project rows reach the main thread as message 999 on the
 * fragment's handler, which loads them into list_data and the adapter. Choosing a row passes its
 * project id and remote clock-in flag to AttendMain. A face change is allowed only when 24 hours
 * have passed since a time kept in SharedPreferences, and pull-to-refresh reloads both the face
 * and the list.
 */
package com.evvinex.zhjs.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.activity.uploadidcard.UploadIdCardActivity;
import com.evvinex.zhjs.adapter.AddView;
import com.evvinex.zhjs.adapter.InterFace;
import com.evvinex.zhjs.adapter.ProjectListAdapter;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * Name of the preferences file and key that hold the last face-change time in milliseconds;
     * this fragment only reads the key.
     */
    public static final String SHARED_NAME_FACE_CHANGE_TIME="face_change_time";
    public static final String SHARED_KEY_FACE_CHANGE_TIME="face_last_change_time";

    private AttendMain attendMain;
    private View view=null;
    private Context context;
    private SwipeRefreshLayout SwipeRefresh_punch_set;
    private ImageView faceView;
    private Button faceChangeBtn;
    private TextView hintListData;
    private ListView listView;
    /**
     * The same list instance is handed to the adapter, and it is changed only in handleMessage on
     * the main thread, right before the adapter is notified.
     */
    private List<Map<String,String>>list_data=new ArrayList<>();
    /**
     * Id of the last project the user tapped; the empty string means none yet.
     */
    private String project_id="";
    /**
     * Position of the tapped project, -1 until the first tap.
     */
    int choose_position=-1;
    private RequestOptions requestOptions=null;
    private SharedPreferences sharedPreferences=null;
    private SimpleDateFormat simpleDateFormat = null;
    private ProjectListAdapter projectAdapter=null;   //适配器
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        view=layoutInflater.inflate(R.layout.fragment_settings,viewGroup,false);
        // 自定义刷新进度条
        SwipeRefresh_punch_set = view.findViewById(R.id.SwipeRefresh_punch_set);
        SwipeRefresh_punch_set.setColorScheme(android.R.color.holo_blue_bright,android.R.color.holo_red_light,android.R.color.holo_green_light,android.R.color.holo_orange_light);
        SwipeRefresh_punch_set.setProgressBackgroundColor(R.color.swipe_background_color);
        // 监听下拉刷新
        SwipeRefresh_punch_set.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });


        // The cast means this fragment must be hosted by AttendMain, or a ClassCastException is
        // thrown here.
        attendMain=(AttendMain)getActivity();
        context=getActivity();
        setDataView();
        return view;
    }

    private void setDataView(){
        faceView=view.findViewById(R.id.yun_my_face_img);
        faceChangeBtn=view.findViewById(R.id.yun_my_change_face_btn);
        faceChangeBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
                // The preferences and the formatter are created on the first tap and reused
                // afterwards.
                if (sharedPreferences == null) sharedPreferences=getActivity().getSharedPreferences(SHARED_NAME_FACE_CHANGE_TIME, Context.MODE_PRIVATE);
                if (simpleDateFormat == null) simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");

                //读取上次记录的修改人脸时间
                long before = sharedPreferences.getLong(SHARED_KEY_FACE_CHANGE_TIME,0);
                // With no saved time, before is 0 (the epoch), so the 24-hour limit has long
                // passed and the first change is always allowed; a change saved at 10:00 on one
                // day allows the next from 10:00 the following day.
                Date beforeDate = new Date(before);
                Calendar cal = Calendar.getInstance();
                cal.setTime(beforeDate);
                cal.add(Calendar.HOUR_OF_DAY, 24);
                //上次修改人脸时间+24小时
                Date afterDate = cal.getTime();
                Utils.logDebug(getClass().getName(),"时间差 = before:"+simpleDateFormat.format(beforeDate)+" / after:"+simpleDateFormat.format(afterDate));

                //修改人脸时间 小于 当前时间时，可修改
                if (afterDate.getTime()<=(new Date().getTime())) {
                    // The request goes out through the activity, so code 233 and the "from" value
                    // 3 come back to the activity's onActivityResult, not to this fragment.
                    try {
                        Intent mIntent = new Intent(context, UploadIdCardActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 3);
                        mIntent.putExtras(bundle);
                        getActivity().startActivityForResult(mIntent, 233);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The toast shows the earliest time a change is allowed, in month-day
                    // hour:minute form.
                    Toast.makeText(getActivity(), "修改限制,请 " + simpleDateFormat.format(afterDate) + " 后更换！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        hintListData = view.findViewById(R.id.yun_my_pro_hint);
        listView = view.findViewById(R.id.manager_punch_list);
        // The list is fetched asynchronously, so the divider and background settings below are
        // applied before any rows arrive.
        initData();
        listView.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
        listView.setDividerHeight(10);
        listView.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    //获取项目列表
    private void initData(){
        //初始化用户数据
        initUserFaceData();
        // The request asks the server for the worker's attendance project list, with the stored
        // "key" cookie identifying the user.
        final Map<String,String> params=new HashMap<>();
        params.put("act","attendance_project");
        params.put("op","list");
        params.put("type","worker");
        params.put("key",HttpUtils.getCookie(context,"key"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the main thread; the reply's "data" field must hold a JSON array
                // string, or the catch below takes over.
                String result= HttpUtils.submitPostData(HttpUtils.apiUrl,params,"utf-8");
                try {
                    JSONObject json=new JSONObject(result);
                    String data= json.getString("data");
                    JSONArray projects=new JSONArray(data);
                    List<Map<String,String>> rows=new ArrayList<>();
                    for (int i=0;i<projects.length();i++){
                        // optString gives "" for missing fields and "long_attend" defaults to "0",
                        // so the adapter's equals("1") check never sees null for rows built here.
                        JSONObject project=new JSONObject(projects.get(i).toString());
                        Map<String,String> item=new HashMap<>();
                        item.put("project_name",project.optString("project_name"));
                        item.put("project_id",project.optString("project_id"));
                        item.put("has_auth",project.optString("has_auth"));
                        item.put("long_attend",project.optString("long_attend","0"));
                        rows.add(item);
                    }
                    // The rows travel as msg.obj; list_data is not touched on this thread, so the
                    // adapter only ever sees changes made on the main thread.
                    handler.obtainMessage(999, rows).sendToTarget();
                } catch (Exception e) {
                    // Any failure, a missing "data" field included, shows the toast, keeps the list
                    // as it was and stops the refresh spinner.
                    AppLication.toasthelp.ShowToast(context,"访问错误，请联系管理员!","");
                    handler.post(() -> SwipeRefresh_punch_set.setRefreshing(false));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 999 is the only message handled; it carries the reloaded rows for list_data.
            if (msg.what==999) {
                try {
                    // The list is cleared and refilled in place rather than replaced, so the
                    // adapter's reference to it stays valid.
                    list_data.clear();
                    list_data.addAll((List<Map<String,String>>) msg.obj);
                    // The adapter is made once on the first load and only notified on later
                    // reloads; its chosen index survives a reload, so the same position stays
                    // highlighted.
                    if (projectAdapter == null) {
                        projectAdapter = new ProjectListAdapter(context, list_data, new InterFace.clickItem() {
                            @Override
                            public void click(int position, AddView addView) {
                                // Guards against a tap whose position is past the current list.
                                if (list_data.size() <= position) return;
                                project_id = list_data.get(position).get("project_id");
                                // "long_attend" is always set by initData, so equals cannot be
                                // called on null here.
                                final boolean canLongPunch = list_data.get(position).get("long_attend").equals("1");
                                attendMain.setCanLongPunch(canLongPunch);
                                //保存所选项目
                                attendMain.setProject_id(project_id);
                                choose_position = position;
                                projectAdapter.setChooseItem(position);
                            }
                        });
                        listView.setAdapter(projectAdapter);
                    } else {
                        projectAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The hint text is shown only when the list is empty, whether from an empty reply
                // or because nothing has loaded.
                if (list_data.size() > 0) {
                    hintListData.setVisibility(View.GONE);
                } else {
                    hintListData.setVisibility(View.VISIBLE);
                }
                // The spinner is stopped after each handled message, even if loading the rows
                // threw.
                SwipeRefresh_punch_set.setRefreshing(false);
            }
        }
    };

    /**
     * 用户信息，包含人脸
     */
    public void initUserFaceData(){
        // The shared values are cleared before the request, so they stay null until a reply sets
        // them, or for good if the reply has no user data.
        RangeFragment.user_id=null;
        RangeFragment.user_faceUrl=null;
        //人脸图片圆角
        if (requestOptions == null) {
            // Rounded corners of 16 pixels; skipping Glide's memory cache makes a changed face
            // load again instead of showing the cached bitmap.
            RoundedCorners roundedCorners = new RoundedCorners(16);
            requestOptions = RequestOptions.bitmapTransform(roundedCorners).skipMemoryCache(true);
        }
        //获取用户人脸
        final Map<String, String> params = new HashMap<>();
        params.put("act", "attendance_login");
        params.put("op", "get_info_from_key");
        params.put("type", "worker");
        params.put("key", HttpUtils.getCookie(context,"key"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.submitPostData(HttpUtils.apiUrl, params, "utf-8");
                try {
                    JSONObject jobj = new JSONObject(result);
                    String data = jobj.getString("data");
                    // An empty "data" ends the thread with user_id and the face URL still null and
                    // the image left as it was.
                    if (Utils.isEmpty(data))return;
                    JSONObject jobj_user = new JSONObject(data);
                    RangeFragment.user_id=jobj_user.getString("id");
                    // A one-element array lets the inner Runnable rewrite the name, which a
                    // captured local variable could not.
                    final String[] faceName={jobj_user.getString("face_file")};
                    final Activity activity=getActivity();
                    // If the fragment has been detached, user_id is already set but the image is
                    // not updated.
                    if (activity==null)return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!Utils.isEmpty(faceName[0])) {
                                // A name without "http" is treated as a relative file name and
                                // gets the fixed host prefix.
                                if (!faceName[0].contains("http"))
                                    faceName[0]="http://img.company.example/"+faceName[0];
                                RangeFragment.user_faceUrl=faceName[0];
                                Glide
                                        .with(activity)
                                        .applyDefaultRequestOptions(requestOptions)
                                        .load(RangeFragment.user_faceUrl)
                                        .into(faceView);
                            } else {
                                // With no face file, the default head image is shown.
                                faceView.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.head));
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
