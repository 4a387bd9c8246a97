/*
 * Shows a paged, searchable list of attendance punch records for the manager's current project,
 * and opens a map screen with a chosen record's punch position or that day's track. The filters
 * live in startTimeSTR and realNameSTR. Each search, swipe refresh or project change calls
 * loadData with a reload flag, and scrolling near the end calls it without one to fetch the next
 * page. loadData builds the POST parameters and runs the request on a new thread, then posts the
 * parsed rows to the handler, which replaces or extends list_data on the UI thread. The loading
 * flag lets only one request run at a time, and nowPage and totalCount decide whether more pages
 * exist and what the footer shows.
 */
package com.evvinex.zhjs.manager_fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendManagerActivity;
import com.evvinex.zhjs.adapter.InterFace;
import com.evvinex.zhjs.adapter.PunchInfoData;
import com.evvinex.zhjs.adapter.PunchMsgAdapter;
import com.evvinex.zhjs.help.DateChooseView;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.manager_fragment.map.ManagerMapActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerLocationFragment extends Fragment {
    private AttendManagerActivity attendManager;
    private Button search_all_btn,search_date_btn,back_top_btn,choose_check_cancel;
    private TextView project_name_tv,search_item_tv,loading_tv;
    private EditText search_item_edit;
    private ListView  punch_msg_list;
    private ArrayList<PunchInfoData> list_data = new ArrayList<>();
    private PunchMsgAdapter punchAdapter;
    private RelativeLayout choose_check_menu;
    private Button choose_check_path,choose_check_position;//动作，查看轨迹,查看位置
    /**
     * Message codes for handler: UPDATA_PAGE carries parsed rows, CLOSESWIP ends the refresh
     * spinner, LOADFINISH marks the footer as finished, and CHANGECHOOSE resets the filters and
     * reloads.
     */
    private final int UPDATA_PAGE=1,CLOSESWIP=2,LOADFINISH=3,CHANGECHOOSE=4;//handler消息类型
    private ProgressBar loading_progress;
    /**
     * Page last requested or reported by the server, and its total page count; while totalCount is
     * greater than nowPage, scrolling may fetch another page.
     */
    private int nowPage=1,totalCount=1;
    private String strUrlPath= HttpUtils.apiUrl;//请求地址
    private Map<String, String> params = new HashMap<>();
    /**
     * loading is set before a request starts and cleared once its reply arrives, so a second
     * loadData call in between returns at once; isreload records whether the last call started
     * from page 1.
     */
    private boolean loading=false,isreload=true;
    private SwipeRefreshLayout SwipeRefresh_location;
    /**
     * An empty string means no filter: loadData then sends no time range and no name or ID card
     * field.
     */
    private String startTimeSTR ="",realNameSTR="";//查询关键字
    /**
     * Index into list_data set by the adapter's click callback and read by the position and track
     * buttons; it is only meaningful while list_data holds that row.
     */
    private volatile int chooseItem=0;//选中的是哪个item

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relaxes the main thread's StrictMode policy by permitting all operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        attendManager = (AttendManagerActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_manager_location, container, false);

        // The footer is inflated without a parent, hence the InflateParams suppression; its
        // progress bar and text show whether more pages are loading.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_item,null);
        loading_progress = footerView.findViewById(R.id.loading_progress);
        loading_tv = footerView.findViewById(R.id.loading_tv);
        punch_msg_list = view.findViewById(R.id.punch_msg_list);
        search_all_btn =view.findViewById(R.id.search_all_btn);
        project_name_tv =view.findViewById(R.id.project_name_tv);
        back_top_btn =view.findViewById(R.id.back_top_btn);
        search_item_edit =view.findViewById(R.id.search_item_edit);
        search_date_btn =view.findViewById(R.id.search_date_btn);
        search_item_tv =view.findViewById(R.id.search_item_tv);

        choose_check_menu =view.findViewById(R.id.choose_check_menu);
        choose_check_position =view.findViewById(R.id.choose_check_position);//查看位置按钮
        choose_check_path=view.findViewById(R.id.choose_check_path);//查看轨迹按钮
        choose_check_cancel=view.findViewById(R.id.choose_check_cancel);
        // The action menu stays hidden until a row is clicked in the adapter callback.
        choose_check_menu.setVisibility(View.GONE);

        SwipeRefresh_location = view.findViewById(R.id.SwipeRefresh_location);//下拉刷新
        SwipeRefresh_location.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        SwipeRefresh_location.setProgressBackgroundColor(R.color.swipe_background_color);

        project_name_tv.setText(attendManager.projectName);
        // The footer is added here, before the adapter is set when the first reply arrives; it
        // counts as one extra item in the scroll listener's totalItemCount.
        punch_msg_list.addFooterView(footerView);
        back_top_btn.setVisibility(View.GONE);
        // First load uses empty filters, so it fetches page 1 of all records for the project.
        loadData(true,startTimeSTR,realNameSTR);
        choose_check_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A position counts as missing when it is empty or the literal text "null";
                // otherwise it is split on a space into latitude then longitude, so "30.5 114.3"
                // gives lat 30.5 and lng 114.3.
                if(!list_data.get(chooseItem).getPunchPosition().isEmpty()&&!list_data.get(chooseItem).getPunchPosition().equals("null")){
                    String[] latlng =list_data.get(chooseItem).getPunchPosition().split(" ");
                    showUser(list_data.get(chooseItem).getUserID() , list_data.get(chooseItem).getName(),"",true,Double.valueOf(latlng[0]),Double.valueOf(latlng[1]));
                }else{
                    AppLication.toasthelp.ShowToast(getActivity(),"没有查询到打卡位置","");
                }
            }
        });
        choose_check_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //查看轨迹
                showUser(list_data.get(chooseItem).getUserID() , list_data.get(chooseItem).getName(),getTime(list_data.get(chooseItem).getDate().substring(0,4)+"年"+list_data.get(chooseItem).getDate().substring(5,7)+"月"+list_data.get(chooseItem).getDate().substring(8,10)+"日"+"00时00分01秒"),false,null,null);
            }
        });
        choose_check_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose_check_menu.setVisibility(View.GONE);
            }
        });
        search_all_btn.setOnClickListener(new View.OnClickListener() {//按钮刷新
            @Override
            public void onClick(View v) {
                // Clears both filters and the search labels, then reloads page 1 with no
                // constraints.
                search_date_btn.setText("查询时间");
                search_item_edit.setText("");
                search_item_edit.setHint("按身份证号/姓名搜索");
                project_name_tv.setText(attendManager.projectName);
                startTimeSTR ="";
                realNameSTR="";
                search_item_tv.setText("全部");
                loadData(true,startTimeSTR,realNameSTR);
            }
        });
        search_date_btn.setOnClickListener(new View.OnClickListener() {//按日期查询
            @Override
            public void onClick(View v) {
                DateChooseView.ShowDateChooseWindow(attendManager, punch_msg_list, 1, "选择查询时间", 2, -1, -1, -1, new InterFace.DateChooseInterface() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void DateChoose(String UserChoose, String Year, String Month, String Day) {
                        // The chosen day starts one second after midnight; loadData adds a day
                        // minus two seconds to reach the end of that day.
                        startTimeSTR=Year+"年"+Month+"月"+Day+"日00时00分01秒";
                        search_item_tv.setText(Year+"年"+Month+"月"+Day+"日"+search_item_edit.getText().toString().trim());
                        Log.e("","开始时间"+startTimeSTR);
                        // With a four-digit year and two-digit month and day, the first 11
                        // characters are exactly the date part (4 + 年 + 2 + 月 + 2 + 日).
                        search_date_btn.setText(startTimeSTR.substring(0,11));
                        loadData(true,startTimeSTR,realNameSTR);
                    }
                });
            }
        });

        back_top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                punch_msg_list.setSelection(0);
            }
        });

        // Swipe refresh reloads page 1 but keeps the current date and name filters.
        SwipeRefresh_location.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true,startTimeSTR,realNameSTR);
            }
        });

        search_item_edit.setOnKeyListener(new View.OnKeyListener() {//搜索关键字
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter triggers a search, so one key press does not search
                // twice.
                boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
                if (isEnter) {
                    if (event.getAction() == KeyEvent.ACTION_UP) //松开事件
                    {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        realNameSTR =search_item_edit.getText().toString().trim();
                        // An empty keyword clears realNameSTR but starts no request, so the list
                        // keeps its old results until another reload.
                        if(realNameSTR.length()>0){
                            // A stored start time longer than 11 characters means a date filter is
                            // set, so the label shows its date part ahead of the keyword.
                            if(startTimeSTR.length()>11){
                                search_item_tv.setText(startTimeSTR.substring(0,11)+"   "+realNameSTR);
                            }else{
                                search_item_tv.setText(realNameSTR);
                            }
                            loadData(true,startTimeSTR,realNameSTR);
                        }
                    }
                }
                // Returning false leaves the key event to the EditText's own handling.
                return false;
            }
        });

        punch_msg_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem==0){
                    back_top_btn.setVisibility(View.GONE);
                }else{
                    back_top_btn.setVisibility(View.VISIBLE);
                }
                // Fewer than five items below the visible window, footer included, starts the next
                // page; the loading flag keeps repeated scroll callbacks from sending duplicate
                // requests.
                if(totalItemCount-(firstVisibleItem+visibleItemCount)<5){
                    if(totalCount>nowPage){//加载下一页数据
                        loadData(false,startTimeSTR,realNameSTR);
                    }
                }
                // Once the last page is reached, every scroll callback re-posts LOADFINISH to keep
                // the footer in its finished state.
                if(totalCount==nowPage){//没有更多数据
                    handler.sendEmptyMessage(LOADFINISH);
                }
            }
        });
        return  view;
    }

    private void loadData(boolean is_reload,String startTime,String realName){
        if(loading){
            Log.e("","正在请求中...");
            return;
        }
        loading=true;
        isreload=is_reload;
        params = new HashMap<>();
        try {
            params.put("act", "attendance_log");
            params.put("op", "list");
            // managerType 0 sends subcontract and 1 sends contract; any other value sends no type
            // field.
            if(attendManager.managerType==0){
                params.put("type", "subcontract");
            }else if(attendManager.managerType==1){
                params.put("type", "contract");
            }
            params.put("key", attendManager.managerKey);
            params.put("project_id", attendManager.projectId);
            if(realName.length()>0){
                //含数字或x按身份证号查询，否则按姓名查询
                if(realName.contains("0")||realName.contains("1")||realName.contains("2")||realName.contains("3")||realName.contains("4")||realName.contains("5")||realName.contains("6")||realName.contains("7")||realName.contains("8")||realName.contains("9")||realName.contains("x")||realName.contains("X")){
                    params.put("id_card", realName);
                }else{
                    params.put("real_name",realName);
                }
            }
            if(startTime.length()>0){
                params.put("start_time", getTime(startTime));
                // The range covers one day: start is 00:00:01 in epoch seconds, and adding 86400 -
                // 2 gives 86399 seconds after midnight, i.e. 23:59:59 of the same day.
                long endtimelong=Long.valueOf(getTime(startTime))+60*60*24-2;
                params.put("end_time", String.valueOf(endtimelong));
                Log.e("","start_time"+startTime+"end_time"+endtimelong);
            }
            // A reload restarts at page 1; otherwise the page counter is advanced before the
            // request, so the parameter names the next page.
            if(isreload){
                nowPage=1;
                params.put("curpage", "" + nowPage);
            }else{
                nowPage++;
                params.put("curpage", "" + nowPage);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("","开始考勤信息数据请求: 请求="+nowPage);
                        String reply=HttpUtils.submitPostData(strUrlPath, params, "utf-8");
                        Log.e("","考勤信息请求返回了");
                        // The spinner is closed and the loading flag cleared as soon as a reply
                        // arrives, before parsing, so a reply that fails to parse still releases
                        // both.
                        handler.sendEmptyMessage(CLOSESWIP);
                        loading=false;
                        JSONObject json=new JSONObject(reply);
                        // The server's curpage and totalpage overwrite the local counters; a reply
                        // without a data object throws here and is only logged, leaving the list
                        // unchanged.
                        nowPage=Integer.valueOf(json.optJSONObject("data").optString("curpage"));
                        totalCount=Integer.valueOf(json.optJSONObject("data").optString("totalpage"));
                        JSONArray jsarr=json.optJSONObject("data").optJSONArray("info");
                        ArrayList<PunchInfoData> rows =new ArrayList<>();
                        for(int j=0;j<jsarr.length();j++){
                            rows.add(new PunchInfoData(jsarr.getJSONObject(j).optString("real_name"),jsarr.getJSONObject(j).optString("LogTime"),jsarr.getJSONObject(j).optString("DeviceID"),jsarr.getJSONObject(j).optString("work_on_off"),jsarr.getJSONObject(j).optString("group_name"),jsarr.getJSONObject(j).optString("position"),jsarr.getJSONObject(j).optString("user_id")));
                        }
                        // The rows travel in the message with the request's own reload flag in
                        // arg1, so the UI thread applies them as that request intended.
                        handler.obtainMessage(UPDATA_PAGE, is_reload ? 1 : 0, 0, rows).sendToTarget();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts CHANGECHOOSE so the filter reset and reload run on the UI thread, whatever thread
     * calls this.
     */
    public void change_choose(){
        handler.sendEmptyMessage(CHANGECHOOSE);
    }
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {//此方法在ui线程运行
            switch (msg.what) {
                case UPDATA_PAGE:
                    try{
                        // The request's own reload flag: a scroll may start the next page's
                        // request, and change isreload, before this message is handled.
                        // On reload the request's rows become the list, and a new adapter is built
                        // for it; when appending, the existing adapter is handed the same list again.
                        if(msg.arg1==1){
                            list_data =(ArrayList<PunchInfoData>) msg.obj;
                            punchAdapter=new PunchMsgAdapter(attendManager, list_data, new InterFace.punchClickItem(){
                                @Override
                                public void click(int item) {
                                    chooseItem=item;
                                    choose_check_menu.setVisibility(View.VISIBLE);
                                    if(!list_data.get(chooseItem).getPunchPosition().isEmpty()&&!list_data.get(chooseItem).getPunchPosition().equals("null")){
                                        choose_check_position.setVisibility(View.VISIBLE);
                                    }else{
                                        choose_check_position.setVisibility(View.GONE);
                                    }
                                }
                            });
                            punch_msg_list.setAdapter(punchAdapter);
                        }else{
                            list_data.addAll((ArrayList<PunchInfoData>) msg.obj);
                            // setData receives the same list_data object that was just extended
                            // with the page's rows.
                            punchAdapter.setData(list_data);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case CLOSESWIP:
                    SwipeRefresh_location.setRefreshing(false);
                    // When no further page exists the footer switches to its finished text;
                    // otherwise it shows the loading spinner and text.
                    if(totalCount<=nowPage){
                        handler.sendEmptyMessage(LOADFINISH);
                    }else{
                        loading_progress.setVisibility(View.VISIBLE);
                        loading_tv.setText("正在加载中...");
                    }
                    break;
                case LOADFINISH:
                    loading_progress.setVisibility(View.GONE);
                    loading_tv.setText("没有更多考勤信息...");
                    break;
                // Resets both filters and the search widgets, shows the activity's current project
                // name, and reloads page 1.
                case  CHANGECHOOSE:
                    project_name_tv.setText(attendManager.projectName);
                    startTimeSTR ="";
                    realNameSTR="";
                    search_item_tv.setText("全部");
                    search_item_edit.setText("");
                    search_item_edit.setHint("按身份证号/姓名搜索");
                    search_date_btn.setText("查询日期");
                    loadData(true,startTimeSTR,realNameSTR);
                    break;
            }
        }
    };

    /**
     * Takes a timestamp in seconds and multiplies by 1000 for Date; a zero timestamp gives an
     * empty string rather than the epoch.
     */
    public static String formatDate(String dateFormat, long timeStamp) {
        if (timeStamp == 0) {
            return "";
        }
        timeStamp = timeStamp * 1000;
        return new SimpleDateFormat(dateFormat).format(new Date(timeStamp));
    }
    /**
     * Parses the Chinese-labelled date pattern into epoch milliseconds and keeps the first 10
     * digits, which for a 13-digit millisecond value is whole seconds; a string that does not
     * match the pattern is logged and null is returned.
     */
    public static String getTime(String user_time) {
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        Date d;
        try {
            d = sdf.parse(user_time);
            long l = d.getTime();
            String str = String.valueOf(l);
            re_time = str.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re_time;
    }
    /**
     * Inverse of getTime: a seconds string is turned back into the Chinese-labelled pattern; a
     * non-numeric string makes Long.valueOf throw.
     */
    public static String getStrTime(String cc_time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        long strTimeLong = Long.valueOf(cc_time);
        return sdf.format(new Date(strTimeLong * 1000));
    }

    /**
     * lat and lng are only used when showLocation is true; for a track they are null and the
     * start time carries the day instead.
     */
    private void showUser(String userId,String userName,String startTime,boolean showLocation,Double lat,Double lng){//显示人员轨迹或位置
        // Both the position and track views open the same map activity with is_trajectory set;
        // SHOW_LOCATION tells it which one to show, and the project, key and contract type
        // identify the request it makes.
        Intent intent=new Intent();
        intent.setClass(attendManager,ManagerMapActivity.class);
        intent.putExtra("is_trajectory",true);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("type", attendManager.managerType==0?"subcontract":"contract");
        intent.putExtra("projectId", attendManager.projectId);
        intent.putExtra("key", attendManager.managerKey);
        intent.putExtra("StartTime", startTime);
        intent.putExtra("SHOW_LOCATION", showLocation);
        intent.putExtra("lat",lat);
        intent.putExtra("lng",lng);
        startActivity(intent);
    }
}
