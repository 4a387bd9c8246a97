/*
 * Builds styled overlay options for the AMap 2D map and checks whether device location is switched
 * on. The circle and polygon builders share the same fill colour, stroke colour and stroke width
 * constants, so changing one constant restyles both shapes. The selected-state colours are only
 * declared here and are applied by callers. The location check reads system settings through the
 * Activity's content resolver and picks which setting to read by API level.
 */
package com.evvinex.zhjs.help;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.PolygonOptions;

import java.util.List;

public class MapUtils {


    /**
     * ---------------地图工具类
     */

    //地图覆盖物蒙层 颜色设置：alpha占两位；R：G：B占2位；例：4c3fa0f3
    public final static int colorCover = Color.parseColor("#4c3fa0f3");
    //地图覆盖物边缘线 颜色设置：alpha占两位；R：G：B占2位；例：cc3fa0f3
    public final static int colorStroke = Color.parseColor("#cc3fa0f3");
    //覆盖物蒙层 选中后
    public final static int colorCoverChoose = Color.parseColor("#57FF9CBB");
    //覆盖物线 选中后
    public final static int colorStrokeChoose = Color.parseColor("#CDFF4A4A");
    //覆盖线的宽度
    private final static float strokeWidth = 2f;

    /**
     * 生成各种覆盖物
     */
    public static CircleOptions createCircle(LatLng latLng, Double radius) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng)
                .radius(radius)
                .fillColor(MapUtils.colorCover)
                .strokeColor(MapUtils.colorStroke)
                .strokeWidth(MapUtils.strokeWidth);
        return circleOptions;
    }

    /**
     * Reads exactly the first four points: fewer than four throws IndexOutOfBoundsException, and
     * any points after the fourth are ignored.
     */
    public static PolygonOptions createPolygon(List<LatLng> geoPoints) {
        LatLng leftBottom = geoPoints.get(0);
        LatLng rightBottom = geoPoints.get(1);
        LatLng leftTop = geoPoints.get(2);
        LatLng rightTop = geoPoints.get(3);

        PolygonOptions square = new PolygonOptions();
        // Vertices are joined in the order they are added here, which is list index 0, 1, 2, 3.
        square.add(leftBottom, rightBottom, leftTop, rightTop);
        square
                .strokeWidth(MapUtils.strokeWidth)
                .strokeColor(MapUtils.colorStroke)
                .fillColor(MapUtils.colorCover);
        return square;
    }

    /**
     * 判断GPS是否开启
     */

    public static boolean isLocationEnabled(Activity activity) {
        // From KITKAT on, the single LOCATION_MODE setting decides; any mode other than off counts
        // as enabled, so a network-only mode also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KITKAT the allowed providers form a comma-separated string, for example
            // "gps,network" gives true, while null or empty gives false.
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
