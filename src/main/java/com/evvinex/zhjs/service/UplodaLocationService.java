package com.evvinex.zhjs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.http.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * On-duty location upload. RangeFragment writes the "UploadLocation" preferences at each clock-in
 * (open = "open" after 上班, "close" after 下班, cookies = the worker key, project_id) and starts this
 * service; the app starts it at every launch too. While the worker is on duty and
 * AppLication.serviceCanRun holds, each AMap fix is posted as the worker's position; once the
 * preferences say "close" the service stops.
 */
public class UplodaLocationService extends Service implements AMapLocationListener
{
    /** Time between two fixes, in ms. */
    public static final long INTERVAL = 60000;

    /**
     * Made once. Later start commands reuse it.
     */
    private AMapLocationClient locationClient;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Checked on every start, the app's launch start included.
        if (!onDuty())
        {
            stopSelf();
            // Not restarted by the system after being killed.
            return START_NOT_STICKY;
        }
        if (locationClient == null)
        {
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setInterval(INTERVAL);
            // Mock locations are refused.
            option.setMockEnable(false);
            locationClient = new AMapLocationClient(getApplicationContext());
            locationClient.setLocationListener(this);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        }
        // Sticky: if killed, the system recreates the service and calls this again with a null
        // intent, so the duty check runs again.
        return START_STICKY;
    }

    private boolean onDuty()
    {
        // With no saved value the default "close" counts as off duty.
        return "open".equals(SharedPreferencesHelp.OpenDataString(this, "UploadLocation", "open", "close"));
    }

    @Override
    public void onLocationChanged(AMapLocation location)
    {
        // Checked at every fix, so after 下班 the service stops itself within one interval, 60 s,
        // with no stop call needed.
        if (!onDuty())
        {
            stopSelf();
            return;
        }
        // Error code 0 marks a good fix. When serviceCanRun is false the fix is skipped, but the
        // service keeps running.
        if (location == null || location.getErrorCode() != 0 || !AppLication.serviceCanRun)
            return;
        final Map<String, String> params = new HashMap<>();
        params.put("act", "attendance_worker");
        params.put("op", "upload_position");
        params.put("type", "worker");
        params.put("key", SharedPreferencesHelp.OpenDataString(this, "UploadLocation", "cookies", ""));
        params.put("project_id", SharedPreferencesHelp.OpenDataString(this, "UploadLocation", "project_id", ""));
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        // The network call runs off the main thread, one thread per fix, and its result is not
        // read.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpUtils.submitPostData(HttpUtils.apiUrl, params, "utf-8");
            }
        }).start();
    }

    @Override
    public void onDestroy()
    {
        if (locationClient != null)
        {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        super.onDestroy();
    }
}
