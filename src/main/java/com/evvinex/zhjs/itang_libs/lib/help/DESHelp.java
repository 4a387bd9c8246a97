/*
 * Encrypts and decrypts strings with Triple DES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text without line breaks. Both methods build the key from the raw bytes of
 * the key string, so the same key string must be used in both directions. When anything fails,
 * each method returns a fixed message string instead of throwing.
 */
package com.evvinex.zhjs.itang_libs.lib.help;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES加密工具类
 */
public class DESHelp {

    // 加密
    @SuppressLint("TrulyRandom")
    public static String enCodeECB(String key, String data) {
        try {
            // DESedeKeySpec needs at least 24 key bytes and uses only the first 24; a shorter key
            // throws here and ends in the error string. The bytes come from the platform default
            // charset.
            DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);

            // Plaintext bytes use the platform default charset, while deCodeECB decodes with
            // UTF-8; the two agree where the default is UTF-8.
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "加密错误";
    }

    // 解密
    public static String deCodeECB(String key, String data) {
        try {

            DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securekey);

            // Input must be NO_WRAP Base64 of data produced as in enCodeECB. Bad Base64, a wrong
            // key or broken padding all throw and yield the failure text.
            byte[] decryptedData = cipher.doFinal(Base64.decode(data,
                    Base64.NO_WRAP));

            return new String(decryptedData, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "解密失败!";
    }

}
