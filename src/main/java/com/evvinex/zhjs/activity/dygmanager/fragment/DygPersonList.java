/*
 * Shows a paged list of people in a pull-to-refresh list, fetching each page over HTTP with the
 * stored token. findviewID builds the adapter and a footer view, then initData requests page
 * currentPage + 1. The response callback parses the rows and posts CLOSE_SWIP and then UPDATE_PAGE
 * to the handler, which replaces or extends listData and passes it to the adapter. A pull resets
 * the list to page one, and scrolling onto the footer fetches the next page while countPage
 * exceeds currentPage. Tapping a person opens a dialog that either dials their phone or opens the
 * trajectory screen for that person.
 */
package com.evvinex.zhjs.activity.dygmanager.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.ActivityDygCheckTrajectory;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.help.DialogChooseItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 人员列表
 */
@SuppressLint("ValidFragment")
public class DygPersonList extends Fragment {
    /**
     * Holds the last page number the server reported, and stays 0 before any reply, so the first
     * request asks for page 1.
     */
    private int currentPage = 0;     // 当前页
    /**
     * Starts at 2 so the check countPage > currentPage passes before the server reports the real
     * page count.
     */
    private int countPage = 2;      // 总页数
    /**
     * initData sets this flag and only the UPDATE_PAGE case clears it. The callback posts
     * UPDATE_PAGE even after a failed reply, so a failure does not leave the flag stuck.
     */
    private boolean loading = false; // 是否正在加载
    private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
    private ListView dyg_person_list;
    private SwipeRefreshLayout dyg_SwipeRefresh_person;
    private View view;
    private Context context;
    private String userToken = "";
    private TextView load_more_tv;
    private View load_more_view;
    private DygManagePersonAdapter adapter;

    private static final int TIME_OUT = 10 * 1000;   //超时时间
    private static final String CHARSET = "utf-8"; //设置编码
    private final int UPDATE_PAGE = 1; //加载完人员信息
    private final int CLOSE_SWIP = 2;//关闭
    private final int SHOW_TOAST = 159;
    private final int UPDATE_CHOOSE = 3;
    private final int UPDATE_CHANGE = 4;
    private final int CHANGE_STATE = 27;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PAGE:  //加载页面信息
                    try {
                        loading = false;
                        // arg1 is 1 when the reply was page 1, and then the old rows are dropped.
                        // For example, a pull asks for page 1 and the list is replaced, while a
                        // scroll then asks for page 2 and its rows are appended.
                        if (msg.arg1 == 1) {
                            // A new list is built rather than the old one cleared, and setData
                            // below hands the new reference to the adapter.
                            listData = new ArrayList<>();
                        }
                        listData.addAll((ArrayList<HashMap<String, String>>) msg.obj);
                        adapter.setData(listData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // These three codes are accepted and do nothing.
                case UPDATE_CHANGE:
                case CHANGE_STATE:
                case UPDATE_CHOOSE:

                    break;
                case CLOSE_SWIP:  //关闭刷新界面
                    try {
                        dyg_SwipeRefresh_person.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_TOAST: { //显示提示信息
                    try {
                        // The toast text must be stored in the message's Bundle under the key
                        // "data".
                        Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };
    public DygPersonList() {
    }

    /**
     * The token also goes into the arguments, so a copy that the system recreates through the
     * empty constructor can read it back in onAttach.
     */
    public DygPersonList(Context context, String userToken) {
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
        // Expects arguments holding "token", as the two-argument constructor sets them.
        this.userToken = getArguments().getString("token");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dyg_fragment_manage_person, container, false);
        // findviewID also starts the first page load.
        findviewID(view);
        return view;
    }

    @SuppressLint("ResourceAsColor")
    private void findviewID(View view) {
        dyg_person_list = view.findViewById(R.id.dyg_person_list);
        dyg_SwipeRefresh_person = view.findViewById(R.id.dyg_SwipeRefresh_person);
        // 设置下拉刷新的按钮的颜色
        dyg_SwipeRefresh_person.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // 设置下拉刷新按钮的背景颜色
        dyg_SwipeRefresh_person.setProgressBackgroundColor(R.color.swipe_background_color);
        // The adapter starts with the current listData. Each UPDATE_PAGE passes it the newer list,
        // so the adapter and listData share the same rows and indexes.
        adapter = new DygManagePersonAdapter(context, listData, new InterfaceClass.DygAdapterClick() {
            @Override
            public void OnClick(final int position) {
                ArrayList<String> list = new ArrayList<>();
                list.add("拨打电话");
                list.add("查看轨迹");
                DialogChooseItem actionDialog = new DialogChooseItem(context, list, new InterfaceClass.DygAdapterClick() {
                    @Override
                    public void OnClick(int choose) {
                        // choose is an index into the list built above, where 0 dials the phone
                        // and 1 opens the trajectory screen.
                        switch (choose) {
                            case 0:
                                // The dial action opens the dialer with the number already filled
                                // in, without placing the call.
                                Intent phoneIntent = new Intent(
                                        "android.intent.action.DIAL", Uri.parse("tel:"+listData.get(position).get("phone")));
                                startActivity(phoneIntent);
                                break;
                            case 1:
                                Intent intent = new Intent();
                                intent.setClass(context, ActivityDygCheckTrajectory.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("user_id", listData.get(position).get("user_id"));
                                bundle.putString("token", userToken);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                break;
                        }
                    }
                });
                actionDialog.setCanceledOnTouchOutside(true);
                actionDialog.show();
            }
        });
        load_more_view = LayoutInflater.from(context).inflate(
                R.layout.listview_load_more, null);
        load_more_view.setVisibility(View.VISIBLE);
        load_more_tv = load_more_view.findViewById(R.id.load_more_tv);
        load_more_tv.setText("正在为您加载更多...");
        // The footer cannot be selected and counts toward totalItemCount, so an empty list reports
        // a total of 1.
        dyg_person_list.addFooterView(load_more_view, null, false);
        dyg_person_list.setAdapter(adapter);
        initData();                      //初始化数据信息
        listener();                      //各种监听
    }
    private void listener(){
        // 刷新
        dyg_SwipeRefresh_person.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes the request ask for page 1, and the reply's currentPage of
                // 1 makes the handler replace the list. If a load is already running, initData
                // does nothing and the spinner stays until that load's CLOSE_SWIP arrives.
                currentPage = 0;
                initData();
            }
        });
        //list滚动时加载数据
        dyg_person_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A total of 1 means only the footer is present and no people have been loaded.
                if (totalItemCount == 1) {
                    load_more_tv.setText("暂时没有发现更多内容");
                    return;
                }

                // True when the footer is visible. For example, with 20 rows plus the footer the
                // total is 21, and seeing items 12 to 20 gives 12 + 9 = 21. This fires on every
                // scroll event, and the loading flag in initData prevents duplicate requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    load_more_view.setVisibility(View.VISIBLE);
                    // Once the server reports its last page, for example currentPage 3 of
                    // countPage 3, the footer shows that the end has been reached.
                    if (countPage > currentPage) {
                        load_more_tv.setText("正在为您加载更多...");
                        initData();
                    } else {
                        load_more_tv.setText("已经到底了");
                    }

                }
            }
        });
    }
    private void initData(){
        if(countPage > currentPage && !loading){
                loading = true;
                Map<String,String> param = new HashMap<String, String>();
                param.put("token",userToken);
                // Pages are numbered from 1, and this asks for the page after the last one
                // received.
                param.put("page",(currentPage + 1)+"");
                DygHttpdDispose.submitHttpRequest("http://api.example/company/users",param,
                        CHARSET,new InterfaceClass.DygHttpResult() {
                    @Override
                    public void result(String data) {
                        // On a non-200 status or a parse error these stay empty and 0, so the
                        // handler still clears loading and adds no rows.
                        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                        int firstPage = 0;
                        try{
                            JSONObject result = new JSONObject(data);
                            if (result.optString("status").equals("200")) {
                                // If a count is missing, Integer.valueOf throws and the catch
                                // below skips all the rows of this reply.
                                countPage = Integer.valueOf(result.optString("countPage"));
                                currentPage = Integer.valueOf(result.optString("currentPage"));
                                if (currentPage == 1) {
                                    firstPage = 1;
                                }
                                // Each entry copies five fields, and optString gives "" for a
                                // missing key. A missing sex therefore shows the woman icon in the
                                // adapter.
                                for (int i = 0; i < result.optJSONArray("data").length(); i++) {
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("real_name", result.optJSONArray("data").optJSONObject(i).optString("real_name"));
                                    hashMap.put("sex", result.optJSONArray("data").optJSONObject(i).optString("sex"));
                                    hashMap.put("user_id", result.optJSONArray("data").optJSONObject(i).optString("user_id"));
                                    hashMap.put("department_name", result.optJSONArray("data").optJSONObject(i).optString("department_name"));
                                    hashMap.put("phone", result.optJSONArray("data").optJSONObject(i).optString("phone"));
                                    rows.add(hashMap);
                                }
                            } else {
                                handler.sendMessage(ToastHelp.GetHandlerMsg("获取数据失败!" + result.optString("msg"), SHOW_TOAST));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Both messages are sent whatever the outcome, always in this order, so
                        // the spinner closes before the rows are applied.
                        handler.sendEmptyMessage(CLOSE_SWIP);
                        handler.obtainMessage(UPDATE_PAGE, firstPage, 0, rows).sendToTarget();
                    }
                });
        }
    }
}
