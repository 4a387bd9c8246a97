/*
 * Glide setup picked up through @GlideModule. It puts the disk cache in an imgCache folder under
 * AppLication.save_Path, capped at 360 MB. By default it caches the fetched source data rather
 * than transformed images.
 */
package com.evvinex.zhjs.img_config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evvinex.zhjs.AppLication;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class GlideFilesModule extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 1024 * 1024 * 360 = 377,487,360 bytes.
        int diskCacheSizeBytes = 1024 * 1024 * 360; // 设置硬盘缓存部分为360MB
        builder.setDiskCache(new DiskLruCacheFactory(AppLication.save_Path,"imgCache", diskCacheSizeBytes)); // 缓存路径
        builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA));
    }
}
