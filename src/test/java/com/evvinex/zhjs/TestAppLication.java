package com.evvinex.zhjs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as each test starts it (robolectric.properties): AppLication on the statics of a new process, which
 * Robolectric keeps from one test to the next, on a phone whose user has granted what the app asks at start.
 */
public class TestAppLication extends AppLication
{
    @Override
    public void onCreate()
    {
        service_IP = "http://127.0.0.1:";
        serviceCanRun = true;
        shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        super.onCreate();
    }
}
