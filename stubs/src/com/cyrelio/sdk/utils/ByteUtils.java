/*
 * Stand-in for the card-reader SDK's byte helpers (com.cyrelio.sdk.utils.ByteUtils), not in the tree and not
 * served by any registry: hex text for KaerReadClient's logs, and a string's bytes in a charset.
 */
package com.cyrelio.sdk.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils
{
    /** The bytes as hex pairs separated by spaces ("" for null). */
    public static String formatData(byte[] data)
    {
        return formatData(data, Integer.MAX_VALUE);
    }

    /** As formatData(byte[]), at most maxLen bytes. */
    public static String formatData(byte[] data, int maxLen)
    {
        if (data == null)
            return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length && i < maxLen; i++)
            text.append(String.format("%02X ", data[i] & 0xff));
        return text.toString().trim();
    }

    /** The bytes as hex digits without spaces. */
    public static String byteToHexString(byte[] data)
    {
        return formatData(data).replace(" ", "");
    }

    public static byte[] getBytes(String text, String charset)
    {
        try
        {
            return text.getBytes(charset);
        }
        catch (UnsupportedEncodingException e)
        {
            return text.getBytes();
        }
    }
}
