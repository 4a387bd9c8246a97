/*
 * Unit-tests small Utils helpers under Robolectric: null-or-empty checks, a toast limited to one
 * per interval, Base64 of a file and of a bitmap, and an MD5 hex digest.
 */
package com.evvinex.zhjs.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    @Test
    public void emptyMeansNullOrNoCharacters()
    {
        assertTrue(Utils.isEmpty(null));
        assertTrue(Utils.isEmpty(""));
        // A single space counts as not empty, so the check does no trimming.
        assertFalse(Utils.isEmpty(" "));
        assertTrue(Utils.isNotEmpty("a"));
        assertFalse(Utils.isNotEmpty(null));
    }

    @Test
    public void toastOnTimeShowsAtMostOncePerInterval()
    {
        Context context = ApplicationProvider.getApplicationContext();
        Utils.toastOnTime(0, context, "定位失败！");
        // This second call, with different text, shows no toast. Only the first message appears.
        Utils.toastOnTime(60000, context, "again");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("定位失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void base64OfFileAndBitmap() throws Exception
    {
        File file = File.createTempFile("img", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3, (byte) 0xfb});
        // Four bytes make one full three-byte group, written as four characters, plus one leftover
        // byte. Base64 writes the leftover byte as two characters and two "=" pads, eight
        // characters in all.
        assertEquals("AQID+w==", Utils.imageToBase64(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(Utils.imageToBase64(file.getPath() + ".missing"));

        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The string decodes back to JPEG bytes that BitmapFactory can read, with the 8-pixel
        // width kept.
        byte[] jpeg = Base64.decode(Utils.bitmapToBase64(red, 90), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, back.getWidth());
    }

    @Test
    public void md5IsLowerCaseHex()
    {
        // The digest is 16 bytes written as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5("abc".getBytes()));
    }
}
