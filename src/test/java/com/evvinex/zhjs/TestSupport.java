package com.evvinex.zhjs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the app's tests share: waiting on the app's worker threads, setting the stub backend's store, the main page's links. */
public class TestSupport
{
    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition)
    {
        // The 20 s are real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            // The time limit is checked before each looper run, so a condition already true never
            // fails.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // Gives worker threads time to post their results to the main looper.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The href of the link with the given scheme on the main page that the stub backend serves. */
    public static String pageLink(String scheme)
    {
        try
        {
            String page = new String(Files.readAllBytes(Paths.get("stubs/backend/www/index.html")), StandardCharsets.UTF_8);
            // Only single-quoted hrefs are found. For href='tel:123' and scheme "tel:", start
            // points at the "t" and the result is "tel:123".
            int start = page.indexOf("href='" + scheme) + "href='".length();
            return page.substring(start, page.indexOf('\'', start));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces top-level keys of the stub backend's store with those of the given JSON object. */
    public static void setStore(String json) throws Exception
    {
        // setDoOutput makes this a POST carrying the JSON body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.control/store").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. Any status but 200 fails the test.
        assertTrue(connection.getResponseCode() == 200);
    }
}
