/*
 * Shrinks a picture file to fit within 720×960 and writes it in a chosen format and quality.
 * Builder configures one instance; the defaults are quality 80, JPEG, the cache folder and the
 * source's base name. compressToFile reads only the image bounds to pick a power-of-two sample
 * size, decodes at that reduced size, scales exactly to fit, and writes the result. A picture that
 * cannot be decoded or written yields the source file itself.
 */
package com.evvinex.zhjs.activity.uploadidcard.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片压缩：缩小到最大 720*960 以内，按质量写入 目标文件夹/文件名.后缀
 */
public class CompressHelper {

    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 960;

    private final Context context;
    private int quality = 80;
    private String fileName;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String destinationDirectoryPath;

    private CompressHelper(Context context) {
        this.context = context;
    }

    /** Writes the scaled-down picture; the source file is returned when it cannot be decoded or written. */
    public File compressToFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // The sample doubles while halving once more would still leave a side at or above its
        // limit. For example, 4000×3000 gives sample 4 (4000/8 = 500 < 720 and 3000/8 = 375 < 960
        // stop it), which decodes to about 1000×750. Unreadable bounds (-1) skip the loop.
        while (options.outWidth / (sample * 2) >= MAX_WIDTH || options.outHeight / (sample * 2) >= MAX_HEIGHT) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        // For the 1000×750 example, scale = min(1, 0.72, 1.28) = 0.72, which gives 720×540;
        // smaller pictures keep scale 1 and are never enlarged.
        float scale = Math.min(1f, Math.min((float) MAX_WIDTH / bitmap.getWidth(), (float) MAX_HEIGHT / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        String folder = destinationDirectoryPath != null ? destinationDirectoryPath : context.getCacheDir().getPath();
        // Only the last extension is stripped, so "a.b.jpg" becomes "a.b".
        String name = fileName != null ? fileName : file.getName().replaceFirst("\\.[^.]*$", "");
        File out = new File(folder, name + "." + extension());
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(compressFormat, quality, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        }
        return out;
    }

    /**
     * Any format other than PNG and JPEG gets the "webp" extension.
     */
    private String extension() {
        switch (compressFormat) {
            case PNG:
                return "png";
            case JPEG:
                return "jpg";
            default:
                return "webp";
        }
    }

    /**
     * Every setter writes into the same helper, and build returns that instance, so setter calls
     * made after build still change it.
     */
    public static class Builder {
        private final CompressHelper helper;

        public Builder(Context context) {
            helper = new CompressHelper(context);
        }

        public Builder setQuality(int quality) {
            helper.quality = quality;
            return this;
        }

        public Builder setFileName(String fileName) {
            helper.fileName = fileName;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
            helper.compressFormat = compressFormat;
            return this;
        }

        public Builder setDestinationDirectoryPath(String destinationDirectoryPath) {
            helper.destinationDirectoryPath = destinationDirectoryPath;
            return this;
        }

        public CompressHelper build() {
            return helper;
        }
    }
}
