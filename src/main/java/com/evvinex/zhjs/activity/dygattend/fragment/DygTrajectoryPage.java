/*
 * Lets the user pick a date plus a start and end time, asks a tracking service for the positions
 * recorded in that window, draws them as one line on a 2D map, and steps through the points one at
 * a time with a marker and an "n/total" counter. The picker popup's ensure button stores its
 * choice in YYYYMMDD and HHMM and posts a message; the handler, on the main thread, copies it into
 * the labels, and the query button later reads those labels back to build the request times. The
 * network callback fills listData and posts UPDATE_PAGE, which redraws the line, resets
 * nowTrajectory to 1 and posts CHANGE_TRAJECTORY to place the point marker. Separately, location
 * fixes move an own-position marker and centre the camera only on the first fix.
 */
package com.evvinex.zhjs.activity.dygattend.fragment;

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
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.DygHttpdDispose;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.activity.dygattend.help.Watched;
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
 * The lint suppression covers the two-argument constructor; a recreated fragment goes through the
 * no-argument one, so the token also travels in the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class DygTrajectoryPage extends Fragment implements InterfaceClass.AppOverWatch {

    private Button trajectory_count_btn1, trajectory_count_btn2;
    private TextView trajectory_count_tv;
    private Button select_trajectory_btn, trajectory_mylocation_btn, time_choose_date, time_choose_start, time_choose_end;
    private MapView trajectory_page_map;
    private TextView dateSelectText, timeStartSelectText, timeEndSelectText;//选择时间显示
    private WheelMain wheelMainDate;
    private Context context;

    /**
     * Codes for messages posted to the handler below; CLOSE_SWIP is accepted but does nothing.
     */
    private static final int UPDATE_PAGE = 1;
    private static final int CLOSE_SWIP = 2;
    private static final int SHOW_TOAST = 159;
    private static final int CHANGE_DATE = 101;
    private static final int CHANGE_START_TIME = 102;
    private static final int CHANGE_END_TIME = 103;
    private static final int CHANGE_TRAJECTORY = 104;
    /**
     * The date and time parts are written by the handler when a pick is confirmed, with -1 meaning
     * no time picked yet; the query itself is built from the label texts.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int beginHour = -1;
    int beginMinute = -1;
    int endHour = -1;
    int endMinute = -1;
    int cur = 1;

    private AMapHelp amaphelp;
    /**
     * Each entry holds the "lat", "lng" and "created_at" strings of one returned point, in server
     * order. A successful query replaces the whole list; a failed one keeps the previous list,
     * which UPDATE_PAGE then redraws.
     */
    private ArrayList<HashMap<String, String>> listData = new ArrayList<>();
    private String userToken = "";
    /**
     * Registered in onCreateView and removed in onDestroy, so this page receives
     * update_attend_page only while its view exists.
     */
    private final Watched watcher = new Watched();

    public DygTrajectoryPage() {
    }

    /**
     * Both values are set directly for immediate use, and the token is also put in the arguments
     * so onAttach can restore it after the system recreates the fragment.
     */
    public DygTrajectoryPage(Context context, String userToken) {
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
        // Requires arguments to be present; only the two-argument constructor sets them.
        this.userToken = getArguments().getString("token");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dyg_fragment_attend_trajectory, container, false);
        findviewID(view, savedInstanceState);
        watcher.addOverWatch(this);
        return view;
    }

    @SuppressLint("ResourceAsColor")
    private void findviewID(View view, Bundle savedInstanceState) {
        trajectory_count_btn1 = view.findViewById(R.id.trajectory_count_btn1);
        trajectory_count_btn2 = view.findViewById(R.id.trajectory_count_btn2);
        trajectory_count_tv = view.findViewById(R.id.trajectory_count_tv);
        select_trajectory_btn = view.findViewById(R.id.select_trajectory_btn);
        trajectory_mylocation_btn = view.findViewById(R.id.trajectory_mylocation_btn);
        time_choose_date = view.findViewById(R.id.time_choose_date);
        time_choose_start = view.findViewById(R.id.time_choose_start);
        time_choose_end = view.findViewById(R.id.time_choose_end);
        trajectory_page_map = view.findViewById(R.id.trajectory_page_map);
        // The MapView must receive onCreate with the saved state before the helper uses its map;
        // onDestroy is forwarded to it later.
        trajectory_page_map.onCreate(savedInstanceState);
        dateSelectText = view.findViewById(R.id.dateSelectText);
        timeStartSelectText = view.findViewById(R.id.timeStartSelectText);
        timeEndSelectText = view.findViewById(R.id.timeEndSelectText);

        // showMyLocationButton is set before initMapInfo so the setting is in place when the map
        // is configured.
        amaphelp = new AMapHelp(context);
        amaphelp.showMyLocationButton = false;
        amaphelp.initMapInfo(trajectory_page_map);
        amaphelp.aMap.getUiSettings().setZoomControlsEnabled(false);

        // Step buttons stay disabled and the counter reads 0/0 until a query returns at least one
        // point.
        trajectory_count_tv.setText("0/0");
        trajectory_count_btn1.setEnabled(false);
        trajectory_count_btn2.setEnabled(false);

        listener();
        initMapLocation();
    }

    /**
     * Cleared after the first successful fix, so later fixes move only the marker and do not pull
     * the camera away from a trajectory being browsed.
     */
    private boolean isFirstLocation = true;
    private void initMapLocation() {
        // The interval is set before the client is initialised and started.
        amaphelp.INTERVAL = 10000;
        amaphelp.initLocation();

        amaphelp.startLocation(new AMapHelp.Amapinterface() {
            @Override
            public void Location(AMapLocation amapLocation) {
                // An error code of 0 means the fix succeeded; any other code, or a null location,
                // shows the failure toast.
                if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                    myLatlng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    //自定义View
                    if (myMark == null) {
                        // The own-position marker is inflated and added once, then only moved on
                        // later fixes.
                        View mylocView = LayoutInflater.from(context).inflate(R.layout.amap_mark_mylocation, null);
                        myMark = amaphelp.addMapMarker(context, myLatlng, mylocView, true);
                    } else {
                        myMark.setPosition(myLatlng);
                    }
                    if (isFirstLocation) {
                        amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
                        isFirstLocation = false;
                    }
                } else {
                    // getActivity is null once the fragment is detached, and the toast is then
                    // skipped.
                    if (getActivity() != null)
                        Utils.toastOnTime(3000, getActivity(), "定位失败！");
                }
            }

            @Override
            public void ClickMark(Marker marker) {

            }
        });
    }

    private void listener() {
        trajectory_count_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous never goes below point 1; next stops at listData.size(). Example: with
                // 5 points and nowTrajectory at 5, next leaves it at 5 and re-posts
                // CHANGE_TRAJECTORY, which redraws the same marker.
                if (nowTrajectory != 1) {
                    nowTrajectory--;
                    handler.sendEmptyMessage(CHANGE_TRAJECTORY);
                }
            }
        });

        trajectory_count_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nowTrajectory < listData.size()) {
                    nowTrajectory++;
                }
                handler.sendEmptyMessage(CHANGE_TRAJECTORY);
            }
        });

        select_trajectory_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels hold placeholder text until a pick is confirmed; the first label
                // still unset produces a toast, and no request is sent.
                if (dateSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择需要查询的日期", SHOW_TOAST));
                } else if (timeStartSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择查询开始时间", SHOW_TOAST));
                } else if (timeEndSelectText.getText().toString().trim().equals("未选择")) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("请选择查询结束时间", SHOW_TOAST));
                } else {
                    // The Chinese date markers are turned into dashes and seconds are appended, so
                    // a label "YYYY年MM月DD日" with start "08:30" becomes "YYYY-MM-DD 08:30:00".
                    String beginDateTime = dateSelectText.getText().toString().trim().replace("年", "-").replace("月", "-").replace("日", "") + " " + timeStartSelectText.getText().toString().trim() + ":00";
                    String endDateTime = dateSelectText.getText().toString().trim().replace("年", "-").replace("月", "-").replace("日", "") + " " + timeEndSelectText.getText().toString().trim() + ":00";
                    selectTrajectory(beginDateTime, endDateTime);
                }
            }
        });

        trajectory_mylocation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentres on the last fix stored by the location callback.
                amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLatlng));
            }
        });

        time_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument chooses which label the confirmed value fills (1 date, 2
                // start, 3 end); the last chooses the visible wheels (2 date only, 3 hour and
                // minute only).
                showBottomPopupWindow(1, "选择起始日期", 2);
            }
        });

        time_choose_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomPopupWindow(2, "选择起始时间", 3);
            }
        });

        time_choose_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomPopupWindow(3, "选择结束时间", 3);
            }
        });

    }

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Posts the token and both time strings. The callback treats a status of "200" as success and
     * copies three fields of each data element as strings; any other status shows the server's
     * msg. A parse failure shows the raw response instead. UPDATE_PAGE is posted in every case, so
     * the map is redrawn from whatever listData holds.
     */
    private void selectTrajectory(String beginTimeStr, String endTimeStr) {
        String url = "http://track-service.example/mobile_attend/track";
        Map params = new HashMap();
        params.put("token", userToken);
        params.put("beging_time", beginTimeStr);
        params.put("end_time", endTimeStr);
        DygHttpdDispose.submitHttpRequest(url, params, "utf-8", new InterfaceClass.DygHttpResult() {
            @Override
            public void result(String str) {
                try {
                    Log.e("", "" + str);
                    JSONObject json = new JSONObject(str);
                    if (json.optString("status").equals("200")) {
                        listData = new ArrayList<>();
                        // If "data" is absent, optJSONArray returns null and the exception path
                        // shows the raw response.
                        for (int i = 0; i < json.optJSONArray("data").length(); i++) {
                            HashMap<String, String> newItem = new HashMap<>();
                            newItem.put("lat", json.optJSONArray("data").optJSONObject(i).optString("lat"));
                            newItem.put("lng", json.optJSONArray("data").optJSONObject(i).optString("lng"));
                            newItem.put("created_at", json.optJSONArray("data").optJSONObject(i).optString("created_at"));
                            listData.add(newItem);
                        }
                    } else {
                        handler.sendMessage(ToastHelp.GetHandlerMsg("失败：" + json.optString("msg"), SHOW_TOAST));
                    }
                } catch (Exception e) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg(str, SHOW_TOAST));
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(UPDATE_PAGE);
            }
        });
    }


    /**
     * 显示底部时间选择器
     * mode:1,选择年月日时分、2、选择年月日、3、时间选择
     */
    public void showBottomPopupWindow(int position, String title, int mode) {
        // 一个自定义的布局，作为显示的内容
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        View view = LayoutInflater.from(context).inflate(R.layout.show_popup_window, null);
        // The popup is 80% of the screen width, for example 864 px on a 1080 px wide screen.
        final PopupWindow mpopupWindow = new PopupWindow(view, (int) (width * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);

        //获取屏幕高度
        Activity mactivity = (Activity) context;
        ScreenInfo screenInfo = new ScreenInfo(mactivity);
        wheelMainDate = new WheelMain(view, true);
        wheelMainDate.screenheight = screenInfo.getHeight();

        // The wheels start at the current calendar time; Calendar.MONTH is zero-based and is
        // passed on unchanged.
        String time = DateUtils.today();
        Calendar calendar = Calendar.getInstance();
        if (JudgeDate.isDate(time, "yyyy-MM-DD")) {
            try {
                calendar.setTime(new Date(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        wheelMainDate.initDateTimePicker(year, month, day, hour, minute);

        wheelMainDate.getTime();

        mpopupWindow.setAnimationStyle(R.style.AnimationPreview);//设置样式
        mpopupWindow.setTouchable(true);
        mpopupWindow.setFocusable(true);
        // A background drawable is set so that a focusable popup can be dismissed by touching
        // outside it.
        mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        mpopupWindow.showAtLocation(trajectory_page_map, Gravity.CENTER, 0, 0);
        mpopupWindow.setOnDismissListener(new PopupDismissListener());
        // Dims the host window to 0.6 alpha while the popup is open; cancel, ensure and the
        // dismiss listener all restore it to 1.
        backgroundAlpha(0.6f);

        TextView tvCancle, tvEnsure, tvPopTitle;
        LinearLayout yearLayout, monthLayout, dayLayout, hourLayout, minsLayout;
        tvCancle = view.findViewById(R.id.tv_cancle);
        tvEnsure = view.findViewById(R.id.tv_ensure);
        tvPopTitle = view.findViewById(R.id.tv_pop_title);
        yearLayout = view.findViewById(R.id.year_lay);
        monthLayout = view.findViewById(R.id.month_lay);
        dayLayout = view.findViewById(R.id.day_lay);
        hourLayout = view.findViewById(R.id.hour_lay);
        minsLayout = view.findViewById(R.id.mins_lay);
        //1、选择年月日时分、2、选择年月日、3、时间选择
        switch (mode) {
            case 1:
                yearLayout.setVisibility(View.VISIBLE);
                monthLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.VISIBLE);
                hourLayout.setVisibility(View.VISIBLE);
                minsLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                yearLayout.setVisibility(View.VISIBLE);
                monthLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.VISIBLE);
                hourLayout.setVisibility(View.GONE);
                minsLayout.setVisibility(View.GONE);
                break;
            case 3:
                yearLayout.setVisibility(View.GONE);
                monthLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.GONE);
                hourLayout.setVisibility(View.VISIBLE);
                minsLayout.setVisibility(View.VISIBLE);
                break;
        }
        tvPopTitle.setText(title);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
        tvEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel text is normalised to the date-time pattern, then split on the space
                // and the dashes. For example, a time part of "08:30" becomes HHMM. Both YYYYMMDD
                // and HHMM are always set, and position only decides which label the handler
                // updates. If parsing throws, no message is posted, but the popup still closes.
                beginTime = wheelMainDate.getTime();
                try {
                    String timeZ = DateUtils.formateStringH(beginTime, DateUtils.yyyyMMddHHmm);
                    String[] dateT = timeZ.split(" ");
                    String[] dateYMD = dateT[0].split("-");
                    YYYYMMDD = dateYMD[0] + "年" + dateYMD[1] + "月" + dateYMD[2] + "日";
                    HHMM = dateT[1];
                    // position 1: date, 2: start time, 3: end time
                    switch (position) {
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
                mpopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
    }

    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity) context).getWindow().setAttributes(lp);
    }

    class PopupDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }

    }

    private String beginTime = "";
    private String YYYYMMDD = "";
    private String HHMM = "";

    /**
     * Created with the no-argument constructor when the fragment is built on the main thread, so
     * messages run on the UI thread; the network callback and popups route all view changes
     * through here.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PAGE://刷新地图覆盖物，更新图标数量
                    try {
                        // Resets browsing to the first point. If any lat or lng fails to parse,
                        // the rest of this case is skipped and the previous line and counter state
                        // remain.
                        nowTrajectory = 1;

                        trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());

                        List<LatLng> latLngs = new ArrayList<>();
                        for (int i = 0; i < listData.size(); i++) {
                            latLngs.add(new LatLng(Double.valueOf(listData.get(i).get("lat")), Double.valueOf(listData.get(i).get("lng"))));
                        }
                        //换掉上一次查询的轨迹线
                        if (trajectoryLine != null) {
                            trajectoryLine.remove();
                        }
                        trajectoryLine = amaphelp.aMap.addPolyline(new PolylineOptions().addAll(latLngs).width(4).color(Color.argb(255, 79, 202, 254)));

                        // With points, the buttons are enabled and CHANGE_TRAJECTORY places the
                        // marker on point 1; with none, the counter returns to 0/0.
                        if (listData.size() > 0) {
                            trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());
                            trajectory_count_btn1.setEnabled(true);
                            trajectory_count_btn2.setEnabled(true);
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
                case CLOSE_SWIP:
                    break;
                case SHOW_TOAST:
                    try {
                        // The toast text is read from the message bundle under the key "data".
                        Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_DATE:
                    try {
                        dateSelectText.setText(YYYYMMDD);
                        // Relies on fixed offsets, so it needs a four-digit year and two-digit
                        // month and day: "YYYY-MM-DD-" gives year 0–4, month 5–7 and day 8–10.
                        String beginTimeAll = YYYYMMDD.replace("年", "-").replace("月", "-").replace("日", "-");
                        year = Integer.valueOf(beginTimeAll.substring(0, 4));
                        month = Integer.valueOf(beginTimeAll.substring(5, 7));
                        day = Integer.valueOf(beginTimeAll.substring(8, 10));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_START_TIME:
                    try {
                        timeStartSelectText.setText(HHMM);
                        // For example, "08:30" splits into hour 8 and minute 30.
                        String[] dt = HHMM.split(":");
                        beginHour = Integer.valueOf(dt[0]);
                        beginMinute = Integer.valueOf(dt[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_END_TIME:
                    try {
                        timeEndSelectText.setText(HHMM);
                        String[] dt = HHMM.split(":");
                        endHour = Integer.valueOf(dt[0]);
                        endMinute = Integer.valueOf(dt[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_TRAJECTORY:
                    try {
                        // The earlier point marker is removed first, so only one point marker is
                        // ever shown.
                        if (trajectoryMarker != null) {
                            trajectoryMarker.remove();
                            trajectoryMarker = null;
                        }
                        //自定义View
                        View trajectoryView = LayoutInflater.from(context).inflate(R.layout.amap_mark_trajectory, null);
                        //绑定参数、内容
                        TextView created_at = trajectoryView.findViewById(R.id.trajectory_location_time);
                        // nowTrajectory is 1-based, so the list index is one less; an empty list
                        // throws here and the exception is caught, leaving no marker.
                        created_at.setText(listData.get(nowTrajectory - 1).get("created_at"));
                        //添加mark
                        trajectoryMarker = amaphelp.addMapMarker(context, new LatLng(Double.valueOf(listData.get(nowTrajectory - 1).get("lat")), Double.valueOf(listData.get(nowTrajectory - 1).get("lng"))), trajectoryView, true);
                        //移动视角
                        amaphelp.aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(Double.valueOf(listData.get(nowTrajectory - 1).get("lat")), Double.valueOf(listData.get(nowTrajectory - 1).get("lng")))));

                        trajectory_count_tv.setText(nowTrajectory + "/" + listData.size());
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
     * myMark follows the device, trajectoryMarker shows the selected point, and trajectoryLine is
     * the drawn track; each is replaced rather than duplicated.
     */
    private Marker myMark = null;
    private Marker trajectoryMarker = null;
    private Polyline trajectoryLine = null;
    private LatLng myLatlng = null;
    /**
     * 1-based position of the point being shown, kept between 1 and listData.size() by the step
     * buttons.
     */
    private int nowTrajectory = 1;

    @Override
    public void update_attend_page() {

    }

    @Override
    public void onDestroy() {
        // Unregisters from the watcher and forwards onDestroy to the MapView, pairing the onCreate
        // call made when the view was built.
        watcher.removeOverWatch(this);
        if (trajectory_page_map != null) {
            trajectory_page_map.onDestroy();
        }
        super.onDestroy();
    }

}
