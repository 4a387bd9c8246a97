/*
 * Wraps one AMap 2D map and one location client for a screen. Call order matters: initMapInfo sets
 * aMap and initLocation builds the client, and both must run before startLocation, which uses
 * both. Fixes and marker taps go to one Amapinterface, and fixes are reposted onto the main
 * thread. When the context is an Activity, the client is stopped and destroyed once that activity
 * is destroyed. The static helpers build range overlays and test a point against a circle or a
 * polygon.
 */
package com.evvinex.zhjs.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolygonOptions;
import com.evvinex.zhjs.help.MapUtils;

import java.util.List;

/**
 * 高德地图帮助类：地图设置、按间隔定位（回调在主线程）、自定义视图标记、范围覆盖物与点是否在范围内
 */
public class AMapHelp {
    /**
     * Used twice: the Activity check decides whether the client gets an automatic stop, and the
     * application context is used to build the client.
     */
    private final Context context;
    /**
     * Stays null until initMapInfo runs, so startLocation and addMapMarker need that call first.
     */
    public AMap aMap;
    /** 是否显示地图自带的定位按钮 */
    public boolean showMyLocationButton = true;
    /** 定位间隔（毫秒） */
    public long INTERVAL = 2000;
    /**
     * Null until initLocation runs. The destroy callback reads this field when the activity is
     * destroyed, so it stops whichever client is stored at that moment.
     */
    private AMapLocationClient locationClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Amapinterface {
        void Location(AMapLocation location);

        void ClickMark(Marker marker);
    }

    public AMapHelp(Context context) {
        this.context = context;
    }

    public void initMapInfo(MapView mapView) {
        aMap = mapView.getMap();
        aMap.getUiSettings().setMyLocationButtonEnabled(showMyLocationButton);
    }

    public void initLocation() {
        // The destroy callback is registered before the client is created. This works because the
        // callback only reads locationClient later, when the activity is destroyed.
        stopWithScreen();
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // INTERVAL is read only here, so changing it after initLocation has no effect on the
        // client already built.
        option.setInterval(INTERVAL);
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationOption(option);
    }

    public void startLocation(final Amapinterface amapinterface) {
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation location) {
                // The SDK's callback is reposted to the main looper, so Location always runs on
                // the UI thread and may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        amapinterface.Location(location);
                    }
                });
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                amapinterface.ClickMark(marker);
                // Returning false leaves the click unconsumed, so the map's own default marker
                // handling still runs after ClickMark.
                return false;
            }
        });
        // Started only after both listeners are in place, so the first fix already reaches the
        // callback.
        locationClient.startLocation();
    }

    /** 页面关闭时停止定位（调用方不停止） */
    private void stopWithScreen() {
        // With a non-Activity context nothing is registered, and the client keeps running until
        // something else stops it.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity screen = (Activity) context;
        screen.getApplication().registerActivityLifecycleCallbacks(new EmptyLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == screen) {
                    // The callback unregisters itself first, so it runs once and the Application
                    // no longer holds it, or through it this helper.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                }
            }
        });
    }

    /**
     * Gives empty bodies for every lifecycle method, so stopWithScreen only needs to override
     * onActivityDestroyed.
     */
    private static class EmptyLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    public Marker addMapMarker(Context context, LatLng latLng, View view, boolean visible) {
        return aMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromView(view)).visible(visible));
    }

    public static CircleOptions createCircle(LatLng latLng, Double radius) {
        return MapUtils.createCircle(latLng, radius);
    }

    public static PolygonOptions createPolygon(List<LatLng> points) {
        return MapUtils.createPolygon(points);
    }

    /** 点是否在圆内（没有位置时不在） */
    public static boolean ptInRange(CircleOptions circle, LatLng point) {
        // calculateLineDistance gives metres, compared with the circle's radius in metres. For
        // example, a point 80 m from the centre of a 100 m circle is inside, and one 120 m away is
        // outside.
        return point != null && AMapUtils.calculateLineDistance(circle.getCenter(), point) <= circle.getRadius();
    }

    /** 点是否在多边形内（射线法；没有位置时不在） */
    public static boolean ptInPolygon(AMap aMap, List<LatLng> points, LatLng point) {
        if (point == null) {
            return false;
        }
        // Casting a ray: count how many polygon edges cross the line running from the point toward
        // higher latitude at the point's longitude.
        int cross = 0;
        for (int i = 0; i < points.size(); i++) {
            LatLng p1 = points.get(i);
            LatLng p2 = points.get((i + 1) % points.size());
            // Edges with no longitude span are skipped, which also avoids a division by zero. The
            // half-open range [min, max) counts a vertex shared by two edges only once.
            if (p1.longitude == p2.longitude
                    || point.longitude < Math.min(p1.longitude, p2.longitude)
                    || point.longitude >= Math.max(p1.longitude, p2.longitude)) {
                continue;
            }
            // x is the edge's latitude at the point's longitude, found by linear interpolation.
            // For the edge (lat 0, lng 0) to (lat 10, lng 10) and a point at lng 4, x = 4.
            double x = (point.longitude - p1.longitude) * (p2.latitude - p1.latitude)
                    / (p2.longitude - p1.longitude) + p1.latitude;
            if (x > point.latitude) {
                cross++;
            }
        }
        // An odd count means the point is inside. An empty list gives 0 crossings, so the answer
        // is false.
        return cross % 2 == 1;
    }
}
