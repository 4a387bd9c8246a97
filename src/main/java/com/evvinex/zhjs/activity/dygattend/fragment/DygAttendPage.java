/*
 * Shows a map with the user's live position and the clock-in area of the department picked on the
 * settings page, and decides whether face clock-in may start. initData fetches the area, a circle
 * or a polygon, into rangeData, and fetches the user's face record into userClock. Network
 * callbacks post to the handler, which redraws the map from rangeData on UPDATE_PAGE. Location
 * callbacks keep myLatlng and the marker current. The two work buttons combine the face record,
 * the drawn shapes and the static ActivityDygAttend fields to decide whether to open
 * FaceClockInActivity. Registration with the Watched observer lets update_attend_page re-run
 * initData.
 */
package com.evvinex.zhjs.activity.dygattend.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.activity.dygattend.ActivityDygAttend;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.activity.dygattend.help.Watched;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.service.AMapHelp;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考勤fragment：地图页面
 */
@SuppressLint("ValidFragment")
public class DygAttendPage extends Fragment implements InterfaceClass.AppOverWatch {
    //mapView
    private MapView attend_page_map;
    //更新页面
    private final int UPDATE_PAGE = 1;
    //停止刷新
    private final int CLOSE_SWIP = 2;
    //toast
    private final int SHOW_TOAST = 159;
    //存放信息
    private HashMap<Object, Object> rangeData = new HashMap<>();
    //上下文
    private Context context;
    //token
    private String userToken = "";
    //view
    private View view;

    /**
     * Created in the constructor and bound to the creating thread's looper; HTTP callbacks post
     * here instead of touching the toast or map themselves.
     */
    Handler handler;
    //页面更新观察者
    private final Watched watcher = new Watched();

    /**
     * Holds aMap and the location client; built in findviewID, so it is null until onCreateView
     * runs.
     */
    private AMapHelp amaphelp;
    //圆形范围
    private CircleOptions circle = null;
    //多边形范围
    private PolygonOptions poly = null;
    //我的位置图标icon
    private Marker myMark = null;
    //我的位置坐标
    private LatLng myLatlng = null;
    /**
     * Clock-in, clock-out and recenter buttons; the first two run identical face and range checks.
     */
    private Button attend_atwork_btn;
    private Button attend_outwork_btn;
    private Button attend_mylocation_btn;
    //用户对象
    private User userClock = new User();

    /**
     * No-argument form used on recreation; context and token start null and are filled in by
     * onAttach from the arguments bundle.
     */
    public DygAttendPage() {
        this(null, null);
    }

    @SuppressLint("HandlerLeak")
    public DygAttendPage(Context context, String userToken) {
        // UPDATE_PAGE redraws everything. aMap.clear() also removes the position marker, so it is
        // re-added before the range is drawn. If no type was stored, because the range request
        // failed, the equals call throws and the catch ends the redraw after the marker.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_PAGE:
                        try {
                            amaphelp.aMap.clear();
                            //自己位置水滴
                            if (myLatlng != null) {
                                View inflate = LayoutInflater.from(DygAttendPage.this.context).inflate(R.layout.amap_mark_mylocation, null);
                                myMark = amaphelp.addMapMarker(DygAttendPage.this.context, myLatlng, inflate, true);
                            }
                            //画范围
                            if (rangeData.get("type").equals("1")) {
                                // Type 1 is a circle: position is a JSONObject whose lat, lng and
                                // radius strings are parsed with Double.valueOf.
                                JSONObject objMap = (JSONObject) rangeData.get("position");
                                LatLng latLng = new LatLng(Double.valueOf(objMap.optString("lat")), Double.valueOf(objMap.optString("lng")));
                                //视角移动到中心点
                                amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));

                                // initData sets circle to null before each fetch, so the redraw
                                // that follows a fetch builds and adds a new circle.
                                if (circle == null) {
                                    circle = AMapHelp.createCircle(latLng, Double.valueOf(objMap.optString("radius")));
                                    amaphelp.aMap.addCircle(circle);
                                } else {
                                    circle.radius(Double.valueOf(objMap.optString("radius")));
                                    circle.center(latLng);
                                }

                            } else if (rangeData.get("type").equals("2")) {
                                // Type 2 is a polygon: position is a JSONArray of lat/lng objects
                                // whose order gives the vertex order; a new polygon is built on
                                // every redraw.
                                JSONArray objMap = (JSONArray) rangeData.get("position");
                                ArrayList<LatLng> latLngList = new ArrayList<>();
                                for (int i = 0; i < objMap.length(); i++) {
                                    //按顺序添加点
                                    latLngList.add(new LatLng(Double.valueOf(objMap.optJSONObject(i).optString("lat")), Double.valueOf(objMap.optJSONObject(i).optString("lng"))));
                                }
                                poly = AMapHelp.createPolygon(latLngList);
                                amaphelp.aMap.addPolygon(poly);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case SHOW_TOAST:
                        try {
                            // The toast text is read from the message bundle under the key data.
                            Toast.makeText(DygAttendPage.this.context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // The token is also put into the arguments bundle, so a recreated instance can read it
        // back in onAttach.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dyg_fragment_attend_page, container, false);
        findviewID(view, savedInstanceState);
        // Registers for update_attend_page reloads; onDestroy unregisters.
        watcher.addOverWatch(this);
        return view;
    }

    @SuppressLint("ResourceAsColor")
    private void findviewID(View v, Bundle savedInstanceState) {
        attend_page_map = v.findViewById(R.id.attend_page_map);
        attend_atwork_btn=v.findViewById(R.id.attend_atwork_btn);
        attend_outwork_btn=v.findViewById(R.id.attend_outwork_btn);
        attend_mylocation_btn=v.findViewById(R.id.attend_mylocation_btn);

        // The MapView gets onCreate before initMapInfo uses it, and aMap must exist before the
        // data load, the listeners and location updates start, since each of them touches it.
        attend_page_map.onCreate(savedInstanceState);
        amaphelp = new AMapHelp(context);
        amaphelp.showMyLocationButton = false;
        //地图初始化
        amaphelp.initMapInfo(attend_page_map);
        amaphelp.aMap.getUiSettings().setZoomControlsEnabled(false);
        initData();
        listener();
        initMapLocation();
    }

    /**
     * 地图初始化位置
     */
    private void initMapLocation() {
        // Assigned before initLocation and startLocation, so the 10 * 1000 = 10000 interval is
        // already set when those calls run.
        amaphelp.INTERVAL = 10 * 1000;
        amaphelp.initLocation();
        amaphelp.startLocation(new AMapHelp.Amapinterface() {
            @Override
            public void Location(AMapLocation loc) {
                // Error code 0 marks a valid fix. The first fix creates the marker, later fixes
                // move it, and every fix recenters the camera. On failure the toast appears only
                // while the fragment is attached.
                if (null != loc && loc.getErrorCode() == 0) {
                    myLatlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    if (myMark == null) {
                        View inflate = LayoutInflater.from(context).inflate(R.layout.amap_mark_mylocation, null);
                        myMark = amaphelp.addMapMarker(context, myLatlng, inflate, true);
                    } else {
                        myMark.setPosition(myLatlng);
                    }
                    amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
                } else {
                    if (getActivity() != null) {
                        Utils.toastOnTime(3000, getActivity(), "定位失败！");
                    }
                }
            }

            @Override
            public void ClickMark(Marker marker) {
            }
        });
    }


    /**
     * 设置监听
     */
    private void listener() {

        attend_mylocation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters on the last fix stored in myLatlng.
                amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
            }
        });

        // Needs a face URL, which is set only after getUserFaceFile succeeds. The area is enforced
        // only when is_mobile_attend is "0". Otherwise FaceClockInActivity opens with userClock
        // under clock_person, started from the host activity with request code 111, so the result
        // reaches the activity's onActivityResult.
        attend_atwork_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到人脸打卡界面
                if (getActivity() != null && !Utils.isEmpty(userClock.getFace_url())){
                    //移动考勤不限制范围
                    if ("0".equals(ActivityDygAttend.is_mobile_attend) && isNotInRange()){
                        Toast.makeText(getActivity(),"定位不在打卡区域内，不能打卡！",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent =new Intent(getActivity(), FaceClockInActivity.class);
                        intent.putExtra("clock_person",userClock);
                        getActivity().startActivityForResult(intent,111);
                    }
                }else {
                    Toast.makeText(getActivity(),"人脸打卡信息缺失！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same checks and same target as the clock-in button.
        attend_outwork_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到人脸打卡界面
                if (getActivity() != null && !Utils.isEmpty(userClock.getFace_url())){
                    //移动考勤不限制范围
                    if ("0".equals(ActivityDygAttend.is_mobile_attend) && isNotInRange()){
                        Toast.makeText(getActivity(),"定位不在打卡区域内，不能打卡！",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent =new Intent(getActivity(), FaceClockInActivity.class);
                        intent.putExtra("clock_person",userClock);
                        getActivity().startActivityForResult(intent,111);
                    }
                }else {
                    Toast.makeText(getActivity(),"人脸打卡信息缺失！",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 请求数据
     */
    private void initData() {
        // With no department chosen on the settings page, nothing is fetched and the map keeps its
        // current drawing.
        if (Utils.isEmpty(ActivityDygAttend.department_id)) {
            return;
        }
        // Shapes and rangeData are cleared before the request, so isNotInRange sees no area until
        // the reply arrives and the next redraw builds fresh shapes.
        circle = null;
        poly = null;
        rangeData = new HashMap<>();
        Map<Object, Object> params = new HashMap<>();
        params.put("token", userToken);
        params.put("department_id", ActivityDygAttend.department_id);
        // On status 200, data holds id, department_id, type and position. Position is a JSON
        // string, parsed into an object for type 1 and an array for type 2. Any other type leaves
        // position unset.
        DygHttpdDispose.submitHttpRequest("http://api.example/mobile_attend/showRange", params, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String Result) {
                // An empty reply only shows a toast and returns before the redraw is requested.
                if (Utils.isEmpty(Result)) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("获取数据失败!", SHOW_TOAST));
                    return;
                }
                try {
                    JSONObject jsonAttResult = new JSONObject(Result);
                    if (jsonAttResult.optString("status").equals("200")) {
                        rangeData.put("id", jsonAttResult.optJSONObject("data").optString("id"));
                        rangeData.put("department_id", jsonAttResult.optJSONObject("data").optString("department_id"));

                        String type = jsonAttResult.optJSONObject("data").optString("type");
                        rangeData.put("type", type);

                        if ("1".equals(type)) {
                            rangeData.put("position", new JSONObject(jsonAttResult.optJSONObject("data").optString("position")));
                        } else if ("2".equals(type)) {
                            rangeData.put("position", new JSONArray(jsonAttResult.optJSONObject("data").optString("position")));
                        }

                    } else {
                        String  error = jsonAttResult.optString("msg");
                        error = Utils.isEmpty(error) ? "该部门未设置打卡范围等！":error;
                        handler.sendMessage(ToastHelp.GetHandlerMsg(error, SHOW_TOAST));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success, after a non-200 status and after a parse exception alike,
                // so any non-empty reply leads to a redraw.
                handler.sendEmptyMessage(CLOSE_SWIP);
                handler.sendEmptyMessage(UPDATE_PAGE);
            }
        });

        //获取用户人脸信息
        Map<Object, Object> map = new HashMap<>();
        map.put("token", userToken);
        // Runs independently of the range request, so the two replies can arrive in either order.
        // On status 200 with data, real_name and the image-host-prefixed face_file fill userClock,
        // which the work buttons then accept.
        DygHttpdDispose.submitHttpRequest("http://api.example/mobile_attend/getUserFaceFile", map, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String Result) {
                if (Utils.isEmpty(Result)){
                    return;
                }
                try {
                    JSONObject jsonAttResult = new JSONObject(Result);
                    JSONObject jsonResult = jsonAttResult.optJSONObject("data");
                    if (jsonAttResult.optString("status").equals("200") && jsonResult != null) {
                        userClock.setUser_name(jsonResult.optString("real_name"));
                        userClock.setFace_url("http://img.example/"+jsonResult.optString("face_file"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Takes a similarity score and a base64 face image, and sends nothing until a location fix
     * exists. Latitude and longitude go as strings. The face fields go as a nested map under
     * face_file_list, with the score as a string; for example, 0.92f becomes "0.92".
     */
    public void uploadAttend(float similar,String faceBase64){
        if (myLatlng == null) { handler.sendMessage(ToastHelp.GetHandlerMsg("定位失败，请稍等！", SHOW_TOAST)); return; }
        Map<Object, Object> params = new HashMap<>();
        params.put("token", userToken);
        params.put("lat", myLatlng.latitude+"");
        params.put("lng", myLatlng.longitude+"");
        //人脸信息
        Map<Object, Object> face = new HashMap<>();
        face.put("similar_degree",String.valueOf(similar));
        face.put("face_file",faceBase64);
        params.put("face_file_list", face);

        DygHttpdDispose.submitHttpRequest("http://api.example/mobile_attend/upload_attend", params, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String Result) {
                try {
                    Log.e("",Result+"");
                    // A null or malformed reply throws and is caught, so no toast appears; any
                    // status other than 200 shows a generic failure toast.
                    JSONObject jsonAttResult = new JSONObject(Result);
                    if (jsonAttResult.optString("status").equals("200")) {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("上传考勤成功!", SHOW_TOAST));
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("获取数据失败!", SHOW_TOAST));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 是否不在打卡范围内
     */
    private boolean isNotInRange(){
        // Defaults to true, so with no area loaded the user counts as outside. If circle is set,
        // the result is the negation of ptInRange; the polygon check runs last and decides
        // whenever poly is set. Example: circle only, point inside, ptInRange returns true, so
        // this returns false and clock-in proceeds.
        boolean isNotIn = true;
        if ( circle != null){
            isNotIn = !AMapHelp.ptInRange(circle,myLatlng);
        }
        if (poly != null){
            isNotIn = ! AMapHelp.ptInPolygon(amaphelp.aMap,poly.getPoints(),myLatlng);
        }

        return isNotIn;
    }

    /**
     * 更新页面
     */
    @Override
    public void update_attend_page() {
        // Reloads the range and face data for whichever department is currently stored in
        // ActivityDygAttend.
        initData();
    }

    @Override
    public void onDestroy() {
        // Unregisters first; attend_page_map is null-checked because onCreateView may never have
        // run.
        watcher.removeOverWatch(this);
        if (attend_page_map != null) {
            attend_page_map.onDestroy();
        }
        super.onDestroy();
    }
}
