/*
 * Stand-in for the card-reader SDK's AES helper (com.cyrelio.sdk.utils.AESSecurity), not in the tree and not
 * served by any registry. KaerReadClient encrypts its outgoing text with it on one port; this encrypts with
 * the given key (AES, PKCS5 padding) and returns Base64, or the text unchanged when that fails.
 */
package com.cyrelio.sdk.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESSecurity
{
    public static String encrypt(String text, String key)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeBytes(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            LogUtils.w("encrypt: " + e);
            return text;
        }
    }
}
