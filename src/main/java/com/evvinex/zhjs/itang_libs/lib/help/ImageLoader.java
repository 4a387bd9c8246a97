/*
 * Shows an image in an ImageView from one of three sources, checked in order: a SmartMemoryCache
 * keyed by URL plus hash, a disk cache file under save_basepth for URLs starting with http, or a
 * local file path. Remote images not yet on disk are fetched through FileLoader.threadLoadFile,
 * and the Handler messages it sends back drive decoding, setting the view and filling the memory
 * cache. The many set...ImageView overloads only fill in defaults and choose round or plain
 * display and ImageCallBack or ImageProgressCallBack, then pass to one of the two setAllImageView
 * methods. loadImage is a separate route that hands a downloaded or local bitmap to a callback
 * without touching any view.
 */
package com.evvinex.zhjs.itang_libs.lib.help;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.evvinex.zhjs.R;

import java.io.File;

public class ImageLoader {
    public static void setHashRoundImageView(String imgurl, ImageView imgView, String save_basepth, String hash) {
        // The null literal for the callback resolves to the ImageProgressCallBack overload,
        // because Java picks the most specific type and that interface extends ImageCallBack. The
        // same holds for every overload here that passes null, null.
        setHashRoundImageView(imgurl, imgView, save_basepth, hash, null, null);
    }

    public static void setHashRoundImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache) {
        // With only a cache given, the call still goes to the progress overload with no callback.
        setHashRoundImageView(imgurl, imgView, save_basepth, hash, imageCache, null);
    }


    public static void setHashRoundImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache, final ImageProgressCallBack imageCallback) {
        // true selects round display through BitmapDispose.toRoundBitmap. hash is appended to both
        // the cache key and the disk file name, so one URL with different hash values is stored
        // separately.
        setAllImageView(true, imgurl, imgView, save_basepth, hash, imageCache, imageCallback);
    }

    public static void setHashRoundImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache, final ImageCallBack imageCallback) {
        setAllImageView(true, imgurl, imgView, save_basepth, hash, imageCache, imageCallback);
    }

    public static void setHashImageView(String imgurl, ImageView imgView, String save_basepth, String hash) {
        // Loads with no memory cache and no callback.
        setHashImageView(imgurl, imgView, save_basepth, hash, null, null);
    }

    public static void setHashImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache) {
        setHashImageView(imgurl, imgView, save_basepth, hash, imageCache, null);
    }

    public static void setHashImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache, final ImageProgressCallBack imageCallback) {
        // false shows the bitmap as decoded, without rounding.
        setAllImageView(false, imgurl, imgView, save_basepth, hash, imageCache, imageCallback);
    }

    public static void setHashImageView(String imgurl, ImageView imgView, String save_basepth, String hash, final SmartMemoryCache imageCache, final ImageCallBack imageCallback) {
        setAllImageView(false, imgurl, imgView, save_basepth, hash, imageCache, imageCallback);
    }

    /**
     * 加载头像图片
     *
     * @param img_url  图像地址
     * @param img_view 显示图片控件
     */
    public static void setRoundImageView(String img_url, ImageView img_view, String save_basepth) {
        // Puts the default face in the background before loading, so it shows until a bitmap is
        // set; the five-argument forms skip this.
        img_view.setBackgroundResource(R.mipmap.whitw_default_face);
        setRoundImageView(img_url, img_view, save_basepth, null, null);
    }

    public static void setRoundImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache) {
        img_view.setBackgroundResource(R.mipmap.whitw_default_face);
        setRoundImageView(img_url, img_view, save_basepth, imageCache, null);
    }

    /**
     * 加载头像图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载进度回调
     */
    public static void setRoundImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache, final ImageProgressCallBack imageCallback) {
        // Passes an empty hash, so the cache key is the URL alone and the disk name is the URL's
        // digest followed by 1.
        setAllImageView(true, img_url, img_view, save_basepth, "", imageCache, imageCallback);
    }

    /**
     * 加载头像图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载回调
     */
    public static void setRoundImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache, final ImageCallBack imageCallback) {
        setAllImageView(true, img_url, img_view, save_basepth, "", imageCache, imageCallback);
    }

    /**
     * 加载图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     */
    public static void setImageView(String img_url, ImageView img_view, String save_basepth) {
        // Plain display with no cache or callback, resolved to the progress overload.
        setImageView(img_url, img_view, save_basepth, null, null);
    }

    /**
     * 加载图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param imageCache    图片缓存
     */
    public static void setImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache) {
        setImageView(img_url, img_view, save_basepth, imageCache, null);
    }

    /**
     * 加载图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载进度回调
     */
    public static void setImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache, final ImageProgressCallBack imageCallback) {
        setAllImageView(false, img_url, img_view, save_basepth, "", imageCache, imageCallback);
    }

    /**
     * 加载图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载回调
     */
    public static void setImageView(String img_url, ImageView img_view, String save_basepth, final SmartMemoryCache imageCache, final ImageCallBack imageCallback) {
        setAllImageView(false, img_url, img_view, save_basepth, "", imageCache, imageCallback);
    }

    /**
     * 加载本地或网络图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param hash          私有标识hash码
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载进度回调
     */
    public static void setAllImageView(boolean isround, final String img_url, final ImageView img_view, final String save_basepth, final String hash, final SmartMemoryCache imageCache, final ImageProgressCallBack imageCallback) {
        try {
            // A null or empty URL is reported as a failure at once, with no bitmap.
            if (img_url == null || img_url.isEmpty()) {
                if (imageCallback != null) {
                    imageCallback.imageLoaded(false, img_url, null);
                }
                return;
            }
            // On a memory hit the view is set and no callback is made in this branch. The cache is
            // asked again for each use of the bitmap.
            if (imageCache != null && imageCache.get(img_url + hash) != null) {
                if (isround)
                    img_view.setImageBitmap(BitmapDispose.toRoundBitmap(imageCache.get(img_url + hash)));
                else img_view.setImageBitmap(imageCache.get(img_url + hash));
            } else if (img_url.startsWith("http")) {
                // The http test here is case-sensitive, unlike in loadImage. The disk path joins
                // the base, /img/imgcache/, the value DataDispose.getStringMD5 returns for the
                // URL, the hash and a trailing 1. With base /data/app and hash "" it is
                // /data/app/img/imgcache/ plus that value plus 1.
                File img_cfile = null;
                final String img_save_path = save_basepth + "/img/imgcache/" + DataDispose.getStringMD5(img_url) + hash + "1";
                img_cfile = new File(img_save_path);
                // With no disk copy, the download runs in the background and finishes in this
                // Handler, which is bound to the calling thread's Looper; that thread needs one,
                // normally the main thread.
                if (!img_cfile.exists()) {
                    Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    case 1:
                                        // Decodes the downloaded file, passing 1024 as the width
                                        // to BitmapDispose. When decoding gives null the file is
                                        // deleted, so the next call downloads again rather than
                                        // reusing it.
                                        Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_save_path, 1024);
                                        if (bmp == null) {
                                            new File(img_save_path).delete();
                                            if (imageCallback != null) {
                                                imageCallback.imageLoaded(false, img_url, bmp);
                                            }
                                            break;
                                        }
                                        // The callback fires before the view is set, and the
                                        // bitmap goes into the memory cache only when there is a
                                        // view.
                                        if (imageCallback != null) {
                                            imageCallback.imageLoaded(true, img_url, bmp);
                                        }
                                        if (img_view != null) {
                                            if (isround)
                                                img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                                            else
                                                img_view.setImageBitmap(bmp);
                                            if (imageCache != null) {
                                                imageCache.put(img_url + hash, bmp);
                                            }
                                        }
                                        break;
                                    // Length and progress are passed straight to the callback,
                                    // using the Bundle keys FileLoader sets.
                                    case 2:
                                        if (imageCallback != null) {
                                            imageCallback.imageLength(msg.getData().getString("filename"), msg.getData().getLong("length"));
                                        }
                                        break;
                                    case 3:
                                        if (imageCallback != null) {
                                            imageCallback.imageProgress(msg.getData().getLong("length"), msg.getData().getLong("progress"));
                                        }
                                        break;
                                    // Both download tries failed.
                                    case 4:
                                        if (imageCallback != null) {
                                            imageCallback.imageLoaded(false, img_url, null);
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }

                    };
                    // Each image gets a new FileLoader, so stopLoad on any other instance does not
                    // affect this download.
                    new FileLoader().threadLoadFile(img_url, img_save_path, handler, true);
                } else {
                    // Disk hit: decodes on the calling thread, and a file that gives no bitmap is
                    // deleted and reported as a failure.
                    Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_save_path, 1024);
                    if (bmp == null) {
                        img_cfile.delete();
                        if (imageCallback != null) {
                            imageCallback.imageLoaded(false, img_url, bmp);
                        }
                        return;
                    }
                    if (isround) img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                    else img_view.setImageBitmap(bmp);
                    // Here the cache is filled before the callback fires, the reverse of the
                    // download path's order.
                    if (imageCache != null) {
                        imageCache.put(img_url + hash, bmp);
                    }
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(true, img_url, bmp);
                    }
                }
            } else {
                // Anything not starting with http is taken as a local file path and decoded
                // directly; nothing is copied into the disk cache.
                File img_cfile = new File(img_url);
                Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_url, 1024);
                if (bmp == null) {
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(false, img_url, bmp);
                    }
                } else {
                    if (isround) img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                    else img_view.setImageBitmap(bmp);
                    if (imageCache != null) {
                        imageCache.put(img_url + hash, bmp);
                    }
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(true, img_url, bmp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载本地或网络图片
     *
     * @param img_url       图像地址
     * @param img_view      显示图片控件
     * @param save_basepth  缓存保存根目录
     * @param hash          私有标识hash码
     * @param imageCache    图片缓存
     * @param imageCallback 图片加载回调
     */
    public static void setAllImageView(boolean isround, final String img_url, final ImageView img_view, final String save_basepth, final String hash, final SmartMemoryCache imageCache, final ImageCallBack imageCallback) {
        // Same flow as the progress version, except that the download runs without progress
        // messages and the disk path is logged.
        try {
            if (img_url == null || img_url.isEmpty()) {
                if (imageCallback != null) {
                    imageCallback.imageLoaded(false, img_url, null);
                }
                return;
            }
            if (imageCache != null && imageCache.get(img_url + hash) != null) {
                if (isround)
                    img_view.setImageBitmap(BitmapDispose.toRoundBitmap(imageCache.get(img_url + hash)));
                else img_view.setImageBitmap(imageCache.get(img_url + hash));
            } else if (img_url.startsWith("http")) {
                File img_cfile = null;
                final String img_save_path = save_basepth + "/img/imgcache/" + DataDispose.getStringMD5(img_url) + hash + "1";
                // Logs the computed disk path at error level with an empty tag.
                Log.e("", "img_save_path:" + img_save_path);
                img_cfile = new File(img_save_path);
                if (!img_cfile.exists()) {
                    // Only messages 1 and 4 reach this handler, since progress is off below.
                    Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    case 1:
                                        Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_save_path, 1024);
                                        if (bmp == null) {
                                            new File(img_save_path).delete();
                                            if (imageCallback != null) {
                                                imageCallback.imageLoaded(false, img_url, bmp);
                                            }
                                            break;
                                        }
                                        if (imageCallback != null) {
                                            imageCallback.imageLoaded(true, img_url, bmp);
                                        }
                                        if (img_view != null) {
                                            if (isround)
                                                img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                                            else img_view.setImageBitmap(bmp);
                                            if (imageCache != null) {
                                                imageCache.put(img_url + hash, bmp);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (imageCallback != null) {
                                            imageCallback.imageLoaded(false, img_url, null);
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // false keeps FileLoader from sending messages 2 and 3.
                    new FileLoader().threadLoadFile(img_url, img_save_path, handler, false);
                } else {
                    // Same disk-hit handling as the progress version: decode, delete on failure,
                    // then set, cache and call back.
                    Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_save_path, 1024);
                    if (bmp == null) {
                        img_cfile.delete();
                        if (imageCallback != null) {
                            imageCallback.imageLoaded(false, img_url, bmp);
                        }
                        return;
                    }
                    if (isround) img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                    else img_view.setImageBitmap(bmp);
                    if (imageCache != null) {
                        imageCache.put(img_url + hash, bmp);
                    }
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(true, img_url, bmp);
                    }
                }
            } else {
                // Local path, decoded directly as in the progress version.
                Bitmap bmp = BitmapDispose.getBitmapWithWidth(img_url, 1024);
                if (bmp == null) {
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(false, img_url, bmp);
                    }
                } else {
                    if (isround) img_view.setImageBitmap(BitmapDispose.toRoundBitmap(bmp));
                    else img_view.setImageBitmap(bmp);
                    if (imageCache != null) {
                        imageCache.put(img_url + hash, bmp);
                    }
                    if (imageCallback != null) {
                        imageCallback.imageLoaded(true, img_url, bmp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking download on the calling thread that returns FileLoader's result; no bitmap is
     * decoded.
     */
    public static boolean loadImage(String imgurl, String filepath) {
        return new FileLoader().loadNetFile(imgurl, filepath);
    }

    /**
     * 图片加载
     *
     * @param imgurl        图片url
     * @param filepath      本图片保存地址
     * @param imageCallback 回调
     */
    public static boolean loadImage(final String imgurl, final String filepath, final ImageCallBack imageCallback) {
        // The scheme check ignores case here. A remote image is saved to filepath and decoded from
        // there on success. imageCallback is called without a null check in this overload, so it
        // must not be null.
        if (imgurl.toLowerCase().startsWith("http")) {
            new FileLoader().loadNetFile(imgurl, filepath, new FileLoader.FileCallBack() {
                public void fileLoaded(boolean issuc, String fileurl, String savepth) {
                    try {
                        if (issuc) {
                            // A successful download is reported as success even if this decode
                            // returns null.
                            Bitmap bmp = BitmapDispose.getBitmapWithWidth(savepth, 1024);
                            imageCallback.imageLoaded(issuc, fileurl, bmp);
                        } else {
                            imageCallback.imageLoaded(issuc, fileurl, null);
                        }
                    } catch (Exception e) {
                        // An exception while decoding or inside the success callback is reported
                        // as a failure.
                        imageCallback.imageLoaded(false, fileurl, null);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Local path: decoded synchronously, and filepath is not used.
            File fl = new File(imgurl);
            Bitmap bmp = BitmapDispose.getBitmapWithWidth(imgurl, 1024);
            if (bmp != null) {
                imageCallback.imageLoaded(true, imgurl, bmp);
            } else {
                imageCallback.imageLoaded(false, imgurl, bmp);
            }
        }
        // Always returns true; the outcome arrives only through the callback, later for http URLs.
        return true;
    }

    /**
     * Adds length and progress forwarding. The remote route checks imageCallback for null, but the
     * local branch calls it directly.
     */
    public static boolean loadImage(final String imgurl, final String filepath, final ImageProgressCallBack imageCallback) {
        if (imgurl.toLowerCase().startsWith("http")) {
            // Adapts FileLoader's progress callback to the image callback; the forwarded name
            // comes from the response headers or the URL's last segment.
            new FileLoader().loadNetFile(imgurl, filepath, new FileLoader.FileProgressCallBack() {
                public void fileLoaded(boolean issuc, String fileurl, String savepth) {
                    try {
                        if (issuc) {
                            Bitmap bmp = BitmapDispose.getBitmapWithWidth(savepth, 1024);
                            if (imageCallback != null) {
                                imageCallback.imageLoaded(issuc, fileurl, bmp);
                            }
                        } else {
                            if (imageCallback != null) {
                                imageCallback.imageLoaded(issuc, fileurl, null);
                            }
                        }
                    } catch (Exception e) {
                        if (imageCallback != null) {
                            imageCallback.imageLoaded(false, fileurl, null);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                public void fileLength(String filename, long length) {
                    if (imageCallback != null) {
                        imageCallback.imageLength(filename, length);
                    }
                }

                public void fileProgress(long length, long progress) {
                    if (imageCallback != null) {
                        imageCallback.imageProgress(length, progress);
                    }
                }
            });
        } else {
            File fl = new File(imgurl);
            Bitmap bmp = BitmapDispose.getBitmapWithWidth(imgurl, 1024);
            if (bmp != null) {
                imageCallback.imageLoaded(true, imgurl, bmp);
            } else {
                imageCallback.imageLoaded(false, imgurl, bmp);
            }
        }
        return true;
    }

    /**
     * 图片加载进度回调
     */
    public interface ImageProgressCallBack extends ImageCallBack {
        /**
         * Receives the file name and the content length, which may be -1, once per download.
         */
        public void imageLength(String filename, long length);

        /**
         * progress is the number of bytes read so far out of length.
         */
        public void imageProgress(long length, long progress);
    }

    /**
     * 图片加载回调
     */
    public interface ImageCallBack {
        /**
         * bmp is null on failure. loadImage reports a finished download as success with whatever
         * the decode returned, which may be null.
         */
        public void imageLoaded(boolean issuc, String imgurl, Bitmap bmp);
    }


}
