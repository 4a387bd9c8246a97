/*
 * Shows a worker's attendance track for one chosen day and time span on an AMap 2D map, plus a
 * hidden marker that follows the device's own location fixes. The user picks a date and a start
 * and end time in a bottom popup. Its confirm button stores the choice as text and sends a handler
 * message, which parses it into the year, month, day and hour fields. Confirming the query panel
 * checks those fields, then initData sends them as epoch seconds on a worker thread and draws one
 * marker per returned point plus a dotted polyline. The 1-based cur index is shared by the arrows,
 * marker clicks and initButton, and picks the point shown.
 */
package com.evvinex.zhjs.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.view.timechoose.DateUtils;
import com.evvinex.zhjs.view.timechoose.JudgeDate;
import com.evvinex.zhjs.view.timechoose.ScreenInfo;
import com.evvinex.zhjs.view.timechoose.WheelMain;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人出勤轨迹
 */
@SuppressLint("ValidFragment")
public class TrajectoryFragment extends Fragment implements View.OnClickListener,
        AMapLocationListener, AMap.OnMarkerClickListener{
    /**
     * Message codes for handler. The popup's confirm button sends one of them according to its
     * type argument (1, 2 or 3), and it tells the handler which text to parse into which fields.
     */
    private final int CHANGE_DATE = 101;
    private final int CHANGE_START_TIME = 102;
    private final int CHANGE_END_TIME = 103;
    /**
     * Track markers in server order. Index i matches latLngList index i because both are filled in
     * the same loop in initData. The list is cleared before each new track is drawn.
     */
    List<Marker> markers=new ArrayList<Marker>();
    /**
     * Zero means no date has been chosen yet. The dateConfirm check refuses to query until the
     * CHANGE_DATE message has set all three.
     */
    int year=0;
    int month=0;
    int day=0;
    /**
     * Minus one means the time has not been chosen. CHANGE_START_TIME and CHANGE_END_TIME replace
     * these with the parsed hour and minute.
     */
    int beginHour=-1;
    int beginMinute=-1;
    int endHour=-1;
    int endMinute=-1;
    /**
     * 1-based position of the point being shown, so marker and point cur-1 are used. Arrow clicks
     * clamp it to 1..markers.size(), a marker click sets it to that marker's index plus one, and
     * each new track resets it to 1.
     */
    int cur=1;

    DatePicker datePicker;
    /**
     * Last successful location fix. It is set only in onLocationChanged, and the focus button
     * moves the camera to it.
     */
    LatLng center;
    AMap map;
    /**
     * Marker at the device location. It is replaced on every fix and kept hidden.
     */
    Marker marker;
    Polyline polyline;
    RelativeLayout datePickerLayout;
    LinearLayout dateLinearLayout;
    TimePicker timePickerStart;
    TimePicker timePickerEnd;
    View view;
    TextView historyText;
    TextView timeStartSelectText;
    TextView timeEndSelectText;
    TextView dateSelectText;

    Button datePickerButton;
    Button timePickerStartButton;
    Button timePickerEndButton;
    Button focusButton;
    Button dateConfirm;
    Button dateCancel;
    Button trajectory_arrow_left;
    Button trajectory_arrow_right;
    RelativeLayout trajectory_bottom_layout;
    /**
     * Non-null once the app-details settings screen has been opened after a failed fix, so later
     * failures do not open it again.
     */
    private Intent settingsIntent;
    TextView trajectory_arrow_text;

    //用于接收位置更新的定位客户端
    public AMapLocationClient mLocationClient = null;
    //用于存储自定义的定位属性
    public AMapLocationClientOption mLocationOption = null;
    private Context context;
    /**
     * Last confirmed picker values, written by the popup's confirm button and read by handler.
     * YYYYMMDD holds year年month月day日 text and HHMM holds hour:minute text.
     */
    private String YYYYMMDD ="";
    private String HHMM="";
    private String beginTime = "";
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Replaced with a fresh list on each reply that reaches the path array. initButton reads point
     * cur-1 from it to move the camera.
     */
    private List<LatLng> latLngList; //轨迹点
    /**
     * Wheel picker of the popup opened most recently. The confirm listener reads the chosen time
     * from this field.
     */
    private WheelMain wheelMainDate;
    /**
     * context must be an Activity. showBottomPopupWindow and backgroundAlpha cast it to Activity.
     */
    public TrajectoryFragment(Context context){
        this.context =context;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lifts the main-thread network restriction for the whole main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        view = inflater.inflate(R.layout.fragment_trajectory, container, false);
        MapView mapView = (MapView) view.findViewById(R.id.map_trajectory);
        // MapView needs onCreate with the saved state before getMap is used, and initMap needs map
        // to be set, so these steps keep this order.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        initMap();
        focusButton=(Button)view.findViewById(R.id.map_focus);
        historyText=(TextView)view.findViewById(R.id.historyText);
        dateLinearLayout=(LinearLayout)view.findViewById(R.id.dateLinearLayout);


        RelativeLayout dateSelect =(RelativeLayout) view.findViewById(R.id.dateSelect);
        RelativeLayout timeStartSelect =(RelativeLayout) view.findViewById(R.id.timeStartSelect);
        RelativeLayout timeEndSelect =(RelativeLayout) view.findViewById(R.id.timeEndSelect);
        datePickerLayout=(RelativeLayout) view.findViewById(R.id.datePickerLayout);
        datePicker=(DatePicker)view.findViewById(R.id.datePicker);
        timePickerStart=(TimePicker)view.findViewById(R.id.timePickerStart);
        timePickerStart.setIs24HourView(true);
        timePickerEnd=(TimePicker)view.findViewById(R.id.timePickerEnd);
        timePickerEnd.setIs24HourView(true);
        datePickerButton=(Button)view.findViewById(R.id.datePickerButton);
        timePickerStartButton=(Button)view.findViewById(R.id.timePickerStartButton);
        timePickerEndButton=(Button)view.findViewById(R.id.timePickerEndButton);
        dateSelectText=(TextView)view.findViewById(R.id.dateSelectText);
        timeStartSelectText=(TextView)view.findViewById(R.id.timeStartSelectText);
        timeEndSelectText=(TextView)view.findViewById(R.id.timeEndSelectText);
        dateConfirm=(Button)view.findViewById(R.id.dateConfirm);
        dateCancel=(Button)view.findViewById(R.id.dateCancel);
        trajectory_bottom_layout=(RelativeLayout)view.findViewById(R.id.trajectory_bottom_layout);
        trajectory_arrow_left=(Button)view.findViewById(R.id.trajectory_arrow_left);
        trajectory_arrow_right=(Button)view.findViewById(R.id.trajectory_arrow_right);
        trajectory_arrow_text=(TextView)view.findViewById(R.id.trajectory_arrow_text);

        // Every clickable view routes to onClick, which tells them apart by view id.
        focusButton.setOnClickListener(TrajectoryFragment.this);
        dateSelect.setOnClickListener(TrajectoryFragment.this);
        timeStartSelect.setOnClickListener(TrajectoryFragment.this);
        timeEndSelect.setOnClickListener(TrajectoryFragment.this);
        datePickerButton.setOnClickListener(TrajectoryFragment.this);
        timePickerStartButton.setOnClickListener(TrajectoryFragment.this);
        timePickerEndButton.setOnClickListener(TrajectoryFragment.this);
        historyText.setOnClickListener(TrajectoryFragment.this);
        dateConfirm.setOnClickListener(TrajectoryFragment.this);
        dateCancel.setOnClickListener(TrajectoryFragment.this);
        trajectory_arrow_left.setOnClickListener(this);
        trajectory_arrow_right.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Null only if initMap never ran. Location updates are stopped before the client is
        // destroyed.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        double dLat = 0, dLon = 0;
        if (aMapLocation != null) {//判断是否成功
            try {
                // An error code of 0 marks a usable fix; any other code takes the failure branch.
                if (aMapLocation.getErrorCode() == 0) {
                    dLat = aMapLocation.getLatitude();//获取纬度
                    dLon = aMapLocation.getLongitude();//获取经度

                    center = new LatLng(dLat, dLon);
                    // Only the first fix moves the camera, and later fixes leave the view where it
                    // is. Later fixes remove the old marker before adding the new one.
                    if (marker == null) {
                        map.moveCamera(CameraUpdateFactory.changeLatLng(center));
                    } else {
                        marker.remove();
                    }
                    try {
                        marker = map.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point)));
                    } catch (Exception e) {
                        Utils.logDebugError(getClass().getName(), e.toString());
                    }
                    // The location marker stays invisible. It only records the position; the focus
                    // button uses center.
                    marker.setVisible(false);
                } else {//定位错误
                    // The toast and this app's details settings screen appear only for the first
                    // failed fix of this fragment instance.
                    if (settingsIntent == null) {
                        if (getActivity() != null) {
                            Utils.toastOnTime(3000L, getActivity(), "定位失败！");
                        }
                        settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(settingsIntent);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 道路监控初始化
     */
    public void initMap() {
        // Zoom controls are hidden and the start zoom is level 16. Taps on markers go to
        // onMarkerClick.
        map.getUiSettings().setZoomControlsEnabled(false);//去掉放大缩小的按钮
        map.moveCamera(CameraUpdateFactory.zoomTo(16));//设置初始化放大倍数
        map.setOnMarkerClickListener(this);

        //配置高德地图sdk
        //初始化定位
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置为高精度定位模式
        // Location runs in high-accuracy mode with this fragment as listener, so fixes arrive in
        // onLocationChanged. getActivity() must be non-null here, which holds while onCreateView
        // runs.
        mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());//初始化定位
        mLocationClient.setLocationListener(this);//设置定位回调监听
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_focus:
                map.moveCamera(CameraUpdateFactory.changeLatLng(center));
                break;
            case R.id.historyText:
                // Toggles the query panel. A panel in the INVISIBLE state is left unchanged
                // because neither branch matches.
                if(dateLinearLayout.getVisibility() == View.VISIBLE){
                    dateLinearLayout.setVisibility(View.GONE);
                }else if(dateLinearLayout.getVisibility() == View.GONE){
                    dateLinearLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.dateCancel:
                dateLinearLayout.setVisibility(View.GONE);
                break;
            case R.id.dateConfirm:
                // Checks run in order: the date first, then all four time parts, then their order.
                // Equal start and end pass. For example, start 9:30 and end 9:15 is refused
                // because endHour equals beginHour and 15 < 30.
                if(year ==0||month==0||day==0){
                    Toast.makeText(getActivity().getApplicationContext(),"请选择日期!",Toast.LENGTH_SHORT).show();
                }else if(beginHour==-1||beginMinute==-1||endHour==-1||endMinute==-1){
                    Toast.makeText(getActivity().getApplicationContext(),"请选择时间段!",Toast.LENGTH_SHORT).show();
                }else if((endHour<beginHour||(endHour==beginHour&&endMinute<beginMinute))){
                    Toast.makeText(getActivity().getApplicationContext(),"终止时间不能大于起始时间!",Toast.LENGTH_SHORT).show();
                }else{
                    dateLinearLayout.setVisibility(View.GONE);
                    // initData rebuilds the markers and latLngList when the server answers and then
                    // calls initButton itself; until then initButton shows the track already drawn.
                    initData();
                    initButton();
                }
                break;
            case R.id.dateSelect:
                // type picks the message the confirm button sends. col picks which picker column
                // layouts are shown: 2 shows year, month and day, and 3 hour and minute.
                showBottomPopupWindow(1,"选择起始日期",2);
                break;
            case R.id.timeStartSelect:
                showBottomPopupWindow(2, "选择起始时间",3);
                break;
            case R.id.timeEndSelect:
                showBottomPopupWindow(3,"选择结束时间",3);
                break;
            case R.id.trajectory_arrow_left:
                // Left stops at 1 and right stops at markers.size(). With no markers, the right
                // arrow sets cur to 0 and initButton then does nothing.
                if(cur-1<1){
                   cur=1;
                }else{
                    cur=cur-1;
                }
                initButton();
                break;
            case R.id.trajectory_arrow_right:
                if(cur+1>markers.size()){
                   cur=markers.size();
                }else{
                    cur=cur+1;
                }
                initButton();
                break;
        }
    }
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment. When
	 * that is the main thread, its messages and the posts from initData's worker thread run there
	 * and can touch views.
	 */
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_DATE:
                    try{
                        dateSelectText.setText(YYYYMMDD);
                        // Turns year年month月day日 text into yyyy-MM-dd- so that positions 0..4, 5..7
                        // and 8..10 hold year, month and day. This needs a four-digit year and a
                        // two-digit month and day in the text. A parse failure leaves the old
                        // values.
                        String regex = YYYYMMDD.replace("年", "-").replace("月", "-").replace("日", "-");
                        String[] dates = regex.split("-");
                        year = Integer.valueOf(regex.substring(0, 4));
                        month = Integer.valueOf(regex.substring(5, 7));
                        day = Integer.valueOf(regex.substring(8, 10));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_START_TIME:
                    try{
                        timeStartSelectText.setText(HHMM);
                        // HHMM such as 08:30 splits into hour 8 and minute 30; Integer.valueOf
                        // drops the leading zero.
                        String[] hourMin = HHMM.split(":");
                        beginHour = Integer.valueOf(hourMin[0]);
                        beginMinute = Integer.valueOf(hourMin[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_END_TIME:
                    try{
                        timeEndSelectText.setText(HHMM);
                        String[] hourMin = HHMM.split(":");
                        endHour = Integer.valueOf(hourMin[0]);
                        endMinute = Integer.valueOf(hourMin[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public void initData(){
        try {
            //起始时间
            SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
            // Fields are joined without zero padding, e.g. 8:5 for 08:05, and the pattern's
            // numeric fields still parse single digits. Both ends fall on the chosen day.
            Date begin = df.parse(year+"-"+month+"-"+day+" "+beginHour+":"+beginMinute);
            Date end = df.parse(year+"-"+month+"-"+day+" "+endHour+":"+endMinute);
            // The host must be an AttendMain. Its project id and the stored key cookie go into the
            // request.
            AttendMain activity = (AttendMain)getActivity();
            Map<String,String> params = new HashMap<String, String>();
            params.put("act","attendance_worker");
            params.put("op","single");
            params.put("type", "worker");
            params.put("project_id", activity.getProject_id());
            params.put("key", HttpUtils.getCookie(context,"key"));
            // getTime() is in milliseconds. Keeping the first 10 digits of a 13-digit value drops
            // the last three, giving whole epoch seconds.
            params.put("begin_time",(begin.getTime()+"").substring(0,10));
            params.put("end_time",(end.getTime()+"").substring(0,10));

            // The query runs on a worker thread so that the screen does not freeze while the server
            // answers. The old track is cleared and the new one drawn together on the main thread,
            // and initButton then shows its first point.
            new Thread(() -> {
                String result = HttpUtils.submitPostData(HttpUtils.apiUrl, params, "utf-8");
                handler.post(() -> {
                    try {
                        //重置地图标记
                        if (map != null) {
                            // map.clear() removes every overlay on the map. markers is emptied to
                            // match, so cur indexes stay in range.
                            map.clear();
                            markers.clear();
                        }
                        cur=1;
                        // data is read as text and parsed again, and its path must be an array of
                        // objects with lat, lng and add_dt. A missing data or path key throws into
                        // the catch, which shows the toast.
                        JSONObject json = new JSONObject(result);
                        String data = json.getString("data");
                        JSONObject dataJson = new JSONObject(data);
                        //轨迹点列表
                        String path = dataJson.getString("path");
                        JSONArray pathJA = new JSONArray(path);
                        latLngList = new ArrayList<LatLng>();
                        for (int i = 0; i < pathJA.length(); i++) {
                            JSONObject obj = new JSONObject(pathJA.getString(i));
                            // optDouble returns NaN for a missing lat or lng instead of throwing.
                            double lat = obj.optDouble("lat");
                            double lng = obj.optDouble("lng");
                            LatLng latLng = new LatLng(lat, lng);
                            latLngList.add(latLng);

                            String dt = obj.optString("add_dt");
                            // add_dt is epoch seconds; appending 000 gives milliseconds, so "1234"
                            // becomes 1234000. The title shows the padded hour and minute in the
                            // device time zone, so 8 and 5 read 08:05.
                            Date date = new Date(Long.valueOf(dt + "000"));
                            String markName=String.format("%02d",date.getHours())+":"+String.format("%02d",date.getMinutes());
                            //添加标记点
                            Marker marker = map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_focus))
                                    .title(markName));
                            markers.add(marker);
                        }
                        // 绘制轨迹
                        polyline = map.addPolyline(new PolylineOptions().setDottedLine(true).addAll(latLngList).width(10).color(Color.parseColor("#cc73bf40")));
                        polyline.setGeodesic(true);
                    } catch (Exception e) {
                        Log.e("initDataError",e.getMessage());
                        Toast.makeText(context.getApplicationContext(),"没有数据或查询错误！",Toast.LENGTH_SHORT).show();
                    }
                    // Runs whether or not parsing succeeded, and does nothing when no markers were
                    // added.
                    initButton();
                });
            }).start();
        } catch (Exception e) {
            // Reached when the start or end text fails to parse or the host is not an AttendMain.
            // In that case no request is sent.
            Log.e("initDataError",e.getMessage());
            Toast.makeText(getActivity().getApplicationContext(),"没有数据或查询错误！",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only track markers are matched; a click on any other marker falls through the loop.
        // Returning true marks the click as handled.
        for(int i=0;i<markers.size();i++){
            if(markers.get(i).equals(marker)){
                // cur 从 1 开始计数
                if(cur>=1&&cur<=markers.size()){
                    // Closes the info window of the point shown before, then cur moves to the
                    // clicked marker.
                    markers.get(cur-1).hideInfoWindow();
                }
                cur=i+1;
                initButton();
                break;
            }
        }
        return true;
    }
    @SuppressLint("SetTextI18n")
    public void initButton(){
        Log.e("test","initButton");
        // Does nothing when no track is loaded. Otherwise it shows the arrow bar with text like
        // 3/12, opens marker cur-1's info window and animates the camera to point cur-1. This
        // needs cur to lie between 1 and markers.size().
        if(markers!=null&&markers.size()>0){
            trajectory_bottom_layout.setVisibility(View.VISIBLE);
            trajectory_arrow_text.setText(cur+"/"+markers.size());
            markers.get(cur-1).showInfoWindow();
            map.animateCamera(CameraUpdateFactory.changeLatLng(latLngList.get(cur-1)));
        }
    }
    /**
     * @param type 判断日期选中
     */
    public void showBottomPopupWindow(final int type, String pop_title, int col) {
        // The popup is 80% of the screen width, e.g. 1080 px gives 864; its height wraps the
        // content.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        View popView = LayoutInflater.from(context).inflate(R.layout.show_popup_window,null);
        final PopupWindow mPopupWindow = new PopupWindow(popView, (int)(width*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        Activity activity = (Activity) context;
        ScreenInfo screenInfo = new ScreenInfo(activity);
        wheelMainDate = new WheelMain(popView,true);
        wheelMainDate.screenheight =screenInfo.getHeight();
        // The wheels start at the current time unless DateUtils.today() passes the JudgeDate check
        // and parses with new Date(String). A failed parse keeps the current time.
        String time = DateUtils.today();
        Calendar calendar = Calendar.getInstance();
        if(JudgeDate.isDate(time, "yyyy-MM-DD")){
            try {
                calendar.setTime(new Date(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These locals hide the selected year, month and day fields and only seed the wheels.
        // Calendar.MONTH counts from 0.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        wheelMainDate.initDateTimePicker(year, month, day,h,m);
        //动画效果
        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // The background drawable and focus let the popup take input. The window behind it is
        // dimmed to 0.6 until the popup closes.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.showAtLocation(dateLinearLayout, Gravity.CENTER, 0, 0);
        mPopupWindow.setOnDismissListener(new PopupDismissListener());
        backgroundAlpha(0.6f);

        TextView cancelBtn = (TextView) popView.findViewById(R.id.tv_cancle);
        TextView ensureBtn = (TextView) popView.findViewById(R.id.tv_ensure);
        TextView title = (TextView) popView.findViewById(R.id.tv_pop_title);
        LinearLayout yearLay = (LinearLayout) popView.findViewById(R.id.year_lay);
        LinearLayout monthLay = (LinearLayout) popView.findViewById(R.id.month_lay);
        LinearLayout dayLay = (LinearLayout) popView.findViewById(R.id.day_lay);
        LinearLayout hourLay = (LinearLayout) popView.findViewById(R.id.hour_lay);
        LinearLayout minsLay = (LinearLayout) popView.findViewById(R.id.mins_lay);
        // col 1 shows all five wheel columns, 2 only the date columns and 3 only the time columns.
        // Any other value leaves the layout's own visibility.
        switch (col) {
            case 1:
                yearLay.setVisibility(View.VISIBLE);
                monthLay.setVisibility(View.VISIBLE);
                dayLay.setVisibility(View.VISIBLE);
                hourLay.setVisibility(View.VISIBLE);
                minsLay.setVisibility(View.VISIBLE);
                break;
            case 2:
                yearLay.setVisibility(View.VISIBLE);
                monthLay.setVisibility(View.VISIBLE);
                dayLay.setVisibility(View.VISIBLE);
                hourLay.setVisibility(View.GONE);
                minsLay.setVisibility(View.GONE);
                break;
            case 3:
                yearLay.setVisibility(View.GONE);
                monthLay.setVisibility(View.GONE);
                dayLay.setVisibility(View.GONE);
                hourLay.setVisibility(View.VISIBLE);
                minsLay.setVisibility(View.VISIBLE);
                break;
        }
        title.setText(pop_title);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
        ensureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each confirm rebuilds both YYYYMMDD and HHMM from the wheel value, but type
                // decides which one the handler applies: 1 the date, 2 the start time, 3 the end
                // time. A format failure skips the message, and the popup closes either way.
                beginTime = wheelMainDate.getTime();
                try {
                    String[] dateTime = DateUtils.formateStringH(beginTime,DateUtils.yyyyMMddHHmm).split(" ");
                    String[] dates = dateTime[0].split("-");
                    YYYYMMDD=dates[0]+"年"+dates[1]+"月"+dates[2]+"日";
                    HHMM=dateTime[1];
                    switch (type) {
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
                mPopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
    }


    //设置添加屏幕的背景透明度
    public void backgroundAlpha(float bgAlpha)
    {
        // Sets the alpha of the host activity's whole window. 1f restores full opacity and lower
        // values make it more transparent.
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity)context).getWindow().setAttributes(lp);
    }


    private void resetDatePiker() {
    }

    /**
     * Restores full window opacity on every dismissal, including those that bypass the cancel and
     * confirm buttons.
     */
    class PopupDismissListener implements PopupWindow.OnDismissListener{
        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }
}
