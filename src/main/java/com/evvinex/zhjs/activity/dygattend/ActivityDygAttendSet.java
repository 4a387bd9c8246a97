/*
 * Lets a user view, draw, save or delete a department's attendance area on an AMap 2D map.
 * onCreate reads department_id and token from the intent extras. findById then sets up the map,
 * loads the saved area with initData, wires the buttons in listener and starts periodic location
 * updates. The saved area is held in rangeData and drawn by the handler's UPDATE_PAGE case, while
 * RangType and draggable markers describe an unsaved circle or four-point polygon that
 * mapMarkDragClick reshapes live. Saving posts to setRange and deleting posts to delRange; both
 * end by calling initData again, so the buttons and map follow the server's latest answer.
 */
package com.evvinex.zhjs.activity.dygattend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.help.Dialog_Help;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.service.AMapHelp;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类介绍：考勤范围设置
 */
public class ActivityDygAttendSet extends Activity {
    /**
     * This activity itself; onDestroy sets it to null, and the location callback checks it before
     * showing its failure toast.
     */
    private Context context;
    private MapView setting_rang_map;
    private Button setting_circle_btn, setting_polygon_btn, setting_cancel_btn, setting_sure_btn,//两个图形选择，和取消、确定按钮
            delete_rang_btn; //删除按钮
    private ImageView cancel_img;//取消按钮

    /**
     * Message codes handled by handler; they must stay distinct so a toast message is never taken
     * for a redraw.
     */
    private final int UPDATE_PAGE = 1;
    private final int SHOW_TOAST = 159;

    /**
     * Owns the map object aMap, through which every overlay, listener and camera move in this
     * screen goes.
     */
    private AMapHelp aMaphelp;
    private AMapLocation mamapLocation; //定位类，用来更新本地位置
    /**
     * Filled by initData with the keys id, department_id, type and position, where position is a
     * JSONObject for type "1" and a JSONArray for type "2". An empty map means no saved range: the
     * save button then allows saving and the delete button refuses.
     */
    private HashMap<Object, Object> rangeData = new HashMap<>();//接受服务器返回的数据（生成对象）
    private String userToken = "";
    /**
     * myMark is created once and then moved; it is reset to null whenever the map is cleared so it
     * can be re-added.
     */
    private Marker myMark = null; //显示用户位置
    /**
     * myLatlng is the latest successful fix; nowLatlng is the map centre when the camera last
     * stopped moving, and new shapes start there.
     */
    private LatLng myLatlng = null, nowLatlng = null;
    private boolean isFirstLocation = true; //首次进入更新位置到用户当前位置
    private String department_id = "";
    /**
     * Options of the saved range last drawn by UPDATE_PAGE; both are reset to null each time the
     * map is cleared.
     */
    private CircleOptions circle = null;
    private PolygonOptions poly = null;

    /**
     * Starting radius in metres for a new circle; after any drag the radius is the measured
     * distance between the two circle markers instead.
     */
    double circleRadius = 200;
    Circle circleRang = null; //实时画出来的圆形轮廓
    Marker circleCenter, circleSide; //实时画出来的圆形轮廓的圆心marker
    Polygon polygon = null; //实时画出来的多边形轮廓
    /**
     * Corner markers of the editable polygon; their numbering fixes the point order used when
     * drawing and saving.
     */
    Marker PolygonControl1, PolygonControl2, PolygonControl3, PolygonControl4; //实时画出来的多边形轮廓的四个marker
    /**
     * Also sent as "type" when saving, so the values 1 and 2 must match the types initData reads
     * back from the server.
     */
    private int RangType = 0;  //1,圆形 2,多边形 0，没有动作

    /***** 生命周期函数 *****/
    /**
     * 创建生命周期函数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        Utils.setStatusBarTheme(this);
        setContentView(R.layout.dyg_activity_attend_set);

        //获取参数
        Bundle bundle = getIntent().getExtras();
        // Without extras both fields keep their empty initial values, and the save button then
        // refuses with an error toast.
        if (bundle != null) {
            department_id = bundle.getString("department_id");
            userToken = bundle.getString("token");
        }

        //显示地图
        setting_rang_map = findViewById(R.id.setting_rang_map);
        // The MapView receives its onCreate before findById passes it to the map helper.
        setting_rang_map.onCreate(savedInstanceState);// 此方法必须重写
        findById();

    }

    /**
     * 生命周期回调（摧毁时）
     **/
    @Override
    protected void onDestroy() {
        // The MapView is given its own onDestroy to release the map along with the activity.
        super.onDestroy();
        if (setting_rang_map != null)
            setting_rang_map.onDestroy();
        context = null;
    }


    /***** 控件初始化 相关函数 *****/
    /***
     * 寻找、并设置控件属性
     */
    private void findById() {
        setting_sure_btn = findViewById(R.id.setting_sure_btn);//确定按钮
        setting_cancel_btn = findViewById(R.id.setting_cancel_btn);//清楚范围按钮
        delete_rang_btn = findViewById(R.id.delete_rang_btn); //删除设置好的考勤范围
        setting_polygon_btn = findViewById(R.id.setting_polygon_btn); //画多边形
        setting_circle_btn = findViewById(R.id.setting_circle_btn); //画圆形
        cancel_img = findViewById(R.id.clock_range_setting_cancel_img);

        //地图初始化
        aMaphelp = new AMapHelp(context);
        aMaphelp.showMyLocationButton = false;
        aMaphelp.initMapInfo(setting_rang_map);
        aMaphelp.aMap.getUiSettings().setZoomControlsEnabled(false);//去掉缩放按钮
        aMaphelp.aMap.setOnMarkerDragListener(mapMarkDragClick);

        //初始化数据
        initData();
        //监听
        listener();
        //初始化地图位置
        initMapLocation();
    }


    /***** 定位 相关函数 *****/
    //初始化地图位置
    private void initMapLocation() {
        //初始化地图参数
        aMaphelp.INTERVAL = 10000; //设置10秒定位一次
        aMaphelp.initLocation(); //定位
        //接口回调
        aMaphelp.startLocation(new AMapHelp.Amapinterface() {
            @Override
            public void Location(AMapLocation location) {
                // Every fix is stored, even a failed one. An error code of 0 means success; the
                // user marker is then created on the first success and only moved afterwards, so
                // repeated fixes never stack markers.
                mamapLocation = location;
                if (location != null && location.getErrorCode() == 0) {
                    //设置mark点，位置和头像
                    myLatlng = new LatLng(location.getLatitude(), location.getLongitude());//位置信息
                    if (myMark == null) {
                        View view = LayoutInflater.from(context).inflate(R.layout.amap_mark_mylocation, null);//头像信息
                        myMark = aMaphelp.addMapMarker(context, myLatlng, view, true);
                    } else {
                        myMark.setPosition(myLatlng);
                    }
                    //地图移动到目标位置
                    if (isFirstLocation) {
                        // Only the first successful fix recentres the camera, so later fixes every
                        // ten seconds do not undo the user's panning while they pick where to
                        // draw.
                        aMaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
                        isFirstLocation = false;
                    }
                } else {
                    if (context != null) {
                        Utils.toastOnTime(3000, context, "定位失败！");
                    }
                }
            }
            @Override
            public void ClickMark(Marker marker) {

            }
        });
        aMaphelp.aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // nowLatlng is set only when a camera move finishes, so the drawing buttons report
                // a location failure until the map has settled once. Shapes start at the map
                // centre, which is not necessarily the user's position.
                nowLatlng = cameraPosition.target;
            }
        });
    }


    /*** 监听函数 ***/
    /**
     * 监听
     */
    private void listener() {
        //取消按钮
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //删除设置好的考勤范围按钮
        delete_rang_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is offered only when initData loaded a range id; otherwise a toast says
                // there is nothing to delete.
                if (rangeData.get("id") != null) {
                    deleteDialog = new Dialog_Help(context, "删除范围", "确认删除已经设置好的考勤范围吗？",
                            new Dialog_Help.LeaveMyDialogListener() {
                                @Override
                                public void onClick(View view) {
                                    switch (view.getId()) {
                                        // Only the confirm button starts deleteRang; any other
                                        // button just closes the dialog.
                                        case R.id.dialog_btn_igonre: //确定按钮
                                            deleteRang(rangeData.get("id").toString());
                                            break;
                                        default:
                                            break;
                                    }
                                    deleteDialog.dismiss();
                                }
                            });
                    deleteDialog.show();
                    // Button type, outside-touch cancelling and labels are applied after show().
                    deleteDialog.setBtnType(true);
                    deleteDialog.setCanceledOnTouchOutside(true);
                    deleteDialog.setBtnText("删除", "取消");
                } else {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("当前没有设置考勤范围，无法删除!", SHOW_TOAST));
                }

            }
        });

        //设置画圆形考勤范围
        setting_circle_btn.setOnClickListener(new View.OnClickListener() {
            // Both drawing buttons need nowLatlng, so they wait for the first finished camera
            // move.
            @Override
            public void onClick(View v) {
                //验证有没有定位信息
                if (nowLatlng == null) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("定位失败，请稍等！", SHOW_TOAST));
                } else {
                    Toast.makeText(context, "提示：长按拖动标记点设置考勤范围", Toast.LENGTH_LONG).show();
                    //改变标记
                    RangType = 1;

                    // 生成圆形轮廓以及圆心
                    clearAllpolygon();
                    // Any earlier shape is removed first, so switching modes or pressing the same
                    // button twice leaves no stale markers or outlines.
                    circleRang = aMaphelp.aMap.addCircle(AMapHelp.createCircle(nowLatlng, circleRadius));
                    //圆心marker
                    circleCenter = aMaphelp.aMap.addMarker(new MarkerOptions().position(nowLatlng));
                    //圆上一点marker
                    circleSide = aMaphelp.aMap.addMarker(new MarkerOptions().position(new LatLng(nowLatlng.latitude + (circleRadius / 111110), nowLatlng.longitude)));
                    //监听器响应，设置mark可拖动
                    circleCenter.setDraggable(true);
                    circleSide.setDraggable(true);

                    //设置保存按钮可见
                    setting_cancel_btn.setVisibility(View.VISIBLE);
                    setting_sure_btn.setVisibility(View.VISIBLE);
                }
            }
        });

        //设置画多边形考勤范围
        setting_polygon_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //验证有没有定位信息
                if (nowLatlng == null) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("定位失败，请稍等！", SHOW_TOAST));
                } else {
                    Toast.makeText(context, "提示：长按拖动标记点设置考勤范围", Toast.LENGTH_LONG).show();
                    //改变标记
                    RangType = 2;

                    // 生成多边形轮廓以及控制mark
                    clearAllpolygon();
                    ArrayList<LatLng> polyLatlngList = new ArrayList<>();
                    //设置默认的多边形
                    polyLatlngList.add(new LatLng(nowLatlng.latitude - 0.003, nowLatlng.longitude - 0.003));
                    polyLatlngList.add(new LatLng(nowLatlng.latitude + 0.003, nowLatlng.longitude - 0.003));
                    polyLatlngList.add(new LatLng(nowLatlng.latitude + 0.003, nowLatlng.longitude + 0.003));
                    polyLatlngList.add(new LatLng(nowLatlng.latitude - 0.003, nowLatlng.longitude + 0.003));
                    //设置marker
                    PolygonControl1 = aMaphelp.aMap.addMarker(new MarkerOptions().position(polyLatlngList.get(0)));
                    PolygonControl1.setDraggable(true);
                    PolygonControl2 = aMaphelp.aMap.addMarker(new MarkerOptions().position(polyLatlngList.get(1)));
                    PolygonControl2.setDraggable(true);
                    PolygonControl3 = aMaphelp.aMap.addMarker(new MarkerOptions().position(polyLatlngList.get(2)));
                    PolygonControl3.setDraggable(true);
                    PolygonControl4 = aMaphelp.aMap.addMarker(new MarkerOptions().position(polyLatlngList.get(3)));
                    PolygonControl4.setDraggable(true);

                    //设置多边形
                    polygon = aMaphelp.aMap.addPolygon(AMapHelp.createPolygon(polyLatlngList));

                    //设置保存按钮可见
                    setting_cancel_btn.setVisibility(View.VISIBLE);
                    setting_sure_btn.setVisibility(View.VISIBLE);
                }
            }
        });

        //设置取消删除按钮
        setting_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RangType 0 means no unsaved shape exists. Clearing removes the shape and hides
                // the save and clear buttons until a drawing button shows them again.
                if (RangType == 0) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("无预设考勤范围清除！", SHOW_TOAST));
                } else {
                    //清除所有点和线等等
                    clearAllpolygon();
                    //初始化
                    RangType = 0;

                    //刷新地图
                    setting_rang_map.refreshDrawableState();
                    //设置保存按钮隐藏
                    setting_cancel_btn.setVisibility(View.INVISIBLE);
                    setting_sure_btn.setVisibility(View.INVISIBLE);
                }
            }
        });

        //设置确定按钮按钮
        setting_sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs both intent values. It refuses while rangeData is non-empty, so an
                // existing range must be deleted first, and it also refuses while nothing is
                // drawn.
                if (!Utils.isEmpty(userToken) && !Utils.isEmpty(department_id)) {
                    //判断是否已经有设置好考勤范围
                    if (rangeData.size() != 0) {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("部门已设置打卡范围，请先删除范围后再试！", SHOW_TOAST));
                    } else {
                        //判断是否已经画出范围
                        if (RangType == 0) {
                            handler.sendMessage(ToastHelp.GetHandlerMsg("请先设置好考勤范围！", SHOW_TOAST));
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("token", userToken);
                            map.put("type", String.valueOf(RangType));
                            map.put("department_id", department_id);
                            // A circle is sent as one JSON object with radius, lng and lat as
                            // strings, such as {"radius":"200.0","lng":"…","lat":"…"}. A polygon
                            // is sent as an array of four {lat, lng} objects. Either one is sent
                            // as a string under "position", in the form initData parses back.
                            if (RangType == 1) {
                                JSONObject positionJson = new JSONObject();
                                try {
                                    positionJson.put("radius", circleRang.getRadius() + "");
                                    positionJson.put("lng", circleRang.getCenter().longitude + "");
                                    positionJson.put("lat", circleRang.getCenter().latitude + "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                map.put("position", positionJson.toString());
                            } else if (RangType == 2) {
                                JSONArray positionArray = new JSONArray();
                                // The count is fixed at four to match the four control markers,
                                // whose positions make up the polygon's points.
                                for (int i = 0; i < 4; i++) {
                                    JSONObject positionJson = new JSONObject();
                                    try {
                                        positionJson.put("lat", polygon.getPoints().get(i).latitude + "");
                                        positionJson.put("lng", polygon.getPoints().get(i).longitude + "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    positionArray.put(positionJson);
                                }
                                map.put("position", positionArray.toString());
                            }
                            setRang(map);
                        }
                    }
                } else {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("操作失败，无设置对象信息，重新打开后再试！", SHOW_TOAST));
                }
            }
        });
    }

    /**
     * 清除当前的考勤范围图，包括圆和点
     */
    private void clearAllpolygon() {
        // Circle and polygon removal sit in separate try blocks. When no circle exists,
        // circleRang.remove() throws and is caught, and the polygon block still runs; the same
        // holds the other way round.
        try {
            circleRang.remove();
            circleCenter.remove();
            circleSide.remove();
            circleRang = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PolygonControl1.remove();
            PolygonControl2.remove();
            PolygonControl3.remove();
            PolygonControl4.remove();
            polygon.remove();
            polygon = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*** 接口 ***/
    /**
     * 标注拖动的接口函数
     */
    AMap.OnMarkerDragListener mapMarkDragClick = new AMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            //拖动圆时，更新半径
            if (marker.equals(circleCenter) || marker.equals(circleSide)) {
                circleRang.setCenter(circleCenter.getPosition());
                circleRang.setRadius(AMapUtils.calculateLineDistance(circleCenter.getPosition(), circleSide.getPosition()));
            } else if (marker.equals(PolygonControl1) || marker.equals(PolygonControl2) || marker.equals(PolygonControl3) || marker.equals(PolygonControl4)) {
                // All four positions are re-read on every drag event, so the outline follows the
                // moving corner as it is dragged.
                ArrayList<LatLng> latlngs = new ArrayList<>();
                latlngs.add(PolygonControl1.getPosition());
                latlngs.add(PolygonControl2.getPosition());
                latlngs.add(PolygonControl3.getPosition());
                latlngs.add(PolygonControl4.getPosition());
                polygon.setPoints(latlngs);
            }
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
        }
    };


    /*** HTTP 操作 ***/
    /**
     * 发起删除请求
     */
    private void deleteRang(String range_id) {
        // rangeData is emptied before the request, so until initData reloads it, the delete and
        // save buttons both behave as if no range were saved.
        rangeData.clear();
        Map<String, Object> map = new HashMap<>();
        map.put("token", userToken);
        map.put("id", range_id);

        //http请求...删除考勤范围
        String httpUrl = "https://attend.example/mobile_attend/delRange";
        DygHttpdDispose.submitHttpRequest(httpUrl, map, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String data) {
                try {
                    //处理数据
                    JSONObject obj = new JSONObject(data);
                    // The status is compared as the string "200"; any other or missing value shows
                    // the server's msg. Whatever the outcome, even after a parse error, initData
                    // reloads the page state.
                    if (obj.optString("status").equals("200")) {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("范围已删除", SHOW_TOAST));
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("删除失败:" + obj.optString("msg"), SHOW_TOAST));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //更新页面
                initData();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Clearing first means a failed or non-200 response leaves rangeData empty, which the sure
        // button treats as "no range set" and the delete button as nothing to delete.
        rangeData.clear();
        // The query names the department whose saved range should be shown.
        Map<String, Object> map = new HashMap<>();
        map.put("token", userToken);
        map.put("department_id", department_id);

        //http请求...获取部门已设置的考勤范围
        String httpUrl = "https://attend.example/mobile_attend/showRange";
        DygHttpdDispose.submitHttpRequest(httpUrl, map, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String data) {
                try {
                    //处理数据
                    JSONObject obj = new JSONObject(data);
                    if (obj.optString("status").equals("200")) {
                        // A missing "data" object makes optJSONObject return null, and the
                        // resulting exception is caught. The position string is parsed into a
                        // JSONObject or a JSONArray by type, which is the form the handler casts
                        // it to.
                        rangeData.put("id", obj.optJSONObject("data").optString("id"));
                        rangeData.put("department_id", obj.optJSONObject("data").optString("department_id"));
                        rangeData.put("type", obj.optJSONObject("data").optString("type"));
                        if (obj.optJSONObject("data").optString("type").equals("1")) {
                            rangeData.put("position", new JSONObject(obj.optJSONObject("data").optString("position")));
                        } else if (obj.optJSONObject("data").optString("type").equals("2")) {
                            rangeData.put("position", new JSONArray(obj.optJSONObject("data").optString("position")));
                        }
                        // With a saved range only the delete button is shown. Otherwise the two
                        // drawing buttons are shown, and save and clear stay hidden until a shape
                        // is drawn.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setting_circle_btn.setVisibility(View.INVISIBLE);
                                setting_polygon_btn.setVisibility(View.INVISIBLE);
                                setting_cancel_btn.setVisibility(View.INVISIBLE);
                                setting_sure_btn.setVisibility(View.INVISIBLE);
                                delete_rang_btn.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // Prefixing "" makes the toast text a plain string built from msg;
                        // optString yields an empty string when msg is absent.
                        handler.sendMessage(ToastHelp.GetHandlerMsg("" + obj.optString("msg"), SHOW_TOAST));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setting_circle_btn.setVisibility(View.VISIBLE);
                                setting_polygon_btn.setVisibility(View.VISIBLE);
                                setting_cancel_btn.setVisibility(View.INVISIBLE);
                                setting_sure_btn.setVisibility(View.INVISIBLE);
                                delete_rang_btn.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // UPDATE_PAGE is sent even after a parse error, so the map is always cleared and
                // redrawn from whatever rangeData holds.
                handler.sendEmptyMessage(UPDATE_PAGE);
            }
        });
    }

    private void setRang(Map<String, Object> map) {
        //http请求...提交考勤范围
        String httpUrl = "https://attend.example/mobile_attend/setRange";
        // Receives the parameter map built by the save button: token, type, department_id and
        // position.
        DygHttpdDispose.submitHttpRequest(httpUrl, map, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String data) {
                try {
                    //处理数据
                    JSONObject obj = new JSONObject(data);
                    if (obj.optString("status").equals("200")) {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("设置成功", SHOW_TOAST));
                        // RangType is reset only on success. Either way, the following initData
                        // redraw clears any drawn shape, because UPDATE_PAGE calls aMap.clear().
                        RangType = 0;
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("设置失败:" + obj.optString("msg"), SHOW_TOAST));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //刷新页面
                initData();
            }
        });
    }


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The bundle is read for every message, but only SHOW_TOAST uses it.
            Bundle data = msg.getData();
            switch (msg.what) {
                case UPDATE_PAGE:
                    //设置地图中的范围
                    try {
                        //删除已经存在的多边以及预设多边形
                        aMaphelp.aMap.clear();
                        circle = null;
                        poly = null;
                        myMark = null;
                        //设置用户位置
                        if (myLatlng != null) {
                            //增加一个我的位置标签
                            View view = LayoutInflater.from(context).inflate(R.layout.amap_mark_mylocation, null);//头像信息
                            myMark = aMaphelp.addMapMarker(context, myLatlng, view, true);
                        }
                        //获取数据选择方式设置范围
                        if (rangeData.get("type").equals("1")) {
                            JSONObject positionJson = (JSONObject) rangeData.get("position");
                            LatLng lngJson = new LatLng(Double.valueOf(positionJson.optString("lat")),Double.valueOf(positionJson.optString("lng")));
                            aMaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(lngJson));
                            circle = AMapHelp.createCircle(lngJson, Double.valueOf(positionJson.optString("radius")));
                            aMaphelp.aMap.addCircle(circle);
                        } else if (rangeData.get("type").equals("2")) {
                            JSONArray positionArray = (JSONArray) rangeData.get("position");
                            ArrayList<LatLng> jsonLatlngs = new ArrayList<LatLng>();
                            // Every stored point is drawn here, with no fixed count of four.
                            for (int i = 0; i < positionArray.length(); i++) {
                                jsonLatlngs.add(new LatLng(Double.valueOf(positionArray.optJSONObject(i).optString("lat")),Double.valueOf(positionArray.optJSONObject(i).optString("lng"))));
                            }
                            poly = AMapHelp.createPolygon(jsonLatlngs);
                            aMaphelp.aMap.addPolygon(poly);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_TOAST:
                    try {
                        // The toast text is read from the "data" key of the message bundle.
                        Toast.makeText(context, data.getString("data"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Kept in a field so the dialog's own listener can dismiss the same dialog after handling a
     * click.
     */
    Dialog_Help deleteDialog; //删除清空对话框
}
