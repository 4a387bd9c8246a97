package com.evvinex.zhjs.help;

import android.graphics.Bitmap;

/**
 * Picture conversions for the face engine: a size the engine accepts, and BGR24 bytes.
 */
public class ImageUtil {

    /** Crops the bitmap to an even height and a width that is a multiple of 4; an aligned one is returned as it is. */
    public static Bitmap alignBitmapForNv21(Bitmap bitmap) {
        // Clearing the low bits rounds down: a width of 1081 becomes 1080 and a height of 1921
        // becomes 1920. The crop keeps the top-left.
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    /** The pixels as packed B, G, R bytes, row by row (w*h*3 bytes). */
    public static byte[] bitmapToBgr(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Each ARGB int holds blue in its low byte, then green, then red, and alpha is
            // dropped. A 640x480 bitmap gives 921600 bytes.
            bgr[i * 3] = (byte) pixels[i];
            bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }
}
