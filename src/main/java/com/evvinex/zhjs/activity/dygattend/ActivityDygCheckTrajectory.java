/*
 * Shows the recorded positions of the user named by the user_id extra on an AMap 2D map for a
 * chosen date and time window, alongside the device's own live location. The user picks a date, a
 * start time and an end time through a wheel popup; its confirm button stores the picked text in
 * shared fields and sends a handler message that writes it into a label. The query button reads
 * those labels, builds begin and end timestamps and posts them; the response fills listData and
 * sends UPDATE_PAGE, which draws the polyline and then sends CHANGE_TRAJECTORY to place a marker
 * on one point. Previous and next buttons step a 1-based index through listData.
 */
package com.evvinex.zhjs.activity.dygattend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.service.AMapHelp;
import com.evvinex.zhjs.view.timechoose.DateUtils;
import com.evvinex.zhjs.view.timechoose.JudgeDate;
import com.evvinex.zhjs.view.timechoose.ScreenInfo;
import com.evvinex.zhjs.view.timechoose.WheelMain;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity must be started with extras holding user_id and token; both are sent with every
 * track query.
 */
public class ActivityDygCheckTrajectory extends Activity {

    private TextView trajectory_count_tv;
    private Button trajectory_count_btn1;
    private Button trajectory_count_btn2;
    private Button select_trajectory_btn, trajectory_mylocation_btn;


    private MapView trajectory_page_map;//地图

    private Context context;

    private String user_id;
    /**
     * Message codes for the handler; CLOSE_SWIP is accepted but does nothing.
     */
    private final int UPDATE_PAGE = 1;//轨迹更新
    private final int CLOSE_SWIP = 2;
    private final int SHOW_TOAST = 159;//提示框
    private final int CHANGE_DATE = 101;//选择日期
    private final int CHANGE_START_TIME = 102;//选择开始时间
    private final int CHANGE_END_TIME = 103;//选择结束时间
    private final int CHANGE_TRAJECTORY = 104;//改变单个轨迹
    /**
     * Date and time parts parsed by the handler from the picked text; the hour and minute fields
     * stay at -1 until a time is picked.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int beginHour = -1;
    int beginMinute = -1;
    int endHour = -1;
    int endMinute = -1;
    int cur = 1;
    /**
     * Points of the current query, each a map with string values under lat, lng and created_at; a
     * successful query replaces it with a new list, and a failed one leaves it as it was.
     */
    private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

    private String userToken = "";
    /**
     * myMark follows the device location and trajectoryMarker marks the selected track point; each
     * is moved or removed before a new one is added, so only one of each is kept.
     */
    private Marker myMark = null;
    private LatLng myLatlng = null;//我的经纬度等情况
    private Marker trajectoryMarker = null;
    private Polyline trajectoryLine = null;//当前查询的轨迹线
    private AMapHelp amaphelp;
    /**
     * Cleared after the first successful fix, so only that fix re-centers the camera.
     */
    private boolean isFirstLocation = true;

    /**
     * 1-based index into listData of the marked point; the point shown is
     * listData.get(nowTrajectory - 1).
     */
    private int nowTrajectory = 1;

    private Button time_choose_date;
    private Button time_choose_start;
    private Button time_choose_end;

    private WheelMain wheelMainDate;
    /**
     * Written by the popup's confirm button and read by the handler: YYYYMMDD in the form
     * YYYY年MM月DD日, HHMM as the time part, which the handler splits on a colon.
     */
    private String YYYYMMDD = "";
    private String HHMM = "";//时和分

    /**
     * Raw text returned by the wheel on confirm, before it is reformatted.
     */
    private String beginTime = "";
    private TextView dateSelectText;
    private TextView timeStartSelectText;
    private TextView timeEndSelectText;

    @SuppressLint("SimpleDateFormat")
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        Utils.setStatusBarTheme(this);
        setContentView(R.layout.dyg_activity_check_trajectory);
        this.user_id = this.getIntent().getExtras().getString("user_id");
        this.userToken = this.getIntent().getExtras().getString("token");
        trajectory_page_map = findViewById(R.id.trajectory_page_map);
        // MapView needs the activity's lifecycle calls forwarded; onDestroy forwards the matching
        // destroy call.
        trajectory_page_map.onCreate(savedInstanceState);
        findById();
    }

    /**
     * Binds the views and sets up the map helper with its own location button and zoom controls
     * hidden. The counter starts at 0/0 with both step buttons disabled until a query returns
     * points. Location tracking starts last, after the listeners are attached.
     */
    private void findById() {
        trajectory_count_btn1 = findViewById(R.id.trajectory_count_btn1);
        trajectory_count_btn2 = findViewById(R.id.trajectory_count_btn2);
        trajectory_count_tv = findViewById(R.id.trajectory_count_tv);
        select_trajectory_btn = findViewById(R.id.select_trajectory_btn);
        trajectory_mylocation_btn = findViewById(R.id.trajectory_mylocation_btn);
        time_choose_date = findViewById(R.id.time_choose_date);
        time_choose_start = findViewById(R.id.time_choose_start);
        time_choose_end = findViewById(R.id.time_choose_end);

        dateSelectText = findViewById(R.id.dateSelectText);
        timeStartSelectText = findViewById(R.id.timeStartSelectText);
        timeEndSelectText = findViewById(R.id.timeEndSelectText);


        amaphelp = new AMapHelp(context);
        amaphelp.showMyLocationButton = false;//不显示按钮
        amaphelp.initMapInfo(trajectory_page_map);
        amaphelp.aMap.getUiSettings().setZoomControlsEnabled(false);//设置地图放大缩小按钮是否显示
        this.trajectory_count_tv.setText("0/0");
        this.trajectory_count_btn1.setEnabled(false);
        this.trajectory_count_btn2.setEnabled(false);
        listener();

        initMapLocation();
    }

    /**
     * Starts repeating location updates through AMapHelp with INTERVAL set to 10000; each
     * successful fix updates myLatlng, which the my-location button uses to re-center.
     */
    private void initMapLocation() {
        amaphelp.INTERVAL = 10000;
        amaphelp.initLocation();
        amaphelp.startLocation(new AMapHelp.Amapinterface() {//开始定位等 开始定位
            @Override
            public void Location(AMapLocation location) {
                // Error code 0 is AMap's success code; any other code, or a null location, goes to
                // the failure toast.
                if (location != null && location.getErrorCode() == 0) {//可在其中解析amapLocation获取相应内容。

                    myLatlng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The first fix inflates the marker layout and adds it; later fixes only move
                    // that marker.
                    if (myMark == null) {
                        View viewpin = LayoutInflater.from(context).inflate(R.layout.amap_mark_mylocation, null);
                        myMark = amaphelp.addMapMarker(context, myLatlng, viewpin, true);
                    } else {
                        myMark.setPosition(myLatlng);
                    }

                    // Centering happens once, so later fixes don't pull the camera away from a
                    // track point the user is viewing.
                    if (isFirstLocation) {
                        amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
                        isFirstLocation = false;
                    }

                } else {
                    // context is set to null in onDestroy, so a fix arriving after destruction
                    // shows no toast.
                    if (context != null) {
                        Utils.toastOnTime(3000, context, "定位失败！");
                    }
                }
            }

            @Override
            public void ClickMark(Marker marker) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @SuppressLint("SetTextI18n") @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case CLOSE_SWIP:

                    break;
                case CHANGE_DATE:
                    try {
                        dateSelectText.setText(YYYYMMDD);
                        // Example: YYYY年MM月DD日 becomes YYYY-MM-DD-, so characters 0-4, 5-7 and
                        // 8-10 give year, month and day; a parse failure leaves the old values and
                        // only logs.
                        String timenow = YYYYMMDD.replace("年", "-").replace("月", "-").replace("日", "-");

                        year = Integer.valueOf(timenow.substring(0, 4));
                        month = Integer.valueOf(timenow.substring(5, 7));
                        day = Integer.valueOf(timenow.substring(8, 10));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_START_TIME:
                    try {
                        timeStartSelectText.setText(HHMM);
                        // Example: 08:30 splits into 08 and 30, giving beginHour 8 and beginMinute
                        // 30.
                        String[] nowarray = HHMM.split(":");

                        beginHour = Integer.valueOf(nowarray[0]);
                        beginMinute = Integer.valueOf(nowarray[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_END_TIME:
                    try {
                        timeEndSelectText.setText(HHMM);
                        String[] nowarray = HHMM.split(":");
                        endHour = Integer.valueOf(nowarray[0]);
                        endMinute = Integer.valueOf(nowarray[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_TRAJECTORY:
                    try {
                        // Removing the old marker first leaves only the selected point marked.
                        if (trajectoryMarker != null) {
                            trajectoryMarker.remove();
                            trajectoryMarker = null;
                        }
                        View viewpin = LayoutInflater.from(context).inflate(R.layout.amap_mark_trajectory, null);
                        TextView trajectory_location_time = viewpin.findViewById(R.id.trajectory_location_time);
                        // nowTrajectory is 1-based, so with 10 points and nowTrajectory 3 this
                        // reads index 2 for the time label and position.
                        trajectory_location_time.setText(listData.get(nowTrajectory - 1).get("created_at"));
                        trajectoryMarker = amaphelp.addMapMarker(context, new LatLng(Double.valueOf(listData.get(nowTrajectory - 1).get("lat")), Double.valueOf(listData.get(nowTrajectory - 1).get("lng"))), viewpin, true);

                        // Moves the camera center to the same point; changeLatLng leaves the zoom
                        // level as it is.
                        amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(Double.valueOf(listData.get(nowTrajectory - 1).get("lat")), Double.valueOf(listData.get(nowTrajectory - 1).get("lng")))));
                        // The counter shows position over total, for example 3/10.
                        trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Sent after every query response, including failures. It draws the whole listData
                // as one polyline in place of the previous query's line, resets the position to the
                // first point, and then sends CHANGE_TRAJECTORY to mark that point.
                // Buttons are enabled only when there is at least one point; otherwise the counter
                // shows "0/0".
                case UPDATE_PAGE:
                    try {
                        nowTrajectory = 1;
                        trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());
                        List<LatLng> latlist = new ArrayList<LatLng>();
                        // lat and lng are stored as strings; a value that isn't a number throws
                        // here, and the catch ends the update before the old line is removed.
                        for (int i = 0; i < listData.size(); i++) {
                            latlist.add(new LatLng(Double.valueOf(listData.get(i).get("lat")), Double.valueOf(listData.get(i).get("lng"))));
                        }
                        if (trajectoryLine != null) {
                            trajectoryLine.remove();
                        }
                        // Width 4 and an opaque light blue; with zero points an empty polyline is
                        // still added and kept as the current line.
                        trajectoryLine = amaphelp.aMap.addPolyline(new PolylineOptions().
                                addAll(latlist).width(4).color(Color.argb(255, 79, 202, 254)));

                        if (listData.size() > 0) {
                            trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());
                            trajectory_count_btn1.setEnabled(true);
                            trajectory_count_btn2.setEnabled(true);

                            // Marks the first point through the same path the step buttons use.
                            handler.sendEmptyMessage(CHANGE_TRAJECTORY);

                        } else {
                            trajectory_count_tv.setText("0/0");
                            trajectory_count_btn1.setEnabled(false);
                            trajectory_count_btn2.setEnabled(false);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case SHOW_TOAST:
                    try {
                        Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }

    };

    private void listener() {
        trajectory_count_btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {// 上一个轨迹点
                // Stops at the first point; otherwise steps back one and re-marks.
                if (nowTrajectory == 1) {
                    return;
                } else {
                    nowTrajectory--;
                    handler.sendEmptyMessage(CHANGE_TRAJECTORY);

                }
            }
        });
        trajectory_count_btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下一个轨迹点
                if (nowTrajectory < listData.size()) {
                    nowTrajectory++;
                }
                // Sent even when the index did not move, so at the last point the marker is
                // rebuilt on the same point.
                handler.sendEmptyMessage(CHANGE_TRAJECTORY);
            }
        });

        select_trajectory_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three labels hold the placeholder 未选择 until a pick is confirmed; the date,
                // start and end are checked in that order, and the first missing one stops the
                // query with its own toast.
                String time_begin = "";
                String time_end = "";
                //查询轨迹 参数是开始和结束两个时间字符串
                if (dateSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择需要查询的日期", SHOW_TOAST));
                    return;
                }
                if (timeStartSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择查询开始时间", SHOW_TOAST));
                    return;
                }
                if (timeEndSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择查询结束时间", SHOW_TOAST));
                    return;
                }
                // Example: a label of YYYY年MM月DD日 with start 08:30 gives YYYY-MM-DD 08:30:00; the
                // end is built on the same date, so a window never crosses midnight.
                time_begin = dateSelectText.getText().toString().trim().replace("年", "-").replace("月", "-").replace("日", "") + " " + timeStartSelectText.getText().toString().trim() + ":00";
                time_end = dateSelectText.getText().toString().trim().replace("年", "-").replace("月", "-").replace("日", "") + " " + timeEndSelectText.getText().toString().trim() + ":00";
                selectTrajectory(time_begin, time_end);
            }
        });

        // Does nothing until the first successful fix sets myLatlng.
        trajectory_mylocation_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLatlng != null) {
                    amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
                }
            }
        });

        //选择日期时间
        time_choose_date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are the target label (1 date, 2 start, 3 end), the popup title and
                // which wheel columns show (2 date only, 3 time only).
                showBottomPopupWindow(1, "选择起始日期", 2);
            }
        });
        time_choose_start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomPopupWindow(2, "选择起始时间", 3);
            }
        });
        time_choose_end.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomPopupWindow(3, "选择结束时间", 3);
            }
        });
    }

    /**
     * Posts the window and user, with the token, to the track endpoint. On status 200 the data
     * array replaces listData point by point; any other status toasts the server's msg and keeps
     * the previous listData; a response that fails to parse toasts the raw text. Every path then
     * sends UPDATE_PAGE, so after a failure the previous points are drawn again.
     */
    @SuppressWarnings("deprecation")
    private void selectTrajectory(String begin, String end) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", userToken);
        // Key names are sent exactly as written here, including beging_time.
        map.put("beging_time", begin);
        map.put("u_id", user_id);
        map.put("end_time", end);
        DygHttpdDispose.submitHttpRequest("https://api.attendance.example/mobile_attend/track", map, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String data) {
                try {
                    Log.e("", "" + data);
                    JSONObject jsonobject = new JSONObject(data);
                    if (jsonobject.optString("status").equals("200")) {

                        // A fresh list drops the previous query's points even when the new array
                        // is empty; if data is absent, optJSONArray returns null and the loop
                        // throws into the catch after listData has already been emptied.
                        listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonobject.optJSONArray("data").length(); i++) {
                            HashMap<String, String> mapnow = new HashMap<String, String>();
                            mapnow.put("lat", jsonobject.optJSONArray("data").optJSONObject(i).optString("lat"));
                            mapnow.put("lng", jsonobject.optJSONArray("data").optJSONObject(i).optString("lng"));
                            mapnow.put("created_at", jsonobject.optJSONArray("data").optJSONObject(i).optString("created_at"));
                            listData.add(mapnow);
                        }
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("失败：" + jsonobject.optString("msg"), SHOW_TOAST));
                    }
                } catch (Exception e) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg(data, SHOW_TOAST));
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(UPDATE_PAGE);
            }
        });

    }

    /*
    type: 1日期 2开始时间 3结束时间
    selecttype: 1显示年月日时分 2只显示年月日 3只显示时分
     */
    public void showBottomPopupWindow(int type, String headtitle, int selecttype) {
        // Builds a popup at 80% of the screen width (864 px on a 1080 px screen), centered over
        // the map, and dims the activity to 0.6 alpha while it shows.
        Activity a = (Activity) context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        View contentView = LayoutInflater.from(context).inflate(R.layout.show_popup_window, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, (int) (screenWidth * 0.8), LayoutParams.WRAP_CONTENT);
        ScreenInfo screenInfo = new ScreenInfo(a);
        wheelMainDate = new WheelMain(contentView, true);
        wheelMainDate.screenheight = screenInfo.getHeight();
        String time = DateUtils.today();
        // The wheel starts at the current time; setTime runs only when DateUtils.today() passes
        // the JudgeDate check, and a failed parse keeps the current time.
        Calendar calendar = Calendar.getInstance();
        if (JudgeDate.isDate(time, "yyyy-MM-DD")) {
            try {
                calendar.setTime(new Date(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based and is passed to the wheel unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        wheelMainDate.initDateTimePicker(year, month, day, hour, minute);
        wheelMainDate.getTime();

        // 设置动画效果
        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Focusable with a background drawable lets a touch outside or the back key dismiss the
        // popup, which then runs PopupDismissListener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(this.trajectory_page_map, Gravity.CENTER, 0, 0);
        // 添加PopupWindow窗口关闭事件
        popupWindow.setOnDismissListener(new PopupDismissListener());
        backgroundAlpha(0.6f);
        TextView tv_cancle = contentView.findViewById(R.id.tv_cancle);
        TextView tv_ensure = contentView.findViewById(R.id.tv_ensure);
        TextView tv_title = contentView.findViewById(R.id.tv_pop_title);
        final LinearLayout year_lay = contentView.findViewById(R.id.year_lay);
        final LinearLayout month_lay = contentView.findViewById(R.id.month_lay);
        final LinearLayout day_lay = contentView.findViewById(R.id.day_lay);
        final LinearLayout hour_lay = contentView.findViewById(R.id.hour_lay);
        final LinearLayout mins_lay = contentView.findViewById(R.id.mins_lay);

        // selecttype only changes which wheel columns are visible; the wheel still returns a full
        // date and time, and the confirm button takes both parts.
        switch (selecttype) {
            case 0:
                break;
            case 1:
                year_lay.setVisibility(View.VISIBLE);
                month_lay.setVisibility(View.VISIBLE);
                day_lay.setVisibility(View.VISIBLE);
                hour_lay.setVisibility(View.VISIBLE);
                mins_lay.setVisibility(View.VISIBLE);
                break;
            case 2:
                year_lay.setVisibility(View.VISIBLE);
                month_lay.setVisibility(View.VISIBLE);
                day_lay.setVisibility(View.VISIBLE);
                hour_lay.setVisibility(View.GONE);
                mins_lay.setVisibility(View.GONE);
                break;
            case 3:
                year_lay.setVisibility(View.GONE);
                month_lay.setVisibility(View.GONE);
                day_lay.setVisibility(View.GONE);
                hour_lay.setVisibility(View.VISIBLE);
                mins_lay.setVisibility(View.VISIBLE);
                break;
        }

        tv_title.setText(headtitle);

        tv_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
        tv_ensure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // YYYYMMDD and HHMM are both refreshed on every confirm; type only picks which
                // handler message reads them, so a time pick also overwrites YYYYMMDD without
                // changing the date label.
                beginTime = wheelMainDate.getTime();
                try {
                    // The text is reformatted with DateUtils.yyyyMMddHHmm and split at the space
                    // into a dash-separated date and the time part.
                    String[] beginArray = DateUtils.formateStringH(beginTime, DateUtils.yyyyMMddHHmm).split(" ");
                    String[] last_strArray = beginArray[0].split("-");
                    YYYYMMDD = last_strArray[0] + "年" + last_strArray[1] + "月" + last_strArray[2] + "日";
                    HHMM = beginArray[1];
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            handler.sendEmptyMessage(CHANGE_DATE);
                            break;
                        case 2:
                            handler.sendEmptyMessage(CHANGE_START_TIME);
                            break;
                        case 3:
                            handler.sendEmptyMessage(CHANGE_END_TIME);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also reached after a failed parse, so the popup closes and the dimming is undone
                // either way.
                popupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * Sets the alpha of the whole activity window: 0.6 while a popup shows, 1 to restore it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        ((Activity) context).getWindow().setAttributes(lp);
    }

    /**
     * 添加PopupWindow窗口关闭事件，主要是实现关闭时改变背景的透明度
     */
    class PopupDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Restores full opacity however the popup closed, covering outside taps and the back
            // key as well as the two buttons.
            backgroundAlpha(1f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with trajectory_page_map.onCreate so the map view ends its lifecycle with the
        // activity.
        trajectory_page_map.onDestroy();
        context = null;
    }
}
