/*
 * Stand-in for the card-reader SDK's settings store (com.cyrelio.sdk.utils.SharedConfig), not in the tree and
 * not served by any registry: the app reads an int from it (KaerReadCardActivity), kept in the app's
 * SharedPreferences.
 */
package com.cyrelio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedConfig
{
    private final SharedPreferences preferences;

    private SharedConfig(Context context)
    {
        preferences = context.getSharedPreferences("reader_sdk", Context.MODE_PRIVATE);
    }

    public static SharedConfig getInstance(Context context)
    {
        return new SharedConfig(context.getApplicationContext());
    }

    public int readInt(String key, int def)
    {
        return preferences.getInt(key, def);
    }
}
