/*
 * Stand-in for the card-reader SDK's logger (com.cyrelio.sdk.utils.LogUtils), not in the tree and not served
 * by any registry: the calls KaerReadClient makes, written to Android's log while debugging is on.
 */
package com.cyrelio.sdk.utils;

import android.util.Log;

public class LogUtils
{
    private static final String TAG = "ReaderSdk";
    private static boolean debug = false;

    public static void init()
    {
    }

    public static void setDebug(boolean enable)
    {
        debug = enable;
    }

    public static void i(String msg)
    {
        if (debug)
            Log.i(TAG, msg);
    }

    public static void d(String msg)
    {
        if (debug)
            Log.d(TAG, msg);
    }

    public static void w(String msg)
    {
        Log.w(TAG, msg);
    }
}
