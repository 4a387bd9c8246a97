package com.evvinex.zhjs.itang_libs.imgdispose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageDispose
{
    /** WeChat takes a share thumbnail of at most 32 KB. */
    private static final int THUMB_BYTES = 32 * 1024;

    /**
     * The picture resource as a share thumbnail: at most 150 px a side, made smaller until its JPEG
     * (as WeChat's SDK sends it) is under 32 KB. Null when the resource is no picture.
     */
    public static Bitmap BitmapCompressed(Context context, int resId)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null)
            return null;
        int side = 150;
        while (true)
        {
            // The scale never goes above 1, so small pictures are not enlarged. For example, at
            // side 150 a 600x300 picture becomes 150x75.
            float scale = Math.min(1f, side / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // side runs 150, 75, 37, 18, 9. At 9 the thumbnail is returned even if it is still 32
            // KB or more.
            if (out.size() < THUMB_BYTES || side <= 16)
                return thumb;
            side /= 2;
        }
    }
}
