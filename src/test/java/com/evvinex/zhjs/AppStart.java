/*
 * Drives the app's start-up one screen at a time inside a single test. The launcher intent names
 * the first activity. Each activity is built and resumed, checked for a WebView and drawn to a
 * PNG, and the loop ends once a Main_WebPage screen has been shown. Between screens, started
 * services are created and started while the main looper moves on in 100 ms steps, until an intent
 * naming one of the app's own classes appears. One 60-second deadline covers the whole walk, and
 * the screens counter numbers the PNG files in the order the screens appeared.
 */
package com.evvinex.zhjs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's start, as a phone would run it (not part of the normal test run):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric creates the Application from the manifest and binds the services it binds (AndPermission's
 * permission bridge); this launches the launcher activity with the launcher intent, creates the services
 * the app starts, runs the looper and opens each of the app's screens that is started, until the main
 * page shows. Each screen is printed and drawn to target/start-N-Screen.png; other apps' screens (the
 * permission prompt) are named only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLication.class)
public class AppStart
{
    /**
     * Counts drawn screens; show increments it before use, so the first file is
     * start-1-<class>.png.
     */
    private int screens = 0;

    @BeforeClass
    public static void bindRealServices()
    {
        // Set before this class's test and cleared after it, so the property is seen only while
        // this class runs.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void bindNoRealServices()
    {
        // Without this, the property would stay set for test classes that run later in the same
        // JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void start() throws Exception
    {
        Application app = ApplicationProvider.getApplicationContext();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // One deadline for the whole walk, not one per screen.
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            // Services queued by the application or by the screen before are created first, so
            // they are running when the next screen starts.
            startServices(app);
            // setup() takes the activity through create, start and resume to visible; asSubclass
            // throws if the named class is not an Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            show(screen);
            if (screen.getClass().getSimpleName().equals("Main_WebPage"))
                break;
            Intent next;
            // getNextStartedActivity removes each intent it returns, so every intent is seen once.
            // Intents with no component, or with a class outside the app's package, are printed
            // and dropped, and the wait goes on.
            while ((next = shadowOf(app).getNextStartedActivity()) == null || next.getComponent() == null
                    || !next.getComponent().getClassName().startsWith(app.getPackageName() + "."))
            {
                if (next != null)
                    System.out.println("started (not one of the app's screens): " + next);
                startServices(app);
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the main page did not show");
                // idleFor moves the looper clock on by 100 ms so delayed posts fire; the real
                // sleep gives background threads time to post their results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // The next screen is built from the very intent the previous one started, so its
            // extras reach it.
            intent = next;
        }
    }

    /** Creates and starts each service that the app has started, as Android would. */
    private static void startServices(Application app) throws Exception
    {
        Intent service;
        // Drains the started-service queue; an intent without a component is printed but not
        // created.
        while ((service = shadowOf(app).getNextStartedService()) != null)
        {
            if (service.getComponent() == null)
            {
                System.out.println("service bound: " + service.getAction());
                continue;
            }
            // create() then startCommand with flags 0 and start id 1, the order a started service
            // goes through.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            System.out.println("service: " + service.getComponent().getShortClassName());
        }
    }

    private void show(Activity screen) throws Exception
    {
        // Runs what the screen posted during setup, so its first loads are done before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        // The first WebView found depth-first under the decor view; a screen without one skips the
        // URL and title lines.
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        if (web != null)
        {
            // title fetches this URL again over HTTP, so it must be an address the app's page
            // server answers.
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("  web view loads: " + url);
            System.out.println("  page title: " + title(url));
        }
        View root = screen.getWindow().getDecorView();
        // A decor view that was never laid out has width 0, which createBitmap rejects, so it is
        // measured and laid out at 720×1280. A view already laid out keeps its own size.
        if (root.getWidth() == 0)
        {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third screen, of class X, goes to target/start-3-X.png; the target
        // folder must already exist.
        File png = new File("target/start-" + (++screens) + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn: " + png.getPath());
    }

    /** The title of the page the app's own page server answers for the URL. */
    private static String title(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A reply other than 200 yields its code in brackets, and the body is not read.
        if (connection.getResponseCode() != 200)
            return "(HTTP " + connection.getResponseCode() + ")";
        try (InputStream in = connection.getInputStream())
        {
            // DOTALL lets the title span lines, and the lazy group stops at the first closing tag;
            // the body is decoded as UTF-8 whatever the reply says.
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return title.find() ? title.group(1).trim() : "(no title)";
        }
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Pre-order search: the view itself is tested before its children, so the root can be the
        // result; null when nothing under it matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
