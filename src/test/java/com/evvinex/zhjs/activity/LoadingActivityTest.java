/*
 * Tests the launcher screen. It compares the app and page-package versions with the update reply
 * in the test store, downloads and unpacks a newer page package, shows an optional or forced
 * app-update dialog, and hands login intents on. Each test sets a different store reply first if
 * it needs one, builds LoadingActivity, and then uses mainPageStarted to run the main looper in
 * 100 ms steps until the application records the start of Main_WebPage. The shared
 * AppLication.net_Time_Out is raised before each test and restored after it, and the store is set
 * to the app reply after every test.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.dygattend.Dyg_Page;
import com.evvinex.zhjs.help.Dialog_Updata;
import com.evvinex.zhjs.help.SharedPreferencesHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
    /**
     * The app-update reply. Tests derive others from it by text replacement: "1.0.0" to "1.0.1"
     * offers an optional update, and also replacing "\"1\"" with "\"2\"" changes only
     * strongUpdate, which makes the update forced.
     */
    private static final String APP = "{\"app\": {\"version\": \"1.0.0\", \"strongUpdate\": \"1\", \"description\": \"修复已知问题\"}}";
    /**
     * The page-package reply; "\"2\"" occurs only as newVer, so the failed-download test can
     * replace it with version 3 plus an updateFile link.
     */
    private static final String PAGE = "{\"page\": {\"newVer\": \"2\", \"enable\": \"1\", \"enterFile\": \"index.html\"}}";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final long timeOut = AppLication.net_Time_Out;

    @Before
    public void noFallbackTimer()
    {
        // The launcher's 10 s fallback must not be what opens the main page in these tests.
        AppLication.net_Time_Out = 3600000;
    }

    @After
    public void restore() throws Exception
    {
        AppLication.net_Time_Out = timeOut;
        TestSupport.setStore(APP);
    }

    /** Runs the main looper, its clock going on 100 ms a step, until the condition holds. */
    private static void runUntil(BooleanSupplier condition)
    {
        TestSupport.waitFor(() -> {
            // idleFor also moves the looper's clock on, so delayed posts fire in these tests just
            // as immediate ones do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private Intent mainPageStarted()
    {
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the start, so a later call waits for a new one rather
        // than seeing this one again.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Main_WebPage.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The app's page server's answer; another test process may hold its port for a moment. */
    private static String fetch(String url) throws Exception
    {
        // Tries up to 21 times, 500 ms apart; on attempt 20 the code goes on to the checks even
        // without a 200 response, so a port that is still busy ends in a failed assertion instead
        // of an endless loop.
        for (int i = 0; ; i++)
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == 200 || i == 20)
            {
                assertEquals("text/html; charset=utf-8", connection.getContentType());
                return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            Thread.sleep(500);
        }
    }

    @Test
    public void pagePackageIsDownloadedUnzippedAndOpened() throws Exception
    {
        // On first launch no appVersion is stored (read as "0") and the reply's newVer is 2, so
        // the package is downloaded and unpacked before the main page opens.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Main_WebPage main = Robolectric.buildActivity(Main_WebPage.class, mainPageStarted()).setup().get();
        String url = shadowOf((WebView) main.findViewById(R.id.main_web)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8238" + AppLication.save_Path + "/Html/index.html", url);
        assertTrue(fetch(url).contains("<title>智慧建设</title>"));
        assertTrue(new File(AppLication.save_Path + "/Http_zip/2.zip").isFile());
        assertEquals("2", SharedPreferencesHelp.OpenDataString(app, "App_info", "appVersion", "0"));
        assertEquals("index.html", SharedPreferencesHelp.OpenDataString(app, "App_info", "main_web", ""));

        // The same version again: no download, the main page opens.
        new File(AppLication.save_Path + "/Http_zip/2.zip").delete();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        mainPageStarted();
        assertFalse(new File(AppLication.save_Path + "/Http_zip/2.zip").exists());
    }

    @Test
    public void unreadableUpdateReplyStillOpensTheMainPage() throws Exception
    {
        // A null page object stands for a reply the launcher can't use; the main page must still
        // open.
        TestSupport.setStore("{\"page\": null}");
        try
        {
            Robolectric.buildActivity(LoadingActivity.class).setup();
            mainPageStarted();
        }
        finally
        {
            TestSupport.setStore(PAGE);
        }
    }

    @Test
    public void failedPageDownloadStillOpensTheMainPage() throws Exception
    {
        // Version 3 with a download link that fails; the main page still opens, and appVersion
        // keeps its default "0" because nothing new was stored.
        TestSupport.setStore(PAGE.replace("\"2\"", "\"3\", \"updateFile\": \"https://www.server.example/download/page-gone.zip\""));
        try
        {
            Robolectric.buildActivity(LoadingActivity.class).setup();
            mainPageStarted();
            assertEquals("0", SharedPreferencesHelp.OpenDataString(app, "App_info", "appVersion", "0"));
        }
        finally
        {
            TestSupport.setStore(PAGE);
        }
    }

    @Test
    public void optionalUpdateCanBeLeftForLater() throws Exception
    {
        TestSupport.setStore(APP.replace("1.0.0", "1.0.1"));
        Robolectric.buildActivity(LoadingActivity.class).setup();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Updata);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For an optional update the single update button is hidden, leaving the pair that
        // includes the ignore button.
        assertEquals(View.GONE, dialog.findViewById(R.id.updata_dialog_btn).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog.findViewById(R.id.updata_dialog_btn_igonre).performClick();
        mainPageStarted();
    }

    @Test
    public void forcedUpdateDownloadsTheAppAndAsksAndroidToInstallIt() throws Exception
    {
        TestSupport.setStore(APP.replace("1.0.0", "1.0.1").replace("\"1\"", "\"2\""));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Updata);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For a forced update it is the other way round: the two-button row with the ignore button
        // is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.updata_tow_btn_lay).getVisibility());
        dialog.findViewById(R.id.updata_dialog_btn).performClick();

        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The install intent grants read access on a content URI, which Android requires for
        // handing a file to the installer.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file is a zip whose AndroidManifest.txt entry names version 1.0.1.
        try (ZipFile apk = new ZipFile(AppLication.save_Path + "/APP/zhjs.apk"))
        {
            assertEquals("version 1.0.1", new String(apk.getInputStream(apk.getEntry("AndroidManifest.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Runs the remaining posted progress updates before the progress label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", ((android.widget.TextView) loading.findViewById(R.id.progress_value_text)).getText().toString());
    }

    @Test
    public void loginHandOffReachesTheMainPage() throws Exception
    {
        // The token arrives URL-encoded as "wk%2Dkey%2D001"; the stored cookie holds it decoded as
        // "wk-key-001", together with the domain and path.
        Intent zhjs = new Intent(app, LoadingActivity.class).putExtra("type", "loginAuto").putExtra("loginApp", "zhjs")
                .putExtra("tokenType", "key").putExtra("token", "wk%2Dkey%2D001").putExtra("username", "张三");
        Robolectric.buildActivity(LoadingActivity.class, zhjs).setup();
        Robolectric.buildActivity(Main_WebPage.class, mainPageStarted()).setup();
        assertEquals("key=wk-key-001;domain=www.worksite.example;path=/;",
                SharedPreferencesHelp.OpenDataString(app, "App_info", "appCookies", ""));
        // A zhjs login opens nothing after the main page.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A dyg login without a token: after the main page is built, it starts Dyg_Page with the
        // portal address and leaves an applicationLogin set.
        Intent dyg = new Intent(app, LoadingActivity.class).putExtra("type", "loginAuto").putExtra("loginApp", "dyg");
        Robolectric.buildActivity(LoadingActivity.class, dyg).setup();
        Robolectric.buildActivity(Main_WebPage.class, mainPageStarted()).setup();
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(Dyg_Page.class.getName(), portal.getComponent().getClassName());
        assertEquals("https://labor.worksite.example/wap", portal.getStringExtra("url"));
        assertNotNull(AppLication.applicationLogin);
    }
}
