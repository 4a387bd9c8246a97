package com.evvinex.zhjs.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.evvinex.zhjs.AppLication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 公共工具：空值判断、日志、状态栏、定时吐司、编码转换
 */
public class Utils
{
    /**
     * Shared by every toastOnTime call in the app, so a toast from one screen also holds back the
     * next toast from any other screen.
     */
    private static long lastToastTime = 0;

    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }

    /** Debug logs show only when AppLication.isDebug is set. */
    public static void logDebug(Class<?> cls, String msg)
    {
        logDebug(cls.getSimpleName(), msg);
    }

    public static void logDebug(String tag, String msg)
    {
        if (AppLication.isDebug)
            Log.d(tag, String.valueOf(msg));
    }

    public static void logDebugError(Class<?> cls, String msg)
    {
        logDebugError(cls.getSimpleName(), msg);
    }

    public static void logDebugError(String tag, String msg)
    {
        // Unlike logDebug, errors are logged whether or not AppLication.isDebug is set.
        Log.e(tag, String.valueOf(msg));
    }

    /** The face engine's result code as text (FaceUtils holds the table). */
    public static String faceCodeInfo(int code)
    {
        return FaceUtils.faceCodeInfo(code);
    }

    /** The file and line of the code that calls this, for log text. */
    public static String getLineNumber()
    {
        // Element 0 is this method itself, so element 1 is the code that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        return " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

    /** A light status bar with dark icons above the app's own title bars. */
    public static void setStatusBarTheme(Activity activity)
    {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Shows the toast unless another one was shown less than time ms ago. */
    public static void toastOnTime(long time, Context context, String text)
    {
        long now = System.currentTimeMillis();
        // With time 1000, a call 400 ms after the last shown toast is dropped and leaves
        // lastToastTime as it was.
        if (now - lastToastTime < time)
            return;
        lastToastTime = now;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String doURLEncoder(String str)
    {
        try
        {
            // This is form encoding, so a space becomes "+": "a b" gives "a+b". UTF-8 is always
            // supported, so the raw-text fallback is not reached in practice.
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return str;
        }
    }

    /** The file's bytes as Base64, or null when it cannot be read. */
    public static String imageToBase64(String path)
    {
        try (InputStream in = new FileInputStream(new File(path)))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            logDebugError(Utils.class, "imageToBase64: " + e);
            return null;
        }
    }

    /** The bitmap compressed to JPEG at the given quality, as Base64; null for no bitmap. */
    public static String bitmapToBase64(Bitmap bitmap, int quality)
    {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality runs from 0 to 100, and higher values give a bigger result.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** MD5 as 32 lower-case hex digits. */
    public static String getMD5(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (Exception e)
        {
            // An empty string means MD5 was not available.
            return "";
        }
    }
}
