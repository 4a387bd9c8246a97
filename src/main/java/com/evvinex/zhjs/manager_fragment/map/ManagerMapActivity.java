/*
 * Shows one person's position or movement history on an AMap map, in one of three modes chosen
 * from the launching intent's extras: a single current-location marker, a check-in marker built
 * from lat and lng doubles, or a trajectory queried from the server. For a trajectory, the user
 * picks a date and a start and end time in a popup. The popup's confirm handler stores the picked
 * text and posts a message to handler, which parses it into the year, month, day and hour and
 * minute fields. The confirm button checks those fields and calls initData, which posts the query
 * and draws one marker per returned point plus a dotted polyline; initButton then focuses the
 * marker at the 1-based cursor cur. The arrow buttons and marker taps move cur, and markers and
 * latLngList are filled in the same loop, so one index addresses both.
 */
package com.evvinex.zhjs.manager_fragment.map;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.view.timechoose.DateUtils;
import com.evvinex.zhjs.view.timechoose.JudgeDate;
import com.evvinex.zhjs.view.timechoose.ScreenInfo;
import com.evvinex.zhjs.view.timechoose.WheelMain;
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
 * Registers itself as the click listener of the layout's buttons and as the map's marker click
 * listener.
 */
public class ManagerMapActivity extends Activity implements View.OnClickListener ,AMap.OnMarkerClickListener{

    private Context context ;

    LatLng latLng;

    LinearLayout dateLinearLayoutMap ;

    RelativeLayout dateSelectMap ;
    TextView dateSelectTextMap ;

    RelativeLayout timeStartSelectMap ;
    TextView timeStartSelectTextMap ;

    RelativeLayout timeEndSelectMap ;
    TextView timeEndSelectTextMap ;

    Button dateConfirmMap ;

    Button dateCancelMap ;


    RelativeLayout datePickerLayoutMap ;
    DatePicker datePickerMap ;

    TimePicker timePickerStartMap;
    TimePicker timePickerEndMap;

    Button datePickerButtonMap ;

    Button timePickerStartButtonMap ;
    Button timePickerEndButtonMap ;

    MapView mapView;
    AMap map;

    TextView msg ;

    RelativeLayout trajectoryBottomLayoutMap ;

    Button trajectoryArrowLeftMap ;

    Button trajectoryArrowRightMap ;

    TextView trajectoryArrowTextMap ;

    TextView title,historyText;

    String userName ;

    private String key ;
    private String projectId ;
    private String type ;
    String userId ;


    /**
     * Message codes that the popup's confirm handler sends and handler dispatches; each code
     * selects which picked value is parsed.
     */
    private final int CHANGE_DATE = 101;

    private final int CHANGE_START_TIME = 102;

    private final int CHANGE_END_TIME = 103;

    /**
     * Markers of the current trajectory in server order; the UI label position i+1 corresponds to
     * index i here and in latLngList.
     */
    List<Marker> markers = new ArrayList<Marker>();


    /**
     * Zero means no date has been picked yet; the confirm button refuses to query until all three
     * are set.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    /**
     * -1 means not picked yet; the values come from the popup's HH:mm text.
     */
    int beginHour = -1;
    int beginMinute = -1;
    int endHour = -1;
    int endMinute = -1;



    private List<LatLng> latLngList;
    Polyline polyline;


    /**
     * 1-based index of the focused marker, kept between 1 and markers.size() by the arrow buttons;
     * initData resets it to 1.
     */
    int cur = 1;

    private WheelMain wheelMainDate;

    /**
     * Start of a day in seconds, as a decimal string from the "StartTime" extra; when it is longer
     * than one character, that day's records load as soon as the activity opens.
     */
    private String mStartTime = "";
    private boolean showLocation = false;


    //年月日
    private String YYYYMMDD = "", HHMM = "";

    /**
     * Used only to test that the picker text parses as a date; a parse failure stops the confirm
     * before any message is sent.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Raw wheel-picker text captured at the moment of confirm.
     */
    private String beginTime = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Utils.setStatusBarTheme(this);
        setContentView(R.layout.activity_manager_map);

        context = this;


        msg = findViewById(R.id.msg) ;

        title = findViewById(R.id.title_text) ;
        historyText = findViewById(R.id.historyButton) ;

        dateLinearLayoutMap = findViewById(R.id.dateLinearLayoutMap) ;

        dateSelectMap = findViewById(R.id.dateSelectMap) ;
        dateSelectTextMap = findViewById(R.id.dateSelectTextMap) ;

        timeStartSelectMap = findViewById(R.id.timeStartSelectMap) ;
        timeStartSelectTextMap = findViewById(R.id.timeStartSelectTextMap) ;

        timeEndSelectMap = findViewById(R.id.timeEndSelectMap) ;
        timeEndSelectTextMap = findViewById(R.id.timeEndSelectTextMap) ;

        dateConfirmMap = findViewById(R.id.dateConfirmMap) ;
        dateCancelMap = findViewById(R.id.dateCancelMap) ;

        datePickerLayoutMap = findViewById(R.id.datePickerLayoutMap) ;
        datePickerMap = findViewById(R.id.datePickerMap) ;
        timePickerStartMap = findViewById(R.id.timePickerStartMap) ;
        timePickerStartMap.setIs24HourView(true) ;
        timePickerEndMap = findViewById(R.id.timePickerEndMap) ;

        timePickerEndMap.setIs24HourView(true);



        datePickerButtonMap = findViewById(R.id.datePickerButtonMap) ;
        timePickerStartButtonMap = findViewById(R.id.timePickerStartButtonMap) ;
        timePickerEndButtonMap = findViewById(R.id.timePickerEndButtonMap) ;

        trajectoryBottomLayoutMap = findViewById(R.id.trajectory_bottom_layout_map) ;

        trajectoryArrowLeftMap = findViewById(R.id.trajectory_arrow_left_map) ;

        trajectoryArrowTextMap = findViewById(R.id.trajectory_arrow_text_map) ;

        trajectoryArrowRightMap = findViewById(R.id.trajectory_arrow_right_map) ;



        historyText.setOnClickListener(this);
        dateConfirmMap.setOnClickListener(this) ;
        dateCancelMap.setOnClickListener(this) ;
        dateSelectMap.setOnClickListener(this) ;
        timeStartSelectMap.setOnClickListener(this) ;
        timeEndSelectMap.setOnClickListener(this) ;
        datePickerButtonMap.setOnClickListener(this) ;
        timePickerStartButtonMap.setOnClickListener(this) ;
        timePickerEndButtonMap.setOnClickListener(this) ;
        trajectoryArrowLeftMap.setOnClickListener(this) ;
        trajectoryArrowRightMap.setOnClickListener(this) ;

        mapView = findViewById(R.id.manager_map);
        // The MapView gets the saved state here and each lifecycle call below, as the AMap map
        // view requires; getMap is called only after this.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();
        map.setOnMarkerClickListener(this);



        Bundle bundle = getIntent().getExtras() ;

        // A missing key gives false, so a plain launch shows a single location.
        boolean showTrajectory = bundle.getBoolean("is_trajectory") ;

        if(!showTrajectory) {
            userName = bundle.getString("userName");
            msg.setText(userName+"的当前位置");

            // The position arrives as a parcelled LatLng and must be set before initMap, which
            // centers on it.
            latLng = (LatLng)bundle.get("latLng");

            dateLinearLayoutMap.setVisibility(View.GONE);
            historyText.setVisibility(View.GONE);


            initMap();

        }else {
            dateLinearLayoutMap.setVisibility(View.VISIBLE);
            historyText.setVisibility(View.VISIBLE);

            title.setText("人员轨迹");

            userName = bundle.getString("userName");
            key = bundle.getString("key");
            projectId = bundle.getString("projectId");
            type = bundle.getString("type");
            userId = bundle.getString("userId");
            msg.setText(userName+"的轨迹");

            // Only clears the map; nothing is drawn until a query succeeds.
            initTrajectoryMap();
        }
        // These extras are read after either mode above is set up, so SHOW_LOCATION and StartTime
        // override what that mode did.
        try {
            mStartTime = bundle.getString("StartTime");
            showLocation = bundle.getBoolean("SHOW_LOCATION");
        }catch (Exception e){
            mStartTime = "";
            showLocation = false;
            e.printStackTrace();
        }

        // getString returns null for a missing key; normalising to empty keeps the length test
        // below from throwing.
        if(mStartTime==null){
            mStartTime = "";
        }


        if(showLocation){

            userName = bundle.getString("userName");
            msg.setText(userName+"当天打卡位置");

            title.setText("打卡位置");

            // A missing lat or lng defaults to 0.0.
            latLng = new LatLng(bundle.getDouble("lat"),bundle.getDouble("lng"));

            dateLinearLayoutMap.setVisibility(View.GONE);
            historyText.setVisibility(View.GONE);

            initMap();

        }

        // A start of one character or none counts as absent; otherwise the day's records load with
        // isCurrentRecords true, which uses mStartTime instead of the picked date and times.
        if(mStartTime.length()>1){
            title.setText("轨迹查看");
            dateLinearLayoutMap.setVisibility(View.GONE);
            msg.setText(userName+"的轨迹");

            initData(true);
            initButton();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        map.getUiSettings().setZoomControlsEnabled(false);//去除缩放按钮
        // Zoom is set before the camera move, so the marker appears at zoom level 18.
        map.moveCamera(CameraUpdateFactory.zoomTo(18));

        // Removes overlays from any earlier call before the new marker is added.
        map.clear();
        //设置初始地图显示位置
        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point)));
    }

    private void initTrajectoryMap(){

        map.getUiSettings().setZoomControlsEnabled(false);//去除缩放按钮
        map.moveCamera(CameraUpdateFactory.zoomTo(18));

        // Clears earlier overlays; trajectory markers are added later by initData.
        map.clear();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.historyButton:
                // Toggles the bar that holds the date and time rows and the confirm and cancel
                // buttons.
                if(dateLinearLayoutMap.getVisibility()==View.GONE){
                    dateLinearLayoutMap.setVisibility(View.VISIBLE);
                }else {
                    dateLinearLayoutMap.setVisibility(View.GONE);
                }
                break;
            case R.id.dateSelectMap :
                // The first argument picks which message the popup sends on confirm (1 date, 2
                // start time, 3 end time); the third picks its columns (2 date only, 3 hour and
                // minute only).
                showBottomPopupWindow(1,"选择起始日期",2);
                break ;

            case R.id.timeStartSelectMap :
                showBottomPopupWindow(2,"选择起始时间",3);
                break ;

            case R.id.timeEndSelectMap :
                showBottomPopupWindow(3,"选择结束时间",3);
                break ;

            case R.id.dateConfirmMap :
                if(year==0 || month==0 || day==0) {

                    Toast.makeText(getApplicationContext(), "请选择日期!", Toast.LENGTH_SHORT).show();
                    return ;

                }


                // Times are compared hour first, then minute, and equal start and end pass: start
                // 10:30 with end 10:15 fails the minute check, while 10:30 to 11:05 passes.
                if(beginHour==-1||beginMinute==-1||endHour==-1||endMinute==-1){
                    Toast.makeText(getApplicationContext(), "请选择时间段!", Toast.LENGTH_SHORT).show();
                }else if(endHour<beginHour){
                    Toast.makeText(getApplicationContext(), "终止时间不能大于起始时间!", Toast.LENGTH_SHORT).show();
                }else if(endHour==beginHour&&endMinute<beginMinute){
                    Toast.makeText(getApplicationContext(), "终止时间不能大于起始时间!", Toast.LENGTH_SHORT).show();
                }else {
                    dateLinearLayoutMap.setVisibility(View.GONE);
                    // Hides the bar and queries the chosen window; initButton then shows the first
                    // point if any came back.
                    initData(false);
                    initButton();
                }

                break ;

            case R.id.dateCancelMap :
                dateLinearLayoutMap.setVisibility(View.GONE);
                break ;

            case R.id.trajectory_arrow_left_map :
                // Clamps at the first point instead of wrapping.
                if(cur-1<1){
                    cur = 1;
                }else {
                    cur = cur-1 ;
                }
                initButton();
                break ;

            case R.id.trajectory_arrow_right_map :
                // Clamps at the last point; with no markers, cur becomes 0 and initButton does
                // nothing because the list is empty.
                if(cur+1>markers.size()){
                    cur = markers.size() ;
                }else {
                    cur = cur+1 ;
                }
                initButton();
                break ;
        }
    }

    /**
     * Hides every picker and its button, then shows the shared layout with the picker matching the
     * name ("date", "timeStart" or "timeEnd"); any other name leaves all of them hidden.
     */
    private void showPicker(String pickerName) {
        datePickerLayoutMap.setVisibility(View.GONE);
        datePickerMap.setVisibility(View.GONE);
        datePickerButtonMap.setVisibility(View.GONE);

        timePickerStartMap.setVisibility(View.GONE);
        timePickerStartButtonMap.setVisibility(View.GONE);

        timePickerEndMap.setVisibility(View.GONE);
        timePickerEndButtonMap.setVisibility(View.GONE);

        int result = 0 ;
        if(pickerName.equals("date")){
            result = 131 ;
        }else if(pickerName.equals("timeStart")){
            result = 132 ;
        }else if(pickerName.equals("timeEnd")){
            result = 133 ;
        }
        switch (result){

            case 131 :
                datePickerLayoutMap.setVisibility(View.VISIBLE);
                datePickerMap.setVisibility(View.VISIBLE);
                datePickerButtonMap.setVisibility(View.VISIBLE);
                break;

            case 132 :
                datePickerLayoutMap.setVisibility(View.VISIBLE);
                timePickerStartMap.setVisibility(View.VISIBLE);
                timePickerStartButtonMap.setVisibility(View.VISIBLE);
                break;

            case 133 :
                datePickerLayoutMap.setVisibility(View.VISIBLE);
                timePickerEndMap.setVisibility(View.VISIBLE);
                timePickerEndButtonMap.setVisibility(View.VISIBLE);
                break;


        }
    }


    public void initData(boolean isCurrentRecords) {

        try{

            // The bottom bar stays hidden until initButton finds at least one marker, so an empty
            // or failed query shows no stale counter.
            trajectoryBottomLayoutMap.setVisibility(View.GONE);

            // Old markers, the cursor and overlays are dropped before the request, so a failure
            // leaves an empty map.
            if (map != null) {
                markers.clear();
                cur = 1;
                map.clear();
            }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        // Fields are joined without zero padding; numeric pattern letters still accept single
        // digits when parsing.
        Date startDate = simpleDateFormat.parse(""+year+"-"+month+"-"+day+" "+beginHour+":"+beginMinute);
        Date endDate = simpleDateFormat.parse(""+year+"-"+month+"-"+day+" "+endHour+":"+endMinute);
        Map<String,String> param = new HashMap<String, String>();
        param.put("act", "attendance_worker");
        param.put("op", "single");
        param.put("type", type);
        param.put("project_id",projectId);
        param.put("key",key);
        param.put("user_id",userId);
        if (isCurrentRecords){
            param.put("begin_time", mStartTime);
            // The window spans one day less two seconds: a start of "1000" gives an end of 87398.
            // A non-numeric start throws and ends in the catch below.
            Long times = Long.valueOf(mStartTime)+(24*60*60-2);
            param.put("end_time", String.valueOf(times));
        }else {
            // getTime is in milliseconds; keeping the first ten digits of a thirteen-digit value
            // gives seconds, so 1234567890123 becomes "1234567890".
            param.put("begin_time", (startDate.getTime()+"").substring(0,10));
            param.put("end_time", (endDate.getTime()+"").substring(0,10));
        }
        // A reply that is not a JSON object with a "data" member makes the parsing below throw,
        // which shows the no-data toast.
        String reply = HttpUtils.submitPostData(HttpUtils.apiUrl, param, "utf-8");


            JSONObject jsonObject = new JSONObject(reply);
            Log.e("","轨迹数据返回:"+jsonObject.toString());
            // "data" is read as text and parsed again as an object, whose "path" text is parsed as
            // an array of points, each with lat, lng and add_dt.
            String data = jsonObject.getString("data");

            JSONObject jsonObject2 = new JSONObject(data);

            String path = jsonObject2.getString("path");


            JSONArray jsonArray = new JSONArray(path);

            LatLng latLng ;
        // Rebuilt for every query and filled in step with markers, so index i in both lists is the
        // same point.
        latLngList = new ArrayList<LatLng>();

            for(int j=0;j<jsonArray.length();j++){
                JSONObject jsonObject1 = new JSONObject(jsonArray.getString(j));

                double lat = jsonObject1.getDouble("lat") ;
                double lng = jsonObject1.getDouble("lng") ;
                latLng = new LatLng(lat, lng);

                latLngList.add(latLng);

                String add_dt = jsonObject1.getString("add_dt");

                // add_dt is in seconds; appending three zeros turns it into milliseconds for Date.
                Date date = new Date(Long.valueOf(add_dt+"000"));
                // Hour and minute in the device's time zone, zero-padded, so hour 9 and minute 5
                // give "09:05"; this becomes the marker's info-window title.
                String markerTitle = String.format("%02d",date.getHours())+":"+String.format("%02d",date.getMinutes()) ;
                Marker marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_focus)).title(markerTitle));
                markers.add(marker);

            }
        // One dotted line joins the points in server order.
        polyline = map.addPolyline(new PolylineOptions().
                setDottedLine(true).addAll(latLngList).width(10).color(Color.parseColor("#cc73bf40")));

        polyline.setGeodesic(true);


        }
        catch (Exception e){
            // Any failure (date parsing, the request, JSON or a missing field) ends here; markers
            // added before the failure stay on the map.
            Toast.makeText(getApplicationContext(), "没有数据或查询错误！", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the tapped marker's index by equality; a marker not in the list changes nothing.
        for(int i=0;i<markers.size();i++){
            if(markers.get(i).equals(marker)){
                // Hides the previously focused marker's info window before cur moves, because
                // initButton only opens the new one.
                markers.get(cur-1).hideInfoWindow();
                cur = i+1;
                initButton();
                break;
            }
        }
        // Returning true marks the tap as handled by this listener.
        return true;
    }

    public void initButton(){
        // Does nothing when no trajectory is loaded, so it can be called after an empty or failed
        // query.
        if(markers!=null&&markers.size()>0){
            trajectoryBottomLayoutMap.setVisibility(View.VISIBLE);

            trajectoryArrowTextMap.setText(cur + "/" + markers.size());

            // cur must be between 1 and markers.size() here; the same index picks the point in
            // latLngList for the camera move.
            markers.get(cur-1).showInfoWindow() ;
            map.animateCamera(CameraUpdateFactory.changeLatLng(latLngList.get(cur-1)));
        }
    }




    /**
     * flag selects the message sent on confirm (1 date, 2 start, 3 end) and showType the visible
     * columns. The popup is 80% of the screen width, so 1080 px gives 864 px.
     */
    public void showBottomPopupWindow(final int flag,String popName,final int showType) {
        //设置contentView
        WindowManager wm = (WindowManager) context
                .getSystemService(context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.show_popup_window, null);
        final PopupWindow mPopupWindow = new PopupWindow(contentView,
                (int) (widthPixels * 0.8), LayoutParams.WRAP_CONTENT);

        final Activity activity = (Activity) context;
        ScreenInfo screenInfo = new ScreenInfo(activity);
        wheelMainDate = new WheelMain(contentView, true);
        wheelMainDate.screenheight = screenInfo.getHeight();
        // The calendar starts at the current time; it is replaced only when today's text passes
        // JudgeDate.isDate and Date's string parser accepts it.
        String time = DateUtils.today().toString();
        Calendar calendar = Calendar.getInstance();
        if (JudgeDate.isDate(time, "yyyy-MM-DD")) {
            try {
                calendar.setTime(new Date(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (0 is January) and is passed to the wheels unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        wheelMainDate.initDateTimePicker(year, month, day, hour, min);
        // Snapshot of the wheel text before any change; on confirm it is only test-parsed.
        final String currentTime = wheelMainDate.getTime().toString();


        mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.showAtLocation(dateSelectMap,
                Gravity.CENTER, 0, 0);
        //添加pop窗口关闭事件
        mPopupWindow.setOnDismissListener(new PopupDismissListener());
        // Dims the activity behind the popup; the dismiss listener and both buttons set it back to
        // 1.
        backgroundAlpha(0.6f);
        final TextView cancle = contentView.findViewById(R.id.tv_cancle);
        final TextView ensure = contentView.findViewById(R.id.tv_ensure);
        TextView tv_pop_title = contentView.findViewById(R.id.tv_pop_title);
        final LinearLayout year_lay = contentView.findViewById(R.id.year_lay);
        final LinearLayout month_lay = contentView.findViewById(R.id.month_lay);
        final LinearLayout day_lay = contentView.findViewById(R.id.day_lay);
        final LinearLayout hour_lay = contentView.findViewById(R.id.hour_lay);
        final LinearLayout mins_lay = contentView.findViewById(R.id.mins_lay);
        // 1 shows all five columns, 2 only year, month and day, 3 only hour and minute; other
        // values keep the layout's own visibility.
        switch (showType) {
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
        tv_pop_title.setText(popName);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel text is parsed twice: first as yyyy-MM-dd to check it, then split on
                // the space into a date part and an HH:mm part.
                beginTime = wheelMainDate.getTime();
                try {
                    dateFormat.parse(currentTime);
                    dateFormat.parse(beginTime);

                    String[] strs = DateUtils.formateStringH(beginTime, DateUtils.yyyyMMddHHmm).split(" ");

                    // If the date part has fewer than three pieces, the index throws and the popup
                    // closes with no update.
                    String[] YYMMDDs = strs[0].split("-");

                    // The date is shown with 年, 月 and 日 separators; handler turns these back into
                    // numbers.
                    YYYYMMDD = YYMMDDs[0]+"年"+YYMMDDs[1]+"月"+YYMMDDs[2]+"日";

                    HHMM = strs[1];

                    // Both YYYYMMDD and HHMM are set on every confirm; the flag decides which one
                    // handler reads.
                    switch (flag){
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
                // The popup closes and the background is restored whether or not parsing
                // succeeded.
                mPopupWindow.dismiss();
                backgroundAlpha(1f);
            }
        });
    }


    /**
     * Created on the main thread along with the activity, so messages from the popup run on that
     * thread after the current click returns.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case CHANGE_DATE:
                    try {
                        dateSelectTextMap.setText(YYYYMMDD);

                        // Each separator becomes '-', so a four-digit year with a two-digit month
                        // and day reads as YYYY-MM-DD- and positions 0–4, 5–7 and 8–10 cut out the
                        // numbers. Any other width throws and the old values stay, although the
                        // text view already shows the new date.
                        year = Integer.valueOf(YYYYMMDD.replace("年","-").replace("月","-").replace("日","-").substring(0,4));
                        month = Integer.valueOf(YYYYMMDD.replace("年","-").replace("月","-").replace("日","-").substring(5,7));
                        day = Integer.valueOf(YYYYMMDD.replace("年","-").replace("月","-").replace("日","-").substring(8,10));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_START_TIME:
                    try {
                        timeStartSelectTextMap.setText(HHMM);
                        // HH:mm text such as "08:30" becomes beginHour 8 and beginMinute 30.
                        String[] strs =  HHMM.split(":");
                        beginHour = Integer.valueOf(strs[0]);
                        beginMinute = Integer.valueOf(strs[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_END_TIME:
                    try {
                        // Parsed the same way as the start time, into endHour and endMinute.
                        timeEndSelectTextMap.setText(HHMM);
                        String[] strs =  HHMM.split(":");
                        endHour = Integer.valueOf(strs[0]);
                        endMinute = Integer.valueOf(strs[1]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };






    /**
     * Restores full opacity whenever the popup is dismissed, not only through its own buttons.
     */
    class PopupDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }

    }
    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Alpha runs from 0.0 (transparent) to 1.0 (opaque) and applies to the whole activity
        // window; the attributes must be set again for the change to take effect.
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity) context).getWindow().setAttributes(lp);
    }
}
