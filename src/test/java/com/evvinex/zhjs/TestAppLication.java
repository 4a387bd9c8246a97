package com.evvinex.zhjs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as each test starts it (robolectric.properties): AppLication on the statics of a new process, which
 * Robolectric keeps from one test to the next, on a phone whose user has granted what the app asks at start.
 */
public class TestAppLication extends AppLication
{
    private static final String PAGE_SERVER = "zhjs.test.pageServer";

    @Override
    public void onCreate()
    {
        // Set before super.onCreate, so the app's start builds its addresses from it.
        service_IP = "http://127.0.0.1:";
        serviceCanRun = true;
        // FileProvider reads its roots (under this test's data folder) afresh.
        try
        {
            // FileProvider's private static cache is cleared, so roots kept from an earlier test's
            // data folder are not reused.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // The page server of the test before (perhaps in another Robolectric sandbox) ends with its process.
            Object previous = System.getProperties().get(PAGE_SERVER);
            // stop is called by reflection because the stored server may belong to another
            // sandbox's class loader.
            if (previous != null)
                previous.getClass().getMethod("stop").invoke(previous);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        // Granted before super.onCreate, so the app's start already sees them.
        shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        super.onCreate();
        // System properties outlive the sandbox, so the next test's start can find this server and
        // stop it.
        System.getProperties().put(PAGE_SERVER, httpServer);
    }
}
