package com.evvinex.zhjs;

import static org.robolectric.Shadows.shadowOf;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's Application as Robolectric runs it in the tests (Robolectric takes "Test" + the manifest's
 * application class when one exists): AppLication itself. AndPermission asks for permissions through a
 * bound service in its own ":permission" process, which Robolectric cannot run (it would hand the app a
 * null binder, and AndPermission would throw on the main looper). Unless a test binds real services (the
 * manifest declares the bridge), that service cannot be bound here, so the request stays unanswered, as
 * on a phone whose permission prompt has not been answered yet.
 * Robolectric keeps static fields (the app's, the libraries') from one test to the next, in one process.
 */
public class TestAppLication extends AppLication
{
    private static final String PAGE_SERVER = "zhjs.test.pageServer";

    @Override
    public void onCreate()
    {
        // Each test starts the app as a new process would: onCreate appends the port to this one.
        service_IP = "http://127.0.0.1:";
        // and FileProvider reads its roots (under this test's data folder) afresh.
        try
        {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        if (!Boolean.getBoolean("robolectric.bindRealServices"))
            shadowOf(this).declareActionUnbindable(getPackageName() + ".andpermission.bridge");
        // The page server of the test before (perhaps in another Robolectric sandbox) ends with its process.
        Object previous = System.getProperties().get(PAGE_SERVER);
        if (previous != null)
        {
            try
            {
                previous.getClass().getMethod("stop").invoke(previous);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
        System.getProperties().put(PAGE_SERVER, httpService);
    }
}
