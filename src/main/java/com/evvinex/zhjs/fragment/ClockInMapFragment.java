/*
 * Shows the user's live position on a map together with the attendance fences (circles and
 * polygons) of the project chosen in the host activity, and handles clock-in and clock-out. A
 * worker thread fetches the fences and posts each one to the handler, which draws it and records
 * its center in `centers`, a list kept aligned with `polygonsOrCircles`. Location callbacks move a
 * marker and store the latest fix in the static `center`, which `checkInOrOut` tests against every
 * fence. The up/down buttons open a confirmation panel, and confirming starts face verification.
 * `uploadAttend` posts the attendance record from a worker thread and schedules a 6-second timeout
 * toast that is cancelled once a reply arrives.
 */
package com.evvinex.zhjs.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the host activity and a key through its constructor rather than through fragment arguments.
 * The host's `canLongPunch` flag lets punches skip the fence check, and its `getProject_id`
 * selects which fences are loaded.
 */
@SuppressLint("ValidFragment")
public class ClockInMapFragment extends Fragment implements AMapLocationListener, View.OnClickListener {

    private MapView mapView;
    private AMap aMap;

    private Context context;
    private Button map_focus, button_left, button_right;
    /**
     * Latest successful location fix. It is null until the first fix arrives. It is static, so
     * every instance shares it, and it is both tested against the fences and sent with punches.
     */
    public static LatLng center;
    private Marker marker;
    public static String user_id;
    private AMapLocationClient locationClient = null;
    /**
     * Center of each fence, index-aligned with polygonsOrCircles. Each handler case adds to both
     * lists, and resetMap removes from both at the same index. Navigation reads entry cur-1.
     */
    private List<LatLng> centers = new ArrayList<>();
    /**
     * Holds the Circle and Polygon overlays drawn on the map. The runtime type of each element
     * decides which containment test checkInOrOut applies to it.
     */
    private List<Object> polygonsOrCircles = new ArrayList<>();
    /**
     * Set by the up/down buttons before the confirmation panel opens, and uploaded as work_on_off.
     */
    private int attend_type = 0;//1上班2下班
    private JSONObject positionObj;
    private JSONArray positionArr;
    /**
     * Project whose fences are currently drawn. loadMapRange compares it with chosenProjectId so
     * that it refetches only when the selection changes.
     */
    private String project_id;
    /**
     * One-based index of the fence shown in the counter text. It is 0 when no fences exist.
     */
    private int cur = 0;
    private TextView textView;
    private RelativeLayout confirm_layout;
    private TextView confirm_layout_text;
    /**
     * Message codes for the handler. Worker threads route all of their UI work through these
     * codes.
     */
    private final int RESET_BTN = 1;
    private final int RESET_MAP = 2;
    private final int TIME_OUT = 3;
    private final int UPDATE_OBJ = 4;
    private final int UPDATE_ARR = 5;
    private final int LOCATION_ERR = 6;
    private final int CLOCK_FAILED = 7;
    private final int NONE_RANGE = 8;
    private final int CLOCK_FINISH = 9;
    private final int CLOSE_DIALOG = 10;
    private String chosenProjectId = "";
    public static String user_faceUrl;
    private AttendMain attendMain;
    /**
     * Sent as the "key" parameter on every request made here and passed to HttpUtils.getUserId.
     */
    private String mKey;
    /**
     * Keeps the host for its project id, its canLongPunch flag and as the owner of the dialogs.
     */
    public ClockInMapFragment(AttendMain attendMain, String key){
        this.attendMain = attendMain;
        this.mKey = key;
    }
    @Override
    public void onDestroy() {
        // Stops and destroys the location client before the map view, so no further fixes reach a
        // destroyed map. Nulling the field skips this block if it runs again.
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        mapView.onDestroy();
        super.onDestroy();
    }
    @Override
    public void onResume() {
        // The MapView needs its own lifecycle calls forwarded from the fragment.
        mapView.onResume();
        super.onResume();

    }
    /**
     * The handler uses the looper of the thread that creates the fragment, and worker threads post
     * here so each case runs on that thread. Each case catches its own exception, so one failing
     * message does not stop later ones.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_BTN:
                    try {
                        resetButton();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case RESET_MAP:
                    try {
                        resetMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case TIME_OUT:
                    try {
                        Toast.makeText(context.getApplicationContext(), "对不起，操作超时了！请您重试。", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UPDATE_OBJ:
                    try {
                        // Circle fence object with lat, lng and radius, where radius is in metres.
                        // For example {"lat":30.1,"lng":120.2,"radius":100} draws a 100 m circle,
                        // and (30.1,120.2) becomes its centers entry.
                        JSONObject positionObj = (JSONObject) msg.obj;
                        double lat = positionObj.optDouble("lat");
                        double lng = positionObj.optDouble("lng");
                        float radius = (float) positionObj.optDouble("radius");
                        Circle circle = aMap.addCircle(new CircleOptions()
                                .center(new LatLng(lat, lng))
                                .radius(radius)
                                .fillColor(Color.parseColor("#4c3fa0f3"))
                                .strokeColor(Color.parseColor("#cc3fa0f3"))
                                .strokeWidth(5));
                        centers.add(new LatLng(lat,lng));
                        polygonsOrCircles.add(circle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UPDATE_ARR:
                    try {
                        // Polygon fence given as an array of vertex objects. Each vertex is turned
                        // back into text and reparsed.
                        JSONArray positionArr = (JSONArray) msg.obj;
                        PolygonOptions options = new PolygonOptions();
                        double center_lat = 0;
                        double center_lng = 0;
                        int i = 0;
                        // i is declared outside the loop so that after the loop it holds the
                        // vertex count used as the divisor below.
                        for (; i < positionArr.length(); i++) {
                            String dotStr = positionArr.get(i).toString();
                            JSONObject obj = new JSONObject(dotStr);
                            double dot_lat = obj.optDouble("lat");
                            double dot_lng = obj.optDouble("lng");
                            center_lat += dot_lat;
                            center_lng += dot_lng;
                            options.add(new LatLng(dot_lat, dot_lng));
                        }
                        // 以各顶点的平均值作为围栏中心
                        double centerLatitude = center_lat / i;
                        double centerLongitude = center_lng / i;
                        centers.add(new LatLng(centerLatitude, centerLongitude));
                        options.strokeWidth(5)
                                .fillColor(Color.parseColor("#4c3fa0f3"))
                                .strokeColor(Color.parseColor("#cc3fa0f3"));
                        // The overlay is appended after its center, keeping both lists the same
                        // length.
                        Polygon polygon = aMap.addPolygon(options);
                        polygonsOrCircles.add(polygon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case LOCATION_ERR:
                    try {
                        Toast.makeText(context.getApplicationContext(), "环境异常，请检查网络设置或者稍后重试。谢谢", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CLOCK_FAILED:

                    try {
                        Toast.makeText(context.getApplicationContext(), "打卡失败，请检查您的网络！", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case NONE_RANGE:
                    try {
                        // The dialog uses the host activity as its context and dismisses itself on
                        // the single button.
                        new AlertDialog.Builder(attendMain, R.style.Theme_AppCompat_Light_Dialog)
                                .setTitle("提示")
                                .setMessage("未在打卡区域内不能打卡！")
                                .setNegativeButton("确认", (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CLOCK_FINISH:
                    try {
                        new AlertDialog.Builder(attendMain, R.style.Theme_AppCompat_Light_Dialog)
                                .setTitle("提示")
                                .setMessage("打卡成功！")
                                .setNegativeButton("确认", (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CLOSE_DIALOG:
                    try {
                        // Lets worker threads hide the confirmation panel, since they may not
                        // touch views directly.
                        confirm_layout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces this thread's StrictMode policy with one that flags nothing.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        View v = inflater.inflate(R.layout.fragment_range, container, false);
        textView = v.findViewById(R.id.attend_arrow_text);
        button_left = v.findViewById(R.id.attend_arrow_left);
        button_right = v.findViewById(R.id.attend_arrow_right);
        map_focus = v.findViewById(R.id.map_focus);
        Button attend_up = v.findViewById(R.id.attend_up);
        Button attend_down = v.findViewById(R.id.attend_down);
        confirm_layout = v.findViewById(R.id.confirm_layout);
        Button button_confirm = v.findViewById(R.id.confirm_layout_button_confirm);
        Button button_cancel = v.findViewById(R.id.confirm_layout_button_cancel);
        confirm_layout_text = v.findViewById(R.id.confirm_layout_text);

        textView.setOnClickListener(this);
        button_left.setOnClickListener(this);
        button_right.setOnClickListener(this);
        map_focus.setOnClickListener(this);
        attend_up.setOnClickListener(this);
        attend_down.setOnClickListener(this);
        button_cancel.setOnClickListener(this);
        button_confirm.setOnClickListener(this);

        // Stored for the toasts raised by the handler.
        context = getActivity();
        mapView = v.findViewById(R.id.map);
        // The MapView must receive onCreate before getMap, and initMap needs aMap, so this order
        // is required.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        // Location updates start and the fences are requested here, before any permission result
        // arrives. The permission callbacks below only show toasts.
        initMap();
        loadMapRange();
        if (getActivity() != null) {
        // When permissions are granted, the callback only warns if system location is switched
        // off. When they are denied, it shows a toast. Neither callback restarts location updates.
        AndPermission.with(getActivity())
                .runtime()
                .permission(
                        "android.permission.CHANGE_WIFI_STATE",
                        "android.permission.ACCESS_WIFI_STATE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
                        "android.permission.CAMERA"
                )
                .onGranted(permissions -> {
                    getActivity().runOnUiThread(() -> {
                        if (!isLocationEnabled(getActivity())) {
                            Toast.makeText(getActivity(), "检测到您未开启定位服务，请开启后可定位到您当前的位置", Toast.LENGTH_LONG).show();
                        }
                    });

                })
                .onDenied(permissions -> {
                    getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), "权限请求失败，界面功能无法正常使用，请允许请求的权限！", Toast.LENGTH_LONG).show();
                    });

                })
                .start();
        }
        return v;
    }
    public static boolean isLocationEnabled(Activity context) {
        // On API 19 and above, LOCATION_MODE is read, and a missing setting counts as off. Older
        // versions instead require the allowed-providers string to be non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//API不小于19
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {//API小于19
            String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attend_arrow_left:
                // Moves back only while cur is above 1, so navigation stops at fence 1. Example:
                // with 3 fences and cur=2, the counter shows 1/3 and checkButton centers on
                // centers.get(0).
                if (cur > 1) {
                    cur--;
                    if (cur < 1) {
                        cur = 1;
                    }
                    textView.setText(cur + "/" + centers.size());

                }
                checkButton();
                break;
            case R.id.attend_arrow_right:
                // Moves forward up to centers.size(). With 3 fences and cur=3, pressing right
                // leaves cur at 3.
                if (cur < centers.size()) {
                    cur++;
                    if (cur > centers.size()) {
                        cur = centers.size();
                    }
                    textView.setText(cur + "/" + centers.size());
                }
                checkButton();
                break;
            case R.id.map_focus:
                // Recenters on the last stored fix.
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(center));
                break;
            case R.id.attend_down:
                // With canLongPunch set, no fence test is made. Otherwise the current fix must lie
                // inside some fence, or the "outside area" dialog is shown instead of the panel.
                if (attendMain.canLongPunch){
                    attend_type = 2;
                    confirm_layout_text.setText("确认现在打下班考勤？");
                    confirm_layout.setVisibility(View.VISIBLE);
                }else if (checkInOrOut()){
                    attend_type = 2;
                    confirm_layout_text.setText("确认现在打下班考勤？");
                    confirm_layout.setVisibility(View.VISIBLE);
                }else{
                    handler.sendEmptyMessage(NONE_RANGE);
                }
                break;
            case R.id.attend_up:
                // Same rule as the clock-out button, with attend_type 1.
                if (attendMain.canLongPunch){
                    attend_type =1;
                    confirm_layout_text.setText("确认现在打上班考勤？");
                    confirm_layout.setVisibility(View.VISIBLE);
                }else if (checkInOrOut()){
                    attend_type =1;
                    confirm_layout_text.setText("确认现在打上班考勤？");
                    confirm_layout.setVisibility(View.VISIBLE);
                }else{
                    handler.sendEmptyMessage(NONE_RANGE);
                }
                break;
            case R.id.confirm_layout_button_cancel:
                confirm_layout.setVisibility(View.GONE);
                break;
            case R.id.confirm_layout_button_confirm:
                // Face verification starts only when both static fields are set. It is launched
                // from the host activity with request code 222, so the result is delivered to that
                // activity's onActivityResult.
                confirm_layout.setVisibility(View.GONE);
                if (!Utils.isEmpty(user_id) && !Utils.isEmpty(user_faceUrl)){
                    Intent face = new Intent(getActivity(), FaceClockInActivity.class);
                    // The User passes the id and the reference face URL to the verification
                    // screen.
                    User user = new User();
                    user.setUser_id(user_id);
                    user.setUser_name("自己");
                    user.setFace_url(user_faceUrl);
                    face.putExtra("clock_person",user);
                    Objects.requireNonNull(getActivity()).startActivityForResult(face, 222);
                }else{
                    Toast.makeText(getActivity(), "打卡信息缺失，请重新进入再试！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored until the map exists. An error code of 0 means success.
        if (aMapLocation != null && aMap != null) {
            if (aMapLocation.getErrorCode() == 0) {
                double latitude = aMapLocation.getLatitude();
                double longitude = aMapLocation.getLongitude();
                center = new LatLng(latitude, longitude);
                // Only the first fix moves the camera. Later fixes just replace the marker, so the
                // camera is not pulled back on every 2.2 s update.
                if (marker != null) {
                    marker.remove();
                } else {
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(center));
                }
                marker = aMap.addMarker(new MarkerOptions().position(center)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point)));
            } else {
                if (getActivity() != null) {
                    // Each failed fix raises the failure message through Utils.toastOnTime.
                    Utils.toastOnTime(3000, getActivity(), "定位失败！请确认是否已经开启定位功能后再试");
                }
            }
        }
    }

    private void initMap() {
        try {
            UiSettings uiSettings = aMap.getUiSettings();
            // 设置高德Logo位置
            uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
            //是否允许显示缩放按钮
            uiSettings.setZoomControlsEnabled(false);

            // 设置地图可视化级别，参数数值越大地图越精细
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
            AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
            // High-accuracy mode with a fix every 2200 ms. Mock locations are disabled so fence
            // checks use real positions.
            aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            aMapLocationClientOption.setInterval(2200);
            aMapLocationClientOption.setMockEnable(false);
            // requireNonNull throws when the fragment is detached. The catch below then leaves
            // locationClient null, and no updates are delivered.
            locationClient = new AMapLocationClient(Objects.requireNonNull(getActivity()));
            // 设置定位监听
            locationClient.setLocationListener(this);
            locationClient.setLocationOption(aMapLocationClientOption);
            // 启动定位
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadMapRange() {
        // The selection is read on the calling thread, and the worker thread compares it with
        // project_id.
        chosenProjectId = attendMain.getProject_id();
        try {
            // 加载围栏信息
            new Thread(() -> {
                try {
                    // A fetch happens only when a project is chosen and differs from the one
                    // already drawn. Choosing the same project again does nothing and sends no
                    // RESET_BTN.
                    if (Utils.isNotEmpty(chosenProjectId)&&!chosenProjectId.equals(project_id)) {
                            // Old overlays and centers are cleared before any new fence messages
                            // are posted.
                            resetMap();
                            project_id = chosenProjectId;
                            Map<String, String> params_view = new HashMap<>();
                            params_view.put("act", "attendance_range");
                            params_view.put("op", "view_range");
                            params_view.put("type", "worker");
                            params_view.put("project_id", project_id);
                            params_view.put("key", mKey);

                            // The response's "data" field holds an array of fences. Each fence has
                            // a "position" JSON text and a "type", where "1" means circle and "2"
                            // means polygon. Any other type is skipped.
                            String response = HttpUtils.submitPostData("https://www.attendance-site.example/attendance/index.php", params_view);
                            JSONObject object = new JSONObject(response);
                            String data = object.getString("data");
                            JSONArray arr = new JSONArray(data);
                            for (int i = 0; i < arr.length(); i++) {
                                String dataStr = arr.get(i).toString();
                                JSONObject obj = new JSONObject(dataStr);
                                String position = obj.getString("position");
                                String type = obj.getString("type");
                                if ("1".equals(type.trim())) {
                                    positionObj = new JSONObject(position);
                                    handler.obtainMessage(UPDATE_OBJ, positionObj).sendToTarget();
                                } else if ("2".equals(type.trim())) {
                                    positionArr = new JSONArray(position);
                                    handler.obtainMessage(UPDATE_ARR, positionArr).sendToTarget();
                                }
                            }
                            // RESET_BTN is queued after every UPDATE message, so the handler draws
                            // all fences before it computes the counter from the overlay count.
                            handler.sendEmptyMessage(RESET_BTN);
                    }
                } catch (Exception e) {
                    // On any network or parse failure, the counter is reset and the overlays are
                    // cleared through the handler.
                    handler.sendEmptyMessage(RESET_BTN);
                    handler.sendEmptyMessage(RESET_MAP);
                }
            }).start();
        } catch (Exception e) {
            // Only a failure to start the thread reaches this catch. Failures inside the thread
            // are handled above.
            handler.sendEmptyMessage(LOCATION_ERR);
            e.printStackTrace();
        }
    }

    private void resetMap() {
        try {
            if (polygonsOrCircles.size() > 0) {
                // Walking from the end keeps lower indices valid while removing. The same index is
                // removed from centers to keep the two lists aligned.
                for (int i = polygonsOrCircles.size() - 1; i >= 0; i--) {
                    if (polygonsOrCircles.get(i) instanceof Circle) {
                        ((Circle) polygonsOrCircles.get(i)).remove();
                    } else if (polygonsOrCircles.get(i) instanceof Polygon) {
                        ((Polygon) polygonsOrCircles.get(i)).remove();
                    }
                    polygonsOrCircles.remove(i);
                    centers.remove(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ray-casting test. Longitude is treated as x and latitude as y, and the method counts edges
     * crossed by a ray that runs from the point toward larger latitude. An odd count means the
     * point is inside. Example: square (0,0), (0,2), (2,2), (2,0) and point (1,1) cross only the
     * edge at latitude 2, giving 1 crossing, so the point is inside. An empty vertex list returns
     * false.
     */
    private boolean isPointInPolygon(LatLng checkedPosition, List<LatLng> polygonPositions) {
        int nCross = 0;
        try {
            for (int i = 0; i < polygonPositions.size(); i++) {
                // 取点
                LatLng p1 = polygonPositions.get(i);
                // The modulo wraps the last vertex back to the first, which closes the polygon.
                LatLng p2 = polygonPositions.get((i + 1) % polygonPositions.size());
                //取平行于x轴的直线交点
                if (p1.longitude == p2.longitude) {
                    // An edge of constant longitude runs parallel to the ray and cannot cross it.
                    continue;
                }
                if (checkedPosition.longitude < Math.min(p1.longitude, p2.longitude)) {
                    continue;
                }
                // The half-open longitude range [min, max) counts a vertex shared by two edges
                // only once.
                if (checkedPosition.longitude >= Math.max(p1.longitude, p2.longitude)) {
                    continue;
                }

                //求交点
                double x = (checkedPosition.longitude - p1.longitude) * (p2.latitude - p1.latitude)
                        / (p2.longitude - p1.longitude) + p1.latitude;
                //只统计单边交点
                if (x > checkedPosition.latitude) {
                    nCross++;
                }
            }
            //单边交点为偶数，点在多边形之外
            return (nCross % 2 == 1);
        }catch (Exception e){
            // Any failure is reported as a location error and treated as outside.
            handler.sendEmptyMessage(LOCATION_ERR);
        }
        return false;
    }

    private boolean checkInOrOut() {
        try {
            boolean isInPolygon = false;
            // Returns false when there is no fix or no fence. Fences are scanned from last to
            // first, and the scan stops at the first one that contains the fix, so a later miss
            // cannot overwrite a hit.
            if (center != null && polygonsOrCircles.size() > 0) {
                for (int i = polygonsOrCircles.size() - 1; i >= 0; i--) {
                    if (polygonsOrCircles.get(i) instanceof Polygon) {
                        List<LatLng> points = ((Polygon) polygonsOrCircles.get(i)).getPoints();
                        isInPolygon = isPointInPolygon(center, points);
                        if (isInPolygon) {
                            break;
                        }
                    } else if ((polygonsOrCircles.get(i) instanceof Circle)) {
                        if (center != null) {
                            Circle circle = (Circle) polygonsOrCircles.get(i);
                            // Straight-line distance in metres, which must be strictly below the
                            // radius. With a radius of 100, a distance of 99.5 counts as inside
                            // and 100 counts as outside.
                            float distance = AMapUtils.calculateLineDistance(circle.getCenter(), center);
                            if (distance < circle.getRadius()) {
                                isInPolygon = true;
                            } else {
                                isInPolygon = false;
                            }
                            if (isInPolygon) {
                                break;
                            }
                        }
                    }
                }
            }
            return isInPolygon;
        } catch (Exception e) {
            handler.sendEmptyMessage(LOCATION_ERR);
        }
        return false;
    }

    @SuppressLint("SetTextI18n")
    private void resetButton() {
        try {
            // Counter per fence count: 0 shows "0", 1 shows "1/1", and 3 shows "1/3" with only the
            // right arrow active. Whenever fences exist, cur returns to 1. The camera is not
            // moved.
            if (polygonsOrCircles.size() <= 0) {
                textView.setText("0");
                cur = 0;
                textView.setTextColor(Color.parseColor("#d1cfca"));
                button_left.setBackgroundResource(R.mipmap.arrow_left);
                button_right.setBackgroundResource(R.mipmap.arrow_right);
            } else if (polygonsOrCircles.size() == 1) {
                textView.setText("1/1");
                cur = 1;
                textView.setTextColor(Color.parseColor("#41a1f2"));
                button_left.setBackgroundResource(R.mipmap.arrow_left);
                button_right.setBackgroundResource(R.mipmap.arrow_right);
            } else {
                textView.setText("1/" + polygonsOrCircles.size());
                cur = 1;
                textView.setTextColor(Color.parseColor("#41a1f2"));
                button_left.setBackgroundResource(R.mipmap.arrow_left);
                button_right.setBackgroundResource(R.mipmap.arrow_right_clickable);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(LOCATION_ERR);
        }
    }

    private void checkButton() {
        try {
            // Acts only when more than one fence exists. It centers on fence cur and shows an
            // active arrow for each direction that still has a fence.
            if (polygonsOrCircles.size() > 1) {
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(centers.get(cur - 1)));
                if (cur == 1) {
                    button_left.setBackgroundResource(R.mipmap.arrow_left);
                    button_right.setBackgroundResource(R.mipmap.arrow_right_clickable);
                } else if (cur == polygonsOrCircles.size()) {
                    button_left.setBackgroundResource(R.mipmap.arrow_left_clickable);
                    button_right.setBackgroundResource(R.mipmap.arrow_right);
                } else {
                    button_left.setBackgroundResource(R.mipmap.arrow_left_clickable);
                    button_right.setBackgroundResource(R.mipmap.arrow_right_clickable);
                }
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(LOCATION_ERR);
        }
    }

    public void uploadAttend(float similar_degree, String face_url) {
        // The timeout toast fires after 6000 ms unless a finishing path removes it first.
        handler.sendEmptyMessageDelayed(TIME_OUT, 6000);
        try {
            new Thread(() -> {
                // In long-punch mode, the fence check is skipped, the static user_id is used, and
                // the request also carries the fix and the face match details.
                if(attendMain.canLongPunch){
                    handler.sendEmptyMessage(CLOSE_DIALOG);
                    if (user_id!= null&&!"".equals(user_id)) {
                        Map<String, String> attend = new HashMap<>();
                        attend.put("EmployeeID", user_id);
                        attend.put("CompanyID", project_id);
                        attend.put("DeviceID", "9990000000001");
                        attend.put("work_on_off", String.valueOf(attend_type));
                        if (center != null) {
                            // Position is "lat lng" separated by a space. For example,
                            // (30.5,120.25) becomes "30.5 120.25", and with no fix it is "0 0".
                            attend.put("position", center.latitude + " " + center.longitude);
                        } else {
                            attend.put("position", "0 0");
                        }

                        Map<String, Object> params = new HashMap<>();
                        params.put("act", "attendance_upload");
                        params.put("op", "upload");
                        params.put("type", "worker");
                    params.put("key", mKey);
                    params.put("attendance", attend);
                    Map<String, String> my_face_info = new HashMap<>();
                    my_face_info.put("similar_degree", String.valueOf(similar_degree));
                    my_face_info.put("face_file", face_url);
                    params.put("face_file_list", my_face_info);

                        try {
                            String response = HttpUtils.submitPostData("https://www.attendance-site.example/attendance/index.php", params);
                            handler.removeMessages(TIME_OUT);
                            JSONObject obj = new JSONObject(response);
                            // A non-empty "data" field counts as success. getString throws when
                            // the field is absent, which leads to the catch and CLOCK_FAILED.
                            if (obj.getString("data") != null && !"".equals(obj.getString("data"))) {
                                handler.sendEmptyMessage(CLOCK_FINISH);
                            } else {
                                handler.sendEmptyMessage(CLOCK_FAILED);
                            }
                        } catch (Exception e) {
                            handler.removeMessages(TIME_OUT);
                            handler.sendEmptyMessage(CLOCK_FAILED);
                        }
                    } else {
                        handler.removeMessages(TIME_OUT);
                        handler.sendEmptyMessage(CLOCK_FAILED);
                    }
                }else if (checkInOrOut()){
                    handler.sendEmptyMessage(CLOSE_DIALOG);
                    String userId = HttpUtils.getUserId("worker", mKey);
                    if (userId != null && !"".equals(userId)) {
                        Map<String, String> attend = new HashMap<>();
                        attend.put("EmployeeID", userId);
                        attend.put("CompanyID", project_id);
                        attend.put("DeviceID", "9990000000001");
                        attend.put("work_on_off", attend_type + "");

                        Map<String, Object> params = new HashMap<>();
                        params.put("act", "attendance_upload");
                        params.put("op", "upload");
                        params.put("type", "worker");
                    params.put("key", mKey);
                    params.put("attendance", attend);

                        try {
                            String response = HttpUtils.submitPostData("https://www.attendance-site.example/attendance/index.php", params);
                            handler.removeMessages(TIME_OUT);
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("data") != null && !"".equals(obj.getString("data"))) {
                                handler.sendEmptyMessage(CLOCK_FINISH);

                            } else {
                                handler.sendEmptyMessage(CLOCK_FAILED);
                            }
                        } catch (Exception e) {
                            handler.removeMessages(TIME_OUT);
                            handler.sendEmptyMessage(CLOCK_FAILED);
                        }
                    } else {
                        handler.removeMessages(TIME_OUT);
                        handler.sendEmptyMessage(CLOCK_FAILED);
                    }
                }else{
                    // When the fix is outside every fence, the panel is closed, the timeout is
                    // cancelled and the "outside area" dialog is shown.
                    handler.sendEmptyMessage(CLOSE_DIALOG);
                    handler.removeMessages(TIME_OUT);
                    handler.sendEmptyMessage(NONE_RANGE);
                }
            }).start();
        } catch (Exception e) {
            // Only a failure to start the thread reaches this catch.
            handler.sendEmptyMessage(LOCATION_ERR);
            e.printStackTrace();
        }
    }


}
