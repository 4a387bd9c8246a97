/*
 * Lets a manager view, add and delete a project's attendance ranges on an AMap 2D map. Each server
 * call starts from params(), which fills in the act, op, type, project_id and key fields.
 * loadRanges fetches on a worker thread, then on the UI thread replaces the list, refreshes the
 * adapter and redraws. drawRanges is the reset point: it wipes the map and the drawing state, then
 * draws the saved shapes. startCircle and startPolygon reset first, then place draggable markers
 * whose drags reshape the new shape. saveRange and deleteRange post through send, which toasts the
 * outcome and reloads afterwards.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.adapter.AdapterAttendance;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.javabean.PositionObj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project's attendance ranges for the manager (started by ManagerSetFragment with the extras
 * projectId, key and type): the ranges on the map and in a list, a new circle or polygon drawn by
 * dragging its markers and saved, a range deleted. Server ops: attendance_range view_range, add_range
 * (range_type 1 circle / 2 polygon, position) and del_range (range_id).
 */
public class SetAttendanceRangesActivity extends Activity {
    /**
     * These launch extras are sent unchanged with every request through params().
     */
    private String projectId, key, type;
    private MapView mapView;
    private AMap aMap;
    private Button saveBtn, cancelBtn;
    /**
     * This list backs the adapter; it is replaced only inside loadRanges' UI-thread block, so the
     * adapter and the map read the same data.
     */
    private final List<PositionObj> ranges = new ArrayList<>();
    private AdapterAttendance adapter;

    private int drawType = 0; // 0 nothing drawn, 1 circle, 2 polygon
    /**
     * These circle fields are used only while drawType is 1, and the polygon fields below only
     * while it is 2; once drawType goes back to 0 they are ignored even though the circle markers
     * are not nulled.
     */
    private Circle circle;
    private Marker circleCenter, circleSide;
    private Polygon polygon;
    /**
     * Marker i is vertex i of the polygon, because onMarkerDrag rebuilds the outline from this
     * list in order.
     */
    private final List<Marker> polygonMarkers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Utils.setStatusBarTheme(this);
        setContentView(R.layout.activity_set_attendance_ranges);
        projectId = getIntent().getStringExtra("projectId");
        key = getIntent().getStringExtra("key");
        type = getIntent().getStringExtra("type");

        mapView = findViewById(R.id.ranges_map);
        // The map view follows the activity's lifecycle: it is created here, and onResume, onPause
        // and onDestroy below pass their calls on to it.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMarkerDragListener(dragListener);

        RecyclerView list = findViewById(R.id.ranges_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdapterAttendance(this, ranges);
        adapter.setListener(new AdapterAttendance.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                // The bounds check skips a click whose position no longer matches the current
                // list; the camera moves to the range's centre or first vertex without changing
                // zoom.
                if (pos >= 0 && pos < ranges.size())
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(firstPoint(ranges.get(pos))));
            }

            @Override
            public void onDelete(int pos) {
                // Deletion goes by the server id of the range; the list on screen only changes
                // when send reloads it.
                if (pos < ranges.size())
                    deleteRange(ranges.get(pos).getId());
            }
        });
        list.setAdapter(adapter);

        saveBtn = findViewById(R.id.ranges_save_btn);
        cancelBtn = findViewById(R.id.ranges_cancel_btn);
        findViewById(R.id.ranges_back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.ranges_circle_btn).setOnClickListener(v -> startCircle());
        findViewById(R.id.ranges_polygon_btn).setOnClickListener(v -> startPolygon());
        saveBtn.setOnClickListener(v -> saveRange());
        // Cancel simply redraws the saved ranges, which discards any shape being drawn.
        cancelBtn.setOnClickListener(v -> drawRanges());
        // The first load; the map is drawn once the reply arrives.
        loadRanges();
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
     * A new mutable map is built on every call, so callers can add op-specific fields such as
     * range_type or range_id without affecting other requests.
     */
    private Map<String, String> params(String op) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "attendance_range");
        params.put("op", op);
        params.put("type", type);
        params.put("project_id", projectId);
        params.put("key", key);
        return params;
    }

    /** Reads the project's ranges and shows them on the map and in the list. */
    private void loadRanges() {
        final Map<String, String> params = params("view_range");
        new Thread(() -> {
            List<PositionObj> loaded = new ArrayList<>();
            try {
                // The reply is a JSON object whose "data" field is a string holding a JSON array.
                // An exception stops parsing but keeps the items already read, so a failed request
                // or bad reply shows a shorter or empty list.
                JSONArray data = new JSONArray(new JSONObject(HttpUtils.submitPostData(HttpUtils.apiUrl, params)).getString("data"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    loaded.add(new PositionObj(item.optString("id"), item.optInt("type"), item.getString("position")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both the list and the map belong to the UI thread, so the swap and the redraw happen
            // there.
            runOnUiThread(() -> {
                ranges.clear();
                ranges.addAll(loaded);
                adapter.notifyDataSetChanged();
                drawRanges();
            });
        }).start();
    }

    /** Clears any shape being drawn and draws the saved ranges. */
    private void drawRanges() {
        // clear() removes every marker and shape, including one still being drawn, so the fields
        // are reset to match.
        aMap.clear();
        circle = null;
        polygon = null;
        polygonMarkers.clear();
        drawType = 0;
        saveBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        for (PositionObj range : ranges) {
            try {
                // Type 1 is stored as an object {lat, lng, radius in metres}, and any other type
                // is read as an array of {lat, lng} points; a range whose position fails to parse
                // is skipped without being drawn.
                if (range.getType() == 1) {
                    JSONObject p = new JSONObject(range.getPosition());
                    aMap.addCircle(circleOptions(firstPoint(range), p.getDouble("radius")));
                } else {
                    aMap.addPolygon(polygonOptions(points(range)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The camera centres on the first saved range, and the zoom stays as it was.
        if (!ranges.isEmpty())
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(firstPoint(ranges.get(0))));
    }

    private static List<LatLng> points(PositionObj range) throws Exception {
        List<LatLng> points = new ArrayList<>();
        JSONArray array = new JSONArray(range.getPosition());
        for (int i = 0; i < array.length(); i++)
            points.add(new LatLng(array.getJSONObject(i).getDouble("lat"), array.getJSONObject(i).getDouble("lng")));
        return points;
    }

    /** The circle's centre or the polygon's first point. */
    private static LatLng firstPoint(PositionObj range) {
        // A position that does not parse, or a polygon with no points (get(0) throws), gives (0,
        // 0).
        try {
            if (range.getType() == 1) {
                JSONObject p = new JSONObject(range.getPosition());
                return new LatLng(p.getDouble("lat"), p.getDouble("lng"));
            }
            return points(range).get(0);
        } catch (Exception e) {
            return new LatLng(0, 0);
        }
    }

    private static CircleOptions circleOptions(LatLng center, double radius) {
        // The circle is blue and the polygon orange; each fill is its stroke colour with alpha
        // 0x40 in the ARGB string.
        return new CircleOptions().center(center).radius(radius).strokeWidth(4)
                .strokeColor(Color.parseColor("#3fa0f3")).fillColor(Color.parseColor("#403fa0f3"));
    }

    private static PolygonOptions polygonOptions(List<LatLng> points) {
        return new PolygonOptions().addAll(points).strokeWidth(4)
                .strokeColor(Color.parseColor("#f3833f")).fillColor(Color.parseColor("#40f3833f"));
    }

    private void startCircle() {
        drawRanges();
        // A new shape starts wherever the map is currently centred.
        LatLng center = aMap.getCameraPosition().target;
        double radius = 200;
        circle = aMap.addCircle(circleOptions(center, radius));
        circleCenter = aMap.addMarker(new MarkerOptions().position(center).draggable(true));
        // About 111110 m make one degree of latitude, so 200 / 111110 ≈ 0.0018° puts the edge
        // marker roughly 200 m north of the centre, matching the drawn radius.
        circleSide = aMap.addMarker(new MarkerOptions().position(new LatLng(center.latitude + radius / 111110, center.longitude)).draggable(true));
        startDrawing(1);
    }

    private void startPolygon() {
        drawRanges();
        LatLng c = aMap.getCameraPosition().target;
        List<LatLng> points = new ArrayList<>();
        // This is a square of ±0.003° around the centre, about 670 m north to south (0.006 ×
        // 111110). The corners run south-west, north-west, north-east, south-east, so the outline
        // goes round without crossing itself.
        points.add(new LatLng(c.latitude - 0.003, c.longitude - 0.003));
        points.add(new LatLng(c.latitude + 0.003, c.longitude - 0.003));
        points.add(new LatLng(c.latitude + 0.003, c.longitude + 0.003));
        points.add(new LatLng(c.latitude - 0.003, c.longitude + 0.003));
        for (LatLng point : points)
            polygonMarkers.add(aMap.addMarker(new MarkerOptions().position(point).draggable(true)));
        polygon = aMap.addPolygon(polygonOptions(points));
        startDrawing(2);
    }

    private void startDrawing(int shape) {
        // drawType becomes non-zero only here, after the shape and its markers exist, so the drag
        // listener and saveRange never see unset fields.
        drawType = shape;
        saveBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        Toast.makeText(this, "提示：长按拖动标记点设置考勤范围", Toast.LENGTH_LONG).show();
    }

    /** Dragging a marker reshapes the circle (centre and a point on its edge) or the polygon. */
    private final AMap.OnMarkerDragListener dragListener = new AMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // The centre follows its marker, and the radius is the straight-line distance in
            // metres between the two markers; dragging only the centre also changes the radius,
            // because the edge marker stays where it is.
            if (drawType == 1) {
                circle.setCenter(circleCenter.getPosition());
                circle.setRadius(AMapUtils.calculateLineDistance(circleCenter.getPosition(), circleSide.getPosition()));
            } else if (drawType == 2) {
                // The whole outline is rebuilt from every marker on each drag event.
                List<LatLng> points = new ArrayList<>();
                for (Marker m : polygonMarkers)
                    points.add(m.getPosition());
                polygon.setPoints(points);
            }
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // The final position is applied once more when the drag ends.
            onMarkerDrag(marker);
        }
    };

    private void saveRange() {
        // There is nothing to save until a circle or polygon has been started.
        if (drawType == 0) {
            Toast.makeText(this, "请先画出考勤范围！", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = params("add_range");
        // range_type is the same 1 or 2 value as drawType.
        params.put("range_type", String.valueOf(drawType));
        try {
            if (drawType == 1) {
                // The JSON layout matches what drawRanges and firstPoint read back: an object for
                // a circle, an array of points for a polygon.
                params.put("position", new JSONObject().put("lat", circle.getCenter().latitude)
                        .put("lng", circle.getCenter().longitude).put("radius", circle.getRadius()).toString());
            } else {
                JSONArray array = new JSONArray();
                for (LatLng point : polygon.getPoints())
                    array.put(new JSONObject().put("lat", point.latitude).put("lng", point.longitude));
                params.put("position", array.toString());
            }
        } catch (Exception e) {
            // If building the JSON throws, the request is still sent, just without a position
            // field.
            e.printStackTrace();
        }
        send(params, "保存成功", "保存失败");
    }

    private void deleteRange(String rangeId) {
        Map<String, String> params = params("del_range");
        // range_id is the server id read from view_range.
        params.put("range_id", rangeId);
        send(params, "删除成功", "删除失败");
    }

    /** Sends a change; a reply whose data says 成功 is a success. The ranges are then read again. */
    private void send(final Map<String, String> params, final String ok, final String failed) {
        new Thread(() -> {
            boolean success = false;
            try {
                // Only a reply whose data string contains 成功 counts as success; a network error or
                // a non-JSON reply counts as failure.
                success = new JSONObject(HttpUtils.submitPostData(HttpUtils.apiUrl, params)).optString("data").contains("成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
            final boolean done = success;
            runOnUiThread(() -> Toast.makeText(this, done ? ok : failed, Toast.LENGTH_SHORT).show());
            // The list is reloaded whether the change succeeded or not, so the screen shows the
            // server's state; the redraw also drops any shape still being drawn.
            loadRanges();
        }).start();
    }
}
