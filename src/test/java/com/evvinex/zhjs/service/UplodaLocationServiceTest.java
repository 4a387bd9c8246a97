package com.evvinex.zhjs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.amap.api.location.AMapLocation;

import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.help.SharedPreferencesHelp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UplodaLocationServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void skipPermissionBridge()
    {
        try
        {
            // AppLication's AndPermission request finds no permission bridge under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (NullPointerException bridgeMissing)
        {
        }
    }

    @After
    public void restoreStore() throws Exception
    {
        TestSupport.setStore("{\"positions\":[]}");
    }

    /** The stub's positions, read back through its store control. */
    private static JSONArray positions() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.control/store").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("positions");
        }
    }

    /** A fix as AMap location hands it to its listener. */
    private static AMapLocation fix(double lat, double lng)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return new AMapLocation(location);
    }

    /** On duty (after 上班) each fix is uploaded for the worker and project; after 下班 the service stops. */
    @Test
    public void uploadsPositionsWhileOnDutyAndStopsAfterClockOut() throws Exception
    {
        SharedPreferencesHelp.saveDataString(app, "UploadLocation", "open", "open");
        SharedPreferencesHelp.saveDataString(app, "UploadLocation", "cookies", "wk-key-001");
        SharedPreferencesHelp.saveDataString(app, "UploadLocation", "project_id", "301");
        ServiceController<UplodaLocationService> service = Robolectric.buildService(UplodaLocationService.class).create().startCommand(0, 1);

        // AMap location delivers no fix under Robolectric here, so its listener is handed one.
        service.get().onLocationChanged(fix(30.2741, 120.1551));
        TestSupport.waitFor(() -> {
            try
            {
                return positions().length() > 0;
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        JSONObject position = positions().getJSONObject(0);
        assertEquals("2001", position.getString("user_id"));
        assertEquals("301", position.getString("project_id"));
        assertEquals(30.27, position.getDouble("lat"), 0.01);

        SharedPreferencesHelp.saveDataString(app, "UploadLocation", "open", "close");
        service.get().onLocationChanged(fix(30.2750, 120.1560));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(500);
        assertEquals(1, positions().length());
    }
}
