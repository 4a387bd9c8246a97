/*
 * Stand-in for the card-reader SDK's JSON helpers (com.cyrelio.sdk.utils.CommonUtil), not in the tree and not
 * served by any registry: reads that give a default instead of throwing, as KaerReadClient uses them.
 */
package com.cyrelio.sdk.utils;

import org.json.JSONObject;

public class CommonUtil
{
    public static String GetJsonStringValue(JSONObject json, String key)
    {
        return json.optString(key, "");
    }

    public static int GetJsonIntValue(JSONObject json, String key, int def)
    {
        return json.optInt(key, def);
    }

    public static long GetJsonLongValue(JSONObject json, String key, long def)
    {
        return json.optLong(key, def);
    }
}
