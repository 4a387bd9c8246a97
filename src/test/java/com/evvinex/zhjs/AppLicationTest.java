/*
 * Checks the start-up work the application has done before the test body runs: under save_Path it
 * has made the six folders listed below, pointed savePath_imgFile at the Image folder, set
 * service_IP to the local page server's address and queued a start of UplodaLocationService.
 */
package com.evvinex.zhjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.service.UplodaLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppLicationTest
{
    @Test
    public void startMakesTheFoldersAndStartsTheLocationService()
    {
        Application app = ApplicationProvider.getApplicationContext();
        // Each folder name is the assertion message, so a failure names the folder that is
        // missing.
        for (String folder : new String[]{"APP", "webCache", "Http_zip", "Html", "Image", "imgCache"})
            assertTrue(folder, new File(AppLication.save_Path, folder).isDirectory());
        assertEquals(AppLication.save_Path + "/Image", AppLication.savePath_imgFile);
        assertEquals("http://127.0.0.1:8238", AppLication.service_IP);
        // getNextStartedService takes the oldest queued start, so this holds only if the location
        // service is the first service the app starts.
        assertEquals(UplodaLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
