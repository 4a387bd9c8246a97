/*
 * Shows a map of the attendance zones for the project chosen in the hosting AttendMain, tracks the
 * device with the AMap location client, and lets the user page through zones and punch in or out.
 * loadMapRange fetches zones on a background thread and hands each one to the handler, which draws
 * it and appends it to two index-aligned lists, centers and polygonsOrCircles. A punch button
 * checks the last location fix against those zones, or skips the check when the host allows long
 * punches, then opens a face-check activity. uploadAttend later posts the record from another
 * thread and reports back through the same handler.
 */
package com.evvinex.zhjs.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.AttendMain;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.service.UplodaLocationService;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.DPoint;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives its own location fixes and all button clicks; both callbacks and the handler run on the
 * UI thread, while the HTTP work runs on plain threads.
 */
public class RangeFragment extends Fragment implements AMapLocationListener, View.OnClickListener {

	private TextView textView;
	private Button button_left, button_right;
	private Context context;
	// 地图相关
	private AMap map;
	/**
	 * Camera targets, one per zone, kept at the same index as the overlay in polygonsOrCircles;
	 * resetMap removes from both lists by one index, so they must stay the same length.
	 */
	private List<LatLng> centers = new ArrayList<LatLng>();
	/**
	 * Holds Circle or Polygon overlays only; checkInOrOut and resetMap dispatch on the runtime
	 * type, and any other object would be skipped by the former.
	 */
	private List<Object> polygonsOrCircles = new ArrayList<Object>();
	/**
	 * Replaced on every successful fix; a null marker means no fix has arrived yet, which
	 * onLocationChanged uses to pan the camera only once.
	 */
	private Marker marker;// 定位位置
	/**
	 * Latest successful fix, or null until the first one; checkInOrOut returns false while it is
	 * null, and uploadAttend sends "0 0" in its place.
	 */
	public static LatLng center;
	private JSONArray positionArr;
	private JSONObject positionObj;
	/**
	 * Set just before the confirm panel is shown, sent as work_on_off, and used after a successful
	 * upload to decide whether the location service is started or marked closed.
	 */
	private int attend_type = 0;// 上班是1,下班2
	/**
	 * Project whose zones are currently drawn; loadMapRange refetches only when the host's project
	 * differs from this value.
	 */
	private String project_id;
	private Intent serviceIntent;
	private RelativeLayout confirm_layout;
	private TextView confirm_layout_text;

	/**
	 * Both must be non-empty before the confirm button opens face check; user_id is also the
	 * EmployeeID in the long-punch upload.
	 */
	public static String user_id, user_faceUrl;

	/**
	 * One-based index of the zone shown in the pager label "cur/total"; 0 means there are no
	 * zones, and checkButton reads centers at cur - 1.
	 */
	private int cur = 0;

	AttendMain attendMain;

	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;

	/**
	 * Message codes for the handler; background threads send these instead of touching views.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lifts every StrictMode check on the calling thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The host must be AttendMain; its canLongPunch flag is read on each punch and again in
		// uploadAttend.
		attendMain = (AttendMain) getActivity();

		View view = inflater.inflate(R.layout.fragment_range, container, false);

		textView = view.findViewById(R.id.attend_arrow_text);
		button_left = view.findViewById(R.id.attend_arrow_left);
		button_right = view.findViewById(R.id.attend_arrow_right);
		Button focusButton = view.findViewById(R.id.map_focus);
		Button up_button = view.findViewById(R.id.attend_up);
		Button down_button = view.findViewById(R.id.attend_down);
		confirm_layout = view.findViewById(R.id.confirm_layout);
		Button confirm_layout_button_confirm = view.findViewById(R.id.confirm_layout_button_confirm);
		Button confirm_layout_button_cancel = view.findViewById(R.id.confirm_layout_button_cancel);
		confirm_layout_text = view.findViewById(R.id.confirm_layout_text);

		textView.setOnClickListener(this);
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		focusButton.setOnClickListener(this);
		up_button.setOnClickListener(this);
		down_button.setOnClickListener(this);
		confirm_layout_button_cancel.setOnClickListener(this);
		confirm_layout_button_confirm.setOnClickListener(this);

		context = getActivity();

		MapView mapView = view.findViewById(R.id.map);
		// Passing the saved state here is needed before getMap is used below.
		mapView.onCreate(savedInstanceState);// 必须要写
		// 获取地图对象
		map = mapView.getMap();

		// initMap needs map to be set, and loadMapRange draws onto it, so these two calls must
		// follow getMap.
		initMap();
		loadMapRange();

		// Built once and only started after a successful clock-in upload.
		serviceIntent = new Intent(getActivity(), UplodaLocationService.class);

		return view;
	}

	@Override
	public void onDestroy() {
		// Null when initMap failed before the client was created.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		super.onDestroy();
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.attend_arrow_text:
			break;
		case R.id.attend_arrow_left:
			// Stays at 1 on the first zone, and the label is only rewritten when the index moves;
			// checkButton then pans and recolors the arrows, for example from 2/3 to 1/3.
			if (cur > 1) {
				cur --;
				if (cur < 1) cur = 1;

				textView.setText(cur + "/" + centers.size());
			}

			checkButton();
			break;
		case R.id.attend_arrow_right:
			// Mirror of the left arrow: capped at centers.size(), so with 3 zones cur goes at most
			// to 3.
			if (cur < centers.size()) {
				cur ++;
				if (cur > centers.size()) cur = centers.size();

				textView.setText(cur + "/" + centers.size());
			}

			checkButton();
			break;
		case R.id.map_focus:
			// Returns the camera to the last location fix.
			map.moveCamera(CameraUpdateFactory.changeLatLng(center));
			break;
		case R.id.attend_up:
			// When long punch is allowed the zone check is skipped entirely; otherwise the punch
			// needs a current fix inside some zone, or NONE_RANGE is shown.
			if (attendMain.canLongPunch) {
				attend_type = 1;
				confirm_layout_text.setText("确认现在打上班考勤？");
				confirm_layout.setVisibility(View.VISIBLE);
			} else {
				if (checkInOrOut()) {
					attend_type = 1;
					confirm_layout_text.setText("确认现在打上班考勤？");
					confirm_layout.setVisibility(View.VISIBLE);
				} else {
					handler.sendEmptyMessage(NONE_RANGE);
				}
			}

			break;
		case R.id.attend_down:
			if (attendMain.canLongPunch) {
				attend_type = 2;
				confirm_layout_text.setText("确认现在打下班考勤？");
				confirm_layout.setVisibility(View.VISIBLE);
			} else {
				if (checkInOrOut()) {
					attend_type = 2;
					confirm_layout_text.setText("确认现在打下班考勤？");
					confirm_layout.setVisibility(View.VISIBLE);
				} else {
					handler.sendEmptyMessage(NONE_RANGE);
				}
			}

			break;
		case R.id.confirm_layout_button_confirm:
			// Face check needs both the user id and the reference face URL; the confirm panel
			// stays open until uploadAttend sends CLOSE_DIALOG.
			if (Utils.isEmpty(user_id) || Utils.isEmpty(user_faceUrl)) {
				Toast.makeText(getActivity(), "打卡信息缺失，请重新进入再试！", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getActivity(), FaceClockInActivity.class);

				User user = new User();
				user.setUser_id(user_id);
				user.setUser_name("自己");
				user.setFace_url(user_faceUrl);

				intent.putExtra("clock_person", user);
				// Started from the activity, so the result arrives in the activity rather than in
				// this fragment.
				getActivity().startActivityForResult(intent, 222);
			}

			break;
		case R.id.confirm_layout_button_cancel:
			confirm_layout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 marks a usable fix; a null location is ignored without any message.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
        		double tempLat = aMapLocation.getLatitude();
        		double tempLon = aMapLocation.getLongitude();

        		center = new LatLng(tempLat, tempLon);

        		// 设置地图中心点
        		if (marker != null) {
        			// Later fixes swap the marker but leave the camera where the user put it; only
        			// the first fix pans.
        			marker.remove();
        		} else {
        			map.moveCamera(CameraUpdateFactory.changeLatLng(center));
        		}

        		marker = map.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point)));
            } else {
                //定位失败
            	if (getActivity() != null) {
            		// Skipped when the fragment is detached, since there is no activity to show it
            		// on.
            		Utils.toastOnTime(3000, getActivity(), "定位失败！请确认是否已经开启定位功能后再试");
            	}
            }
        }
	}

	/**
	 * 初始化地图
	 */
	public void initMap() {
		// Turns off the zoom buttons, zooms to level 18, then starts continuous high-accuracy
		// location with mock locations refused; any exception stops setup at that point and is
		// ignored.
		try {
			UiSettings settings = map.getUiSettings();
			settings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);

			settings.setZoomControlsEnabled(false);
			map.moveCamera(CameraUpdateFactory.zoomTo(18));

			mLocationOption = new AMapLocationClientOption();
			// 设置定位模式为高精度模式
	        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
	        mLocationOption.setMockEnable(false);
	        mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
	        // 设置定位监听
	        mLocationClient.setLocationListener(this);
	        // 设置定位参数
	        mLocationClient.setLocationOption(mLocationOption);
	        // 启动定位
	        mLocationClient.startLocation();
		} catch (Exception e) {
		}
	}

	/**
	 * Read from the host on the UI thread before the worker starts, then compared with project_id
	 * inside it.
	 */
	private String chosenProjectId = "";

	/**
	 * Repeated calls with the same project do nothing; switching from project A to B clears A's
	 * zones, then requests and draws B's.
	 */
	public void loadMapRange() {
		Activity activity = getActivity();
		if (activity instanceof AttendMain) {
			chosenProjectId = ((AttendMain) activity).getProject_id();
		}

		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!Utils.isEmpty(chosenProjectId) &&
								!chosenProjectId.equals(project_id)) {

							// Old overlays are removed before new ones are queued, so zones from
							// two projects never mix in the lists.
							resetMap(); // 释放实例

							project_id = chosenProjectId; // 切换项目id

							// Post body for the zone query; the session key comes from the stored
							// cookie.
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("act", "attendance_range");
							param.put("op", "view_range");
							param.put("type", "worker");
							param.put("project_id", project_id);
							param.put("key", HttpUtils.getCookie(context, "key"));

							// 发送请求
							String response = HttpUtils.submitPostData(HttpUtils.apiUrl,
									param, "utf-8");

							// The response's "data" field must hold a JSON array whose elements
							// each carry a "position" string and a "type"; anything else throws
							// and goes to the catch below.
							JSONObject jsonObject = new JSONObject(response);
							String tempJson = jsonObject.getString("data");

							JSONArray jArray = new JSONArray(tempJson);

							for (int i = 0; i < jArray.length(); i++) {
								String json = jArray.get(i).toString();
								JSONObject object = new JSONObject(json);
								String positionString = object
										.getString("position");
								String typeString = object.getString("type");

								// Type "1" is a circle with lat, lng and radius; type "2" is a
								// polygon given as an array of lat/lng points; other types are
								// skipped.
								if ("1".equals(typeString.trim())) {
									positionObj = new JSONObject(
											positionString);

									// Drawing is left to the handler; because messages from one
									// thread are handled in order, RESET_BTN below runs only after
									// every zone has been added.
									handler.obtainMessage(UPDATE_OBJ, positionObj).sendToTarget();

								} else if ("2".equals(typeString.trim())) {
									positionArr = new JSONArray(positionString);

									handler.obtainMessage(UPDATE_ARR, positionArr).sendToTarget();
								}
							}

							handler.sendEmptyMessage(RESET_BTN);
						}
					} catch (Exception e) {
						// On any failure the pager is refreshed and whatever zones were already
						// drawn are removed.
						handler.sendEmptyMessage(RESET_BTN);
						handler.sendEmptyMessage(RESET_MAP);
					}
				}
			}).start();
		} catch (Exception e) {
			// Reached only if the thread itself cannot be started.
			handler.sendEmptyMessage(LOCATION_ERR);
			e.printStackTrace();
		}
	}

	/**
	 * Walks from the last index down so that removing element i never shifts an index still to be
	 * visited; each overlay is taken off the map and dropped from both lists.
	 */
	private void resetMap() {
		try {
			if (polygonsOrCircles.size() > 0) {
				for (int i = polygonsOrCircles.size() - 1; i >= 0; i --) {
					if (polygonsOrCircles.get(i) instanceof Circle) {
						((Circle)polygonsOrCircles.get(i)).remove();
					} else if (polygonsOrCircles.get(i) instanceof Polygon){
						((Polygon)polygonsOrCircles.get(i)).remove();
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
	 * 射线法
	 */
	private boolean isPointInPolygon(LatLng p, List<LatLng> poly) {
		// Ray casting along latitude: for each edge, with the closing edge from the modulo, that
		// spans the point's longitude in the half-open range [min, max), it computes the edge's
		// latitude at that longitude and flips the result when that is north of the point. For
		// square (0,0),(0,2),(2,2),(2,0) and point (1,1), edge one crosses at 0 and edge three at
		// 2, so one flip gives inside; point (3,1) gets no flip. An empty list gives false.
		boolean inside = false;

		try {
			int N = poly.size();

			for (int i = 0; i < N; i++) {
				LatLng p1 = poly.get(i);
				LatLng p2 = poly.get((i + 1) % N);

				// Edges of constant longitude can never be crossed by the ray, and skipping them
				// also keeps the division below from dividing by zero.
				if ((p1.longitude == p2.longitude)) {
					continue;
				}

				if (p.longitude <  Math.min(p1.longitude, p2.longitude)) {
					continue;
				}

				if (p.longitude >= Math.max(p1.longitude, p2.longitude)) {
					continue;
				}

				double tx = (p.longitude - p1.longitude) * (p2.latitude - p1.latitude) / (p2.longitude - p1.longitude) + p1.latitude;

				if (tx > p.latitude) {
					inside = !inside;
				}
			}

			return inside;
		} catch (Exception e) {
			handler.sendEmptyMessage(LOCATION_ERR);
			return false;
		}
	}

	/**
	 * Checks zones from last to first and returns true at the first one holding center; with no
	 * zones or no fix it returns false, and any exception posts LOCATION_ERR and returns false.
	 */
	private boolean checkInOrOut() {
		try {
			boolean checkResult = false;

			if (polygonsOrCircles.size() > 0 && center != null) {
				for (int i = polygonsOrCircles.size() - 1; i >= 0; i --) {
					if (polygonsOrCircles.get(i) instanceof Polygon) {
						// 计算自己坐标是否在电子围栏内
						List<LatLng> points = ((Polygon)polygonsOrCircles.get(i)).getPoints();
						checkResult = isPointInPolygon(center, points);
						if (checkResult) {
							return checkResult;
						}
					} else if (polygonsOrCircles.get(i) instanceof Circle) {
						if (center != null) {
							// 计算自己坐标是否在电子围栏内
							Circle circle = (Circle)polygonsOrCircles.get(i);
							// Straight-line distance in meters, compared strictly: a point exactly
							// on the circle's edge counts as outside.
							float distance = AMapUtils.calculateLineDistance(circle.getCenter(), center);

							checkResult = distance < circle.getRadius();

							if (checkResult) {
								return checkResult;
							}
						}
					}
				}
			}

			return checkResult;
		} catch (Exception e) {
			handler.sendEmptyMessage(LOCATION_ERR);
			return false;
		}
	}

	@SuppressLint("SetTextI18n")
	private void resetButton() {
		// Resets the pager to the first zone; the left arrow is always shown inactive here, and
		// the right one is active only with two or more zones, for example "1/3" with an active
		// right arrow. The camera is not moved.
		try {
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
				textView.setText("1/"+polygonsOrCircles.size());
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
		// With one zone or none it does nothing; otherwise it pans to centers[cur - 1] and marks
		// each arrow active only if another zone lies that way, so with 3 zones cur 2 gets both
		// arrows active.
		try {
			if (polygonsOrCircles.size() > 1) {
				map.moveCamera(CameraUpdateFactory.changeLatLng(centers.get(cur - 1)));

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

	/**
	 * 上传考勤信息
	 */
	public void uploadAttend(final float similarDegree, final String faceBase64) {
		// Six seconds after the call a timeout toast appears unless a finished request removes the
		// message first; the request itself is not cancelled.
		handler.sendEmptyMessageDelayed(TIME_OUT, 6000);

		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The long-punch branch needs no zone check and sends the static user_id, the
					// fix as "lat lng", and the face score and image.
					if (attendMain.canLongPunch) {
						handler.sendEmptyMessage(CLOSE_DIALOG);
						Log.e("", "project_id:" + project_id);

						if (user_id != null && !"".equals(user_id)) {
							Map<String, String> attendance = new HashMap<String, String>();

							attendance.put("EmployeeID", user_id);
							attendance.put("CompanyID", project_id);
							attendance.put("DeviceID", "9990000000001");
							attendance.put("work_on_off", "" + attend_type);

							if (center != null) {
								attendance.put("position", center.latitude + " " + center.longitude);
							} else {
								attendance.put("position", "0 0");
							}

							Map<String, Object> param = new HashMap<String, Object>();
							param.put("act", "attendance_upload");
							param.put("op", "upload");
							param.put("type", "worker");
							param.put("key", HttpUtils.getCookie(context, "key"));
							param.put("attendance", attendance);

							Map<String, String> faceFileList = new HashMap<String, String>();
							faceFileList.put("similar_degree", String.valueOf(similarDegree));
							faceFileList.put("face_file", faceBase64);

							param.put("face_file_list", faceFileList);

							try {
								// 发送请求
								String response = HttpUtils.submitPostData(HttpUtils.apiUrl,
										param, "utf-8");

								// Cancelled as soon as a reply arrives, before parsing, so a
								// malformed reply reports CLOCK_FAILED rather than a timeout.
								handler.removeMessages(TIME_OUT);

								JSONObject jsonObject = new JSONObject(response);

								// Success is judged only by a non-empty "data" field; a reply
								// without that key throws and ends in CLOCK_FAILED.
								if (jsonObject.getString("data") == null || "".equals(jsonObject.getString("data"))) {
									handler.sendEmptyMessage(CLOCK_FAILED);// 打卡失败
								} else {
									handler.sendEmptyMessage(CLOCK_FINISH);
									// 上班
									if (attend_type == 1) {
										// After clocking in, the project id goes to the location
										// service and the UploadLocation settings record open, the
										// time, the session key and the project.
										serviceIntent.putExtra("project_id", project_id);

										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "open", "open");
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "time", "" + System.currentTimeMillis());
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "cookies", "" + HttpUtils.getCookie(context, "key"));
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "project_id", "" + project_id);
										context.startService(serviceIntent);
									} else if (attend_type == 2) {
										// Clocking out writes the same four settings with open set
										// to close.
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "open", "close");
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "time", "" + System.currentTimeMillis());
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "cookies", "" + HttpUtils.getCookie(context, "key"));
										SharedPreferencesHelp.saveDataString(context, "UploadLocation", "project_id", "" + project_id);
									}
								}
							} catch (Exception e) {
								handler.removeMessages(TIME_OUT);
								handler.sendEmptyMessage(CLOCK_FAILED);
							}
						} else {
							handler.removeMessages(TIME_OUT);
							handler.sendEmptyMessage(CLOCK_FAILED);
						}
					} else {
						// The zone check is repeated here; this branch fetches the user id from
						// the server and sends neither position nor face data.
						if (checkInOrOut()) {
							handler.sendEmptyMessage(CLOSE_DIALOG);
							// This local user_id hides the static field of the same name.
							String user_id = HttpUtils.getUserId("worker", HttpUtils.getCookie(context, "key"));

							if (user_id != null && !"".equals(user_id)) {
								Map<String, String> attendance = new HashMap<String, String>();

								attendance.put("EmployeeID", user_id);
								attendance.put("CompanyID", project_id);
								attendance.put("DeviceID", "9990000000001");
								attendance.put("work_on_off", "" + attend_type);

								Map<String, Object> param = new HashMap<String, Object>();
								param.put("act", "attendance_upload");
								param.put("op", "upload");
								param.put("type", "worker");
								param.put("key", HttpUtils.getCookie(context, "key"));
								param.put("attendance", attendance);

								try {
									// 发送请求
									String response = HttpUtils.submitPostData(HttpUtils.apiUrl,
											param, "utf-8");

									handler.removeMessages(TIME_OUT);

									JSONObject jsonObject = new JSONObject(response);

									if (jsonObject.getString("data") == null || "".equals(jsonObject.getString("data"))) {
										handler.sendEmptyMessage(CLOCK_FAILED);// 打卡失败
									} else {
										handler.sendEmptyMessage(CLOCK_FINISH);
										// 上班
										if (attend_type == 1) {
											serviceIntent.putExtra("project_id", project_id);

											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "open", "open");
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "time", "" + System.currentTimeMillis());
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "cookies", "" + HttpUtils.getCookie(context, "key"));
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "project_id", "" + project_id);
											context.startService(serviceIntent);
										} else if (attend_type == 2) {
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "open", "close");
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "time", "" + System.currentTimeMillis());
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "cookies", "" + HttpUtils.getCookie(context, "key"));
											SharedPreferencesHelp.saveDataString(context, "UploadLocation", "project_id", "" + project_id);
										}
									}
								} catch (Exception e) {
									handler.removeMessages(TIME_OUT);
									handler.sendEmptyMessage(CLOCK_FAILED);
								}
							} else {
								handler.removeMessages(TIME_OUT);
								handler.sendEmptyMessage(CLOCK_FAILED);
							}
						} else {
							// Outside every zone: the panel closes and the timeout is cancelled
							// before the out-of-range toast.
							handler.sendEmptyMessage(CLOSE_DIALOG);
							handler.removeMessages(TIME_OUT);
							handler.sendEmptyMessage(NONE_RANGE);
						}
					}
				}
			}).start();
		} catch (Exception e) {
			// Reached only if the worker thread cannot be started.
			handler.sendEmptyMessage(LOCATION_ERR);
			e.printStackTrace();
		}
	}

	/**
	 * 消息机制，用来刷新界面显示
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that builds the fragment;
		// every change to the map, the two lists and the views from background work goes through
		// here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_OBJ:
				try {
					// optDouble yields NaN for a missing key; the circle and its center are
					// appended together so both lists keep the same index.
					JSONObject positionObj = (JSONObject) msg.obj;
					double lat = positionObj.optDouble("lat");
					double lng = positionObj.optDouble("lng");
					float radius = (float) positionObj.optDouble("radius");
					Circle circle = map.addCircle(new CircleOptions()
							.center(new LatLng(lat, lng))
							.radius(radius)
							.fillColor(Color.parseColor("#4c3fa0f3"))
							.strokeColor(Color.parseColor("#cc3fa0f3"))
							.strokeWidth(5));

					// 添加到内存中精确匹配
					centers.add(new LatLng(lat, lng));

					polygonsOrCircles.add(circle);
				} catch (Exception e) {
				}
				break;
			case UPDATE_ARR:
				try {
					// The polygon's center is the mean of its vertices, so the square
					// (0,0),(0,2),(2,2),(2,0) is centered at (1,1).
					JSONArray positionArr = (JSONArray) msg.obj;

					List<DPoint> dPoints = new ArrayList<>();
					PolygonOptions options = new PolygonOptions();

					double tem_la = 0.0, tem_lo = 0.0;

					int j = 0;
					for (; j < positionArr.length(); j++) {
						JSONObject positionObj = new JSONObject(positionArr.get(j).toString());

						double lat = positionObj.optDouble("lat");
						double lng = positionObj.optDouble("lng");

						tem_la += lat;
						tem_lo += lng;

						options.add(new LatLng(lat, lng));

						dPoints.add(new DPoint(lat, lng));
					}

					// 多边形的中心取各顶点坐标的平均值
					centers.add(new LatLng(tem_la / j, tem_lo / j));

					options.strokeWidth(5)
							.fillColor(Color.parseColor("#4c3fa0f3"))
							.strokeColor(Color.parseColor("#cc3fa0f3"));

					Polygon polygon = map.addPolygon(options);
					polygonsOrCircles.add(polygon);
				} catch (Exception e) {
				}
				break;
			// Re-reads the zone count and resets the pager to the first zone.
			case RESET_BTN:
				try {
					resetButton();
				} catch (Exception e) {
				}

				break;
			// Clears every drawn zone along with both lists.
			case RESET_MAP:
				try {
					resetMap();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// Toasts here use the application context so they can show even when the fragment's
			// activity is gone.
			case TIME_OUT:
				try {
					Toast.makeText(context.getApplicationContext(),
							"对不起，操作超时了！请您重试。", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}

				break;
			case LOCATION_ERR:
				try {
					Toast.makeText(context.getApplicationContext(),
							"环境异常，请检查网络设置或者稍后重试。谢谢", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}

				break;
			case CLOCK_FAILED:
				try {
					Toast.makeText(context.getApplicationContext(),
							"打卡失败，请检查您的网络！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}

				break;
			case NONE_RANGE:
				try {
					Toast.makeText(context.getApplicationContext(),
							"未在打卡区域内不能打卡！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}

				break;
			case CLOCK_FINISH:
				try {
					Toast.makeText(context.getApplicationContext(),
							"打卡成功！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}

				break;
			// Hides the confirm panel once an upload has been decided, before or instead of any
			// request.
			case CLOSE_DIALOG:
				try {
					confirm_layout.setVisibility(View.GONE);
				} catch (Exception e) {
				}

				break;
			default:
				break;
			}
		}
	};
}
