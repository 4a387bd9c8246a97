/*
 * Stand-in for the card-reader SDK's Base64 helper (com.cyrelio.sdk.utils.Base64), not in the tree and not
 * served by any registry: the two calls KaerReadClient makes, done with android.util.Base64.
 */
package com.cyrelio.sdk.utils;

import java.io.IOException;

public class Base64
{
    public static String encodeBytes(byte[] data)
    {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws IOException
    {
        try
        {
            return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
