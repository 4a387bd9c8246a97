/*
 * Shows a project's workers to a manager, filters them by the search box and opens a bottom menu
 * per worker for face clock-in, clock-out, current position or trajectory. onCreateView wires the
 * views and calls initLocation, which starts location updates and creates the adapter over
 * listData. It then calls loadMapRange, which fills rangeList, and reload, which fetches the list
 * through buildData. buildData fills listData and its backup copy on the UI thread, then starts
 * getUserListIdFace and getOnlineMap, which enrich the same User objects and refresh the adapter.
 * An item click stores the chosen worker in the click fields that the menu actions and attend read
 * later.
 */
package com.evvinex.zhjs.manager_fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendManagerActivity;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.adapter.ManagerPersonAdapter;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.manager_fragment.map.ManagerMapActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考勤管理(人员) fragment
 */

@SuppressLint("ValidFragment")
public class ManagerPersonFragment extends Fragment implements View.OnClickListener, AMapLocationListener {
    /**
     * Host activity cast; it supplies managerType, projectId and managerKey for every request, so
     * this fragment must be hosted by AttendManagerActivity or the cast throws ClassCastException.
     */
    private AttendManagerActivity attendManager;
    /**
     * Bottom menu overlay; it is shown on an item click and hidden by every menu button and by a
     * tap on the overlay itself.
     */
    private RelativeLayout menu;

    /**
     * Set together with userClick, clickLat and clickLng in the item click listener, and read by
     * the menu actions and attend.
     */
    private String clickUserId;
    private String personName;
    /**
     * The same list instance is handed to the adapter, so it is only changed in place (clear/add)
     * and never reassigned; listDataBackUp keeps the full last server result so that search can
     * rebuild listData from it.
     */
    private List<User> listData = new ArrayList<>();
    private List<User> listDataBackUp = new ArrayList<>();
    /**
     * Message codes for the handler below; they are compared with msg.what.
     */
    private final int STOP_REFRESH = 1; // 停止刷新
    private final int RELOAD = 2; // 刷新页面
    private final int CLOCK_IN_FAILED = 4;  // 打卡失败
    private final int CLOCK_IN_DONE = 5;  // 打卡成功

    /**
     * Latest successful location fix, replaced on each successful callback.
     */
    LatLng center;

    /**
     * Each element is either a Map with "center" (LatLng) and "radius" (Float) for a circular
     * range, or a List<LatLng> for a polygon range, which is why the element type is Object.
     */
    List<Object> rangeList;
    /**
     * Replaced on each loadMapRange call and read by that call's worker thread.
     */
    Map<String, String> mparams = new HashMap<>();

    /**
     * 0,0 marks "no usable position"; the position menu item refuses to open the map in that case.
     */
    double clickLat = 0, clickLng = 0;
    /**
     * "1" for clock-in (menu_up) and "2" for clock-out (menu_down); attend sends it as
     * work_on_off.
     */
    private String clockType;

    private View view;
    private ListView listView;
    private TextView listHint;
    private SwipeRefreshLayout SwipeRefresh_person;
    private User userClick;
    private ManagerPersonAdapter adapter;
    /**
     * The location failure toast in onLocationChanged is shown only while this is null.
     */
    private Intent settingsIntent = null;

    /* 高德定位 第一步 */
    public AMapLocationClient mLocationClient = null;
    /* 高德定位 第二步，通过 AMapLocationClientOption 对象设置定位参数 */
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Public no-argument constructor, which Android uses when it recreates the fragment.
     */
    public ManagerPersonFragment() {
    }

    /**
     * initLocation must run before reload, because it creates the adapter that buildData's
     * callback and the search watcher notify; calling reload first would reach a null adapter.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_manager_person, container, false);
        attendManager = (AttendManagerActivity) getActivity();
        SwipeRefresh_person = view.findViewById(R.id.SwipeRefresh_person); // 下拉刷新
        menu = view.findViewById(R.id.menu); // 菜单
        listView = view.findViewById(R.id.proson_list); // 人员列表
        listHint = view.findViewById(R.id.proson_list_hint);
        EditText search_text = view.findViewById(R.id.search_text); //搜索框
        // Cleared before the watcher is attached, so this reset does not trigger filtering.
        search_text.setText(""); // 清空搜索框
        // 给菜单的按钮绑定事件
        Button menu_close = view.findViewById(R.id.menu_close);
        menu_close.setOnClickListener(this);
        Button menu_up = view.findViewById(R.id.menu_up);
        menu_up.setOnClickListener(this);
        Button menu_down = view.findViewById(R.id.menu_down);
        menu_down.setOnClickListener(this);
        Button menu_position = view.findViewById(R.id.menu_position);
        menu_position.setOnClickListener(this);
        Button menu_trajectory = view.findViewById(R.id.menu_trajectory);
        menu_trajectory.setOnClickListener(this);

        // The overlay itself listens too, so a tap outside the buttons closes the menu.
        menu.setOnClickListener(this);

        // 下拉刷新
        // 设置刷新时动画的颜色，可以设置4个
        SwipeRefresh_person.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        SwipeRefresh_person.setProgressBackgroundColor(R.color.swipe_background_color); // 设置背景色
        // Both messages go to the main-thread queue in order, so the spinner is stopped right
        // after the fetch thread starts, not when its response arrives.
        SwipeRefresh_person.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(RELOAD);
                handler.sendEmptyMessage(STOP_REFRESH);
            }

        });

        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the shown list from the backup on every edit: empty text restores all
                // rows, otherwise a case-sensitive substring match on the name is used, e.g.
                // backup names "A1", "A12", "B2" with text "A1" leave "A1" and "A12".
                listData.clear();
                if (Utils.isEmpty(s.toString())) {
                    listData.addAll(listDataBackUp);
                } else {
                    for (User user : listDataBackUp) {
                        // 如果匹配了，就显示出来。
                        if (user.getUser_name().contains(s.toString())) {
                            listData.add(user);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Starts location, then the range fetch, then the worker list fetch; the two fetches run
        // on separate threads and may finish in either order.
        initLocation();
        loadMapRange();
        // 进来主动加载页面。
        reload();
        // STOP_REFRESH only stops the refresh spinner; the list itself is fetched by reload() above.
        handler.sendEmptyMessage(STOP_REFRESH);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every branch hides the menu first; the action branches rely on the click fields set by
        // the last item click.
        switch (v.getId()) {
            case R.id.menu_close:
                menu.setVisibility(View.GONE);
                break;
            // 点击菜单外的部分可以关闭菜单。
            case R.id.menu:
                menu.setVisibility(View.GONE);
                break;
            case R.id.menu_up:
                menu.setVisibility(View.GONE);
                // 如果此人还未传头像
                if(Utils.isEmpty(userClick.getFace_url())){
                    Toast.makeText(getActivity(), "该用户无人脸头像，无法进行操作！", Toast.LENGTH_SHORT).show();
                } else {
                    clockType = "1";
                    Intent intent = new Intent(getActivity(), FaceClockInActivity.class);
                    intent.putExtra("clock_person", userClick);
                    // Started through the host activity, so the result for request code 333 is
                    // delivered to the activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(intent, 333);
                }
                break;
            case R.id.menu_down:
                menu.setVisibility(View.GONE);
                // 如果此人还未传头像
                if(Utils.isEmpty(userClick.getFace_url())){
                    Toast.makeText(getActivity(), "该用户无人脸头像，无法进行操作！", Toast.LENGTH_SHORT).show();
                } else {
                    clockType = "2";
                    Intent intent = new Intent(getActivity(), FaceClockInActivity.class);
                    intent.putExtra("clock_person", userClick);
                    getActivity().startActivityForResult(intent, 333);
                }
                break;
            case R.id.menu_position:
                menu.setVisibility(View.GONE);

                // Both coordinates are 0 when getOnlineMap stored none for this worker or they
                // failed to parse on click.
                if (clickLng == 0 && clickLat == 0) {
                    Toast.makeText(attendManager.getApplicationContext(), "该用户未在线！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens the map on a single point; is_trajectory false selects that mode for the
                // map screen.
                Intent intent = new Intent(attendManager, ManagerMapActivity.class);
                intent.putExtra("userName", personName);
                intent.putExtra("latLng", new LatLng(clickLat, clickLng));
                intent.putExtra("is_trajectory", false);
                startActivity(intent);
                break;
            case R.id.menu_trajectory:
                menu.setVisibility(View.GONE);

                // Trajectory mode sends the worker id and the request credentials instead of a
                // point.
                Intent intent2 = new Intent(attendManager, ManagerMapActivity.class);
                intent2.putExtra("is_trajectory", true);
                intent2.putExtra("userId", clickUserId);
                intent2.putExtra("userName", personName);
                // Any managerType other than 0 is sent as "contract" here, while buildData adds a
                // type only for 0 or 1.
                intent2.putExtra("type", attendManager.managerType == 0 ? "subcontract" : "contract");
                intent2.putExtra("projectId", attendManager.projectId);
                intent2.putExtra("key", attendManager.managerKey);
                startActivity(intent2);
                break;
            default:
                break;
        }

    }


    // 这里开始写拉取数据的逻辑
    private void buildData() {
        // 开启新线程，拉取数据
        new Thread(() -> {
            // Runs on a background thread for the network call; parsing and every listData/adapter
            // change happen inside runOnUiThread on the main thread, and the response is dropped
            // if the fragment is no longer attached (getActivity() null).
            Map<String, String> params = new HashMap<>();
            params.put("act", "attendance_worker");
            params.put("op", "list");
            // A managerType other than 0 or 1 sends the request with no type parameter.
            if (attendManager.managerType == 0) {
                params.put("type", "subcontract");
            } else if (attendManager.managerType == 1) {
                params.put("type", "contract");
            }
            params.put("project_id", attendManager.projectId);
            params.put("key", attendManager.managerKey);

            String responseText = HttpUtils.submitPostData(HttpUtils.apiUrl, params, "utf-8");
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        JSONObject jsResult = new JSONObject(responseText);
                        // A missing or non-array "data" throws here, is caught below, and leaves
                        // both lists as they were.
                        JSONArray jsWorkers = jsResult.getJSONArray("data");
                        // 如果有数据 就显示数据
                        if (jsWorkers != null && jsWorkers.length() > 0) {
                            // Cleared only once a non-empty array is in hand, so a failed parse
                            // keeps the old rows on screen.
                            listData.clear();
                            for (int i = 0; i < jsWorkers.length(); i++) {
                                JSONObject jsObjectInner = jsWorkers.getJSONObject(i);
                                User user = new User();
                                user.setUser_id(jsObjectInner.optString("user_id"));
                                user.setFace_id(jsObjectInner.optString("user_uuid"));
                                user.setUser_name(jsObjectInner.optString("real_name"));
                                // Only "0" (after trimming) maps to 男; any other value, including
                                // an empty or absent field, maps to 女.
                                user.setSex("0".equals(jsObjectInner.optString("sex").trim()) ? "男" : "女");
                                user.setIdCard(jsObjectInner.optString("id_card"));
                                user.setGroup_name(jsObjectInner.optString("group_name"));
                                user.setPhone(jsObjectInner.optString("tel"));
                                user.setWork_on_off(jsObjectInner.optString("work_on_off"));
                                listData.add(user);
                            }
                            // 备份数据
                            listDataBackUp.clear();
                            listDataBackUp.addAll(listData);
                            listHint.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();

                            // 通知数据更改后，再次获取人员头像
                            getUserListIdFace(listData);

                            //查询在线人员
                            getOnlineMap();
                        } else {
                            // An empty server list clears both copies, so search also finds
                            // nothing, and shows the hint text.
                            listData.clear();
                            listDataBackUp.clear();
                            adapter.notifyDataSetChanged();
                            listHint.setVisibility(View.VISIBLE);
                            listHint.setText("无可直属管理的务工人员\n（注：劳务公司人员的考勤由劳务公司管理）");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
            }
        }).start();
    }

    /**
     * 考勤逻辑
     *
     * @param confidence 人脸相似度
     * @param face_file  人脸文件
     */
    public void attend(final float confidence, final String face_file) {
        new Thread(() -> {
            Map<String, String> attendance = new HashMap<>();
            attendance.put("EmployeeID", clickUserId);
            attendance.put("CompanyID", attendManager.projectId);
            attendance.put("DeviceID", "9990000000001");
            attendance.put("work_on_off", clockType);

            // Raw Map because the values mix plain strings with the nested attendance and
            // face_file_list maps; this uses the two-argument submitPostData overload.
            Map params = new HashMap<>();
            params.put("act", "attendance_upload");
            params.put("op", "upload");
            params.put("type", "worker");
            params.put("key", attendManager.managerKey);
            params.put("attendance", attendance);

            Map<String, String> face_file_list = new HashMap<>();
            // Sent as text, e.g. 0.93f becomes "0.93".
            face_file_list.put("similar_degree", String.valueOf(confidence));
            face_file_list.put("face_file", face_file);

            params.put("face_file_list", face_file_list);

            // 发起请求，并将请求结果接收到 responseText 里 用于获取响应的内容，是否有返回，以还有错误信息

            try {
                String responseText = HttpUtils.submitPostData(HttpUtils.apiUrl, params);

                JSONObject jsResult = new JSONObject(responseText);
                if (jsResult.getString("data") != null && !"".equals(jsResult.getString("data"))) {
                    handler.sendEmptyMessage(CLOCK_IN_DONE);
                } else {
                    handler.sendEmptyMessage(CLOCK_IN_FAILED);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(CLOCK_IN_FAILED);
            }
        }).start();
    }

    /**
     * 查询在线人员的位置
     */
    private void getOnlineMap() {
        // Each item of the "data" array has a user_id and a "position" whose text is itself parsed
        // again as a JSON object with lat and lng.
        new Thread(() -> {
            // Local map, separate from the field of the same name that loadMapRange uses.
            Map<String, String> mparams = new HashMap<>();
            mparams.put("act", "attendance_worker");
            mparams.put("op", "get_online_workers");
            mparams.put("type", attendManager.managerType == 0 ? "subcontract" : "contract");
            mparams.put("project_id", attendManager.projectId);
            mparams.put("key", attendManager.managerKey);

            String responseText = HttpUtils.submitPostData(HttpUtils.apiUrl, mparams);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        JSONObject jsResult = new JSONObject(responseText);
                        String data = jsResult.getString("data");
                        JSONArray jsArray = new JSONArray(data);
                        for (int i = 0; i < jsArray.length(); i++) {
                            String itemText = jsArray.get(i).toString();
                            JSONObject jsItem = new JSONObject(itemText);
                            String user_id = jsItem.getString("user_id");
                            String position = jsItem.getString("position");
                            JSONObject jsPosition = new JSONObject(position);
                            double lat = jsPosition.getDouble("lat");
                            double lng = jsPosition.getDouble("lng");
                            LatLng latLng = new LatLng(lat, lng);
                            // No break, so every user with a matching id is updated; users absent
                            // from the response keep their earlier status and coordinates.
                            for (User user : listData) {
                                if (user_id.equals(user.getUser_id())) {
                                    // A latitude of 0 or below counts as offline, e.g. lat 0 marks
                                    // the user 离线 and stores "0.0", which the item click parses
                                    // back to 0.
                                    user.setIsOnLine((lat <= 0) ? "离线" : "在线");

                                    user.setLat(String.valueOf(latLng.latitude));
                                    user.setLng(String.valueOf(latLng.longitude));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so the list refreshes even when parsing stops partway,
                    // keeping the updates made before the failure.
                    adapter.notifyDataSetChanged();
                });
            }
        }).start();
    }

    /**
     * 拉取地图点各种信息   - 描点，描面
     */
    public void loadMapRange() {
        // rangeList is replaced with an empty list before the request, so readers see no ranges
        // until the response is parsed on the UI thread.
        rangeList = new ArrayList<>();
        mparams = new HashMap<>();
        mparams.put("act", "attendance_range");
        mparams.put("op", "view_range");
        mparams.put("type", attendManager.managerType == 0 ? "subcontract" : "contract");
        mparams.put("project_id", attendManager.projectId);
        mparams.put("key", attendManager.managerKey);

        new Thread(() -> {
            String responseText = HttpUtils.submitPostData(HttpUtils.apiUrl, mparams);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        // 创建结果对象，
                        JSONObject jsResult = new JSONObject(responseText);
                        // 如果带 data 说明 有数据返回。 基于会回多条数据。
                        String data = jsResult.getString("data");
                        JSONArray jsArray = new JSONArray(data);
                        Map<String, Object> map;
                        for (int i = 0; i < jsArray.length(); i++) {
                            String itemText = jsArray.get(i).toString();
                            JSONObject jsItem = new JSONObject(itemText);
                            String position = jsItem.getString("position");
                            // 1-地理围栏,2-电子围栏
                            String rangeType = jsItem.getString("type");

                            map = new HashMap<>();
                            // Type "1" carries a JSON object with lat, lng and radius; type "2"
                            // carries a JSON array of lat/lng points; any other type is skipped.
                            if ("1".equals(rangeType.trim())) {
                                // 如果是圆形区域 和圆心， 描线直径信息
                                JSONObject jsPosition = new JSONObject(position);
                                double r_lat = jsPosition.getDouble("lat");
                                double r_lng = jsPosition.getDouble("lng");
                                // Stored as a boxed Float, e.g. 150.0 becomes 150.0f.
                                float radius = (float) jsPosition.getDouble("radius");
                                map.put("center", new LatLng(r_lat, r_lng));
                                map.put("radius", radius);
                                rangeList.add(map);
                            } else if ("2".equals(rangeType.trim())) {
                                // 如果是多边形，描线点信息
                                JSONArray jsArrayPosition = new JSONArray(position);
                                List<LatLng> points = new ArrayList<>();
                                for (int a = 0; a < jsArrayPosition.length(); a++) {
                                    JSONObject jsItem2 = new JSONObject(jsArrayPosition.get(a).toString());
                                    double p_lat = jsItem2.getDouble("lat");
                                    double p_lng = jsItem2.getDouble("lng");
                                    points.add(new LatLng(p_lat, p_lng));
                                }
                                // A parse error stops the loop; ranges already added stay in
                                // rangeList.
                                rangeList.add(points);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }).start();
    }

    /**
     * @param point    当前坐标点
     * @param latLngs  多边形坐标点组成的集合
     * @return 点是否在多边形内
     */
    public static boolean ptInPolygon(LatLng point, List<LatLng> latLngs) {
        // Ray-casting test: counts the polygon edges that span the point's longitude and cross it
        // at a latitude greater than the point's; an odd count means inside. An empty list, or a
        // single point, gives false.
        int nCross = 0;

        for (int i = 0; i < latLngs.size(); i++) {
            LatLng p1 = latLngs.get(i);
            // The modulo closes the polygon by joining the last point to the first, so the first
            // point need not be repeated at the end.
            LatLng p2 = latLngs.get((i + 1) % latLngs.size());
            // 求解 y=p.x 与 p1 p2有交点

            if (p1.longitude == p2.longitude)
                continue;
            // Edges with equal longitudes are skipped just above; the half-open span [min, max)
            // counts a vertex shared by two edges only once.
            if (point.longitude < Math.min(p1.longitude, p2.longitude))
                continue;
            if (point.longitude >= Math.max(p1.longitude, p2.longitude))
                continue;

            // 求交点的 x 坐标
            double x = (point.longitude - p1.longitude)
                    * (p2.latitude - p1.latitude)
                    / (p2.longitude - p1.longitude) + p1.latitude;

            // x is the edge's latitude at the point's longitude, found by linear interpolation.
            // With square corners (lat,lng) (0,0),(0,2),(2,2),(2,0) and point (1,1), the edge
            // (0,0)-(0,2) gives x=0, not counted; the edge (2,2)-(2,0) gives x=2, counted; the
            // other two edges are skipped. That is one crossing, so the point is inside.
            if (x > point.latitude) {
                nCross++;
            }
        }
        return (nCross % 2 == 1);
    }

    /**
     * 可在其中解析amapLocation获取相应内容。
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 means a valid fix; any other code shows a 3000 ms toast, but only while
        // settingsIntent is null and the fragment is attached.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // 定位成功回调信息，如果想要对位置进行本地存储，可做打点记录
                double lat = amapLocation.getLatitude();
                double lng = amapLocation.getLongitude();
                center = new LatLng(lat, lng);

            } else {
                // 高德地图，定位失败回调
                if (settingsIntent == null) {
                    if (getActivity() != null) {
                        Utils.toastOnTime(3000L, getActivity(), "定位失败，请检查您的网络和定位权限！");
                    }
                }
            }
        }
    }


    /**
     * 开始配置高德地图定位
     * 备注：可在此对当前定位进行打点缓存什么的。
     */
    private void initLocation() {
        // 初始化定位
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Uses the application context, so the client holds no reference to the activity;
        // getActivity() must be non-null here, which holds when called from onCreateView.
        mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
        // 设置定位回调
        mLocationClient.setLocationListener(this);
        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();

        // 加载ListView的数据
        listView.setDivider(new ColorDrawable(Color.parseColor("#ededed"))); //设置分割线颜色
        listView.setDividerHeight(10); //设置分割线高度
        listView.setBackgroundColor(Color.parseColor("#ffffff")); //设置背景颜色
        // The adapter shares listData, so every in-place change followed by notifyDataSetChanged
        // is what the list shows.
        adapter = new ManagerPersonAdapter(getActivity(), listData);
        listView.setAdapter(adapter);
        // 监听 item 的点击事件
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            // 显示底部菜单
            menu.setVisibility(View.VISIBLE);

            // The position indexes the currently filtered list; the cast assumes the adapter
            // returns User items.
            userClick = (User) adapter.getItem(i);
            // 获取对象中的用户id
            clickUserId = userClick.getUser_id();

            personName = userClick.getUser_name();

            try {
                // Coordinates are strings set by getOnlineMap; a null or non-numeric value throws
                // (NullPointerException or NumberFormatException), and then both are reset to 0
                // even if one parsed.
                clickLng = Double.valueOf(userClick.getLng());
                clickLat = Double.valueOf(userClick.getLat());
            } catch (Exception ex) {
                clickLng = 0;
                clickLat = 0;
            }
        });

    }

    /**
     * Assumes onCreateView ran, since mLocationClient is created there.
     */
    @Override
    public void onDestroy() {
        // The location client runs while the fragment lives and is released with it.
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * 配置消息机制，用于刷新页面
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message codes are handled on the main thread. Worker threads use them to show
                // toasts, and RELOAD reloads the list.
                case STOP_REFRESH:
                    // 停止刷新
                    SwipeRefresh_person.setRefreshing(false);
                    break;
                case RELOAD:
                    // 刷新页面
                    try {
                        // Starts a new fetch thread; the catch keeps a failure out of the
                        // main-thread message loop.
                        reload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CLOCK_IN_FAILED:
                    try {
                        // Uses the host activity's application context, so the toast does not
                        // depend on this fragment still being attached.
                        Toast.makeText(attendManager.getApplicationContext(), "打卡失败！！", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CLOCK_IN_DONE:
                    try {
                        Toast.makeText(attendManager.getApplicationContext(), "打卡成功！！", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Public entry point for reloading; the RELOAD message and onCreateView go through it too.
     */
    public void reload() {
        buildData();
    }


    /**
     * Sends the non-empty face ids as a JSON array of {"user_uuid": id} objects (an empty array if
     * there are none). It then writes face_url onto the shared User objects from this background
     * thread. Finally it refreshes the adapter on the UI thread, which happens even when the
     * request or parsing failed.
     */
    private void getUserListIdFace(final List<User> listPerson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsArray = new JSONArray();
                    // 获得所有的人员id进行获取人员头像
                    for (User user : listPerson) {
                        if (Utils.isNotEmpty(user.getFace_id())) {
                            JSONObject jsItem = new JSONObject();
                            jsItem.put("user_uuid", user.getFace_id());
                            jsArray.put(jsItem);
                        }
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("act", "attendance_worker");
                    map.put("op", "getUserFaceList");
                    map.put("type", attendManager.managerType == 0 ? "subcontract" : "contract");
                    map.put("project_id", attendManager.projectId);
                    map.put("key", attendManager.managerKey);
                    map.put("user_id_list", jsArray.toString());

                    String responseText = HttpUtils.submitPostData(HttpUtils.apiUrl, map);

                    try {
                        // optJSONArray returns null for a missing or non-array "data", which the
                        // check below treats like an empty result.
                        JSONArray jsData = new JSONObject(responseText).optJSONArray("data");

                        // 如果有数据 就显示数据
                        if (jsData != null && jsData.length() > 0) {
                            for (int i = 0; i < jsData.length(); i++) {
                                JSONObject jsObjectInner = jsData.getJSONObject(i);

                                // 获得 user_id
                                String user_id = jsObjectInner.optString("user_id");

                                // 获得人员头像
                                String face_url = jsObjectInner.optString("face_file");

                                // 相对路径补全为完整地址
                                if (!Utils.isEmpty(face_url) && !face_url.contains("http")) {
                                    // A non-empty value without "http" anywhere in it is treated
                                    // as a relative path and prefixed; other values are kept as
                                    // given.
                                    face_url = "http://img.example/" + face_url;
                                }

                                // 第二步，寻找对应的用户进行赋值
                                // 拉取当前人员列表，循环处理
                                for (User itemUser : listData) {
                                    // 如果用户匹配到了就给他赋值
                                    if (user_id.equals(itemUser.getFace_id())) {
                                        itemUser.setFace_url(face_url);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 通知主线程 刷新页面数据
                Activity activity = getActivity();
                if(activity != null){
                    activity.runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                    });
                }
            }
        }).start();
    }
}
