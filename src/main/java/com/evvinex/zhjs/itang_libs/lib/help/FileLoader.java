/*
 * Downloads a URL to a local file, either blocking on the caller's thread or on a background
 * thread that reports back through an Android Handler. Both routes end in the private
 * downloadHttpFile, which connects, reads a file name from the response headers, holds the whole
 * body in memory and writes it to the target file in one go. threadLoadFile wraps it with up to
 * two tries and turns the outcome into Handler messages: 1 success, 2 name and length, 3 progress,
 * 4 failure. The callback overloads of loadNetFile turn those messages into FileCallBack calls,
 * and the canload flag shared by all downloads on one instance lets stopLoad cut them short.
 */
package com.evvinex.zhjs.itang_libs.lib.help;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件加载
 */
public class FileLoader {
    /**
     * Checked before each buffer read and again before writing; once stopLoad sets it false
     * nothing here sets it back, so every later download on this instance returns false.
     */
    private boolean canload = true;

    /**
     * 直接加载文件
     *
     * @param fileurl  加载文件url
     * @param filePath 文件保存路径
     */
    public boolean loadNetFile(String fileurl, String filePath) {
        // Runs the whole download on the calling thread and returns its result, with no retry.
        return downloadHttpFile(fileurl, filePath);
    }

    /**
     * 加载文件
     *
     * @param fileurl      文件地址
     * @param savepth      文件保存路径
     * @param fileCallback 回调
     */
    public void loadNetFile(final String fileurl, final String savepth, final FileCallBack fileCallback) {
        // The Handler with no Looper argument binds to the calling thread's Looper, so this must
        // be called from a thread that has one, such as the main thread, and fileLoaded runs
        // there. Passing false means only messages 1 and 4 arrive.
        threadLoadFile(fileurl, savepth, new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileurl, savepth);
                            }
                            break;
                        case 4:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileurl, savepth);
                            }
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }, false);
    }

    /**
     * 加载文件
     *
     * @param fileurl      文件地址
     * @param savepth      文件保存路径
     * @param fileCallback 回调
     */
    public void loadNetFile(final String fileurl, final String savepth, final FileProgressCallBack fileCallback) {
        // Same as the plain overload but with progress turned on: message 2 carries the file name
        // and content length, and message 3 the bytes read so far and that length, read from the
        // Bundle keys set in downloadHttpFile.
        threadLoadFile(fileurl, savepth, new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileurl, savepth);
                            }
                            break;
                        case 2:
                            if (fileCallback != null) {
                                fileCallback.fileLength(msg.getData().getString("filename"), msg.getData().getLong("length"));
                            }
                            break;
                        case 3:
                            if (fileCallback != null) {
                                fileCallback.fileProgress(msg.getData().getLong("length"), msg.getData().getLong("progress"));
                            }
                            break;
                        case 4:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileurl, savepth);
                            }
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }, true);
    }

    /**
     * Starts a new thread that calls downloadHttpFile at most twice, stopping with message 1 on
     * the first success. The handler is passed into the download itself only when getprogress is
     * true, so messages 2 and 3 appear only then. Exceptions and OutOfMemoryError are only
     * printed, so when one escapes neither 1 nor 4 is sent.
     */
    protected void threadLoadFile(final String fileurl, final String savepth, final Handler callbackhandler, final boolean getprogress) {
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        boolean issuc = false;
                        if (getprogress) {
                            issuc = downloadHttpFile(fileurl, savepth, callbackhandler);
                        } else {
                            issuc = downloadHttpFile(fileurl, savepth, null);
                        }
                        if (issuc) {
                            if (callbackhandler != null) {
                                callbackhandler.sendEmptyMessage(1);
                            }
                            return;
                        }
                        // This also runs after the second failed try, so the failure message comes
                        // 3 seconds after that try ends.
                        Thread.sleep(3000);
                    }
                    callbackhandler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    public void stopLoad() {
        canload = false;
    }

    /**
     * Public blocking form with no progress messages.
     */
    public boolean downloadHttpFile(String fileurl, String savepth) {
        return downloadHttpFile(fileurl, savepth, null);
    }

    /**
     * Returns true only when the body was read to the end with canload still true and was written
     * to savepth. A null or empty URL, any exception or a stop returns false.
     */
    private boolean downloadHttpFile(String fileurl, String savepth, Handler callbackhandler) {
        try {
            if (fileurl == null || fileurl.isEmpty()) {
                return false;
            }

            // Gets the parent directory by splitting on '/' and joining all segments but the first
            // and last. For /sdcard/app/img/a.png the parts are "", sdcard, app, img and a.png,
            // and the loop builds /sdcard/app/img.
            String fpaths[] = savepth.replace("/", "@").split("@");
            String fpat = "";
            for (int i = 1; i < fpaths.length - 1; i++) {
                fpat += "/" + fpaths[i];
            }

            File dfile = new File(fpat);
            if (!dfile.exists()) {
                dfile.mkdirs();
            }
            // Created empty before connecting, so the file exists even if the download fails; its
            // content is written only at the end.
            File file = new File(savepth);
            if (!file.exists()) {
                file.createNewFile();
            }

            URLConnection conn = new URL(fileurl).openConnection();
            boolean has_filename = false;
            String file_name = "";
            conn.connect();
            // 获取所有响应头字段
            try {
                // Searches every header value for the text filename and keeps what follows the
                // next '='; attachment; filename=a.jpg gives a.jpg. Values are read back from
                // ISO-8859-1 bytes as GBK. Search stops after the first header key with a match,
                // and the last matching value under that key wins.
                Map<String, List<String>> map = conn.getHeaderFields();
                // 遍历所有的响应头字段
                if (map != null) {
                    Set<String> keys = map.keySet();
                    if (keys != null) {
                        for (String key : keys) {
                            List<String> values = map.get(key);
                            for (String value : values) {
                                try {
                                    String value_temp = new String(value.getBytes("ISO-8859-1"), "GBK");
                                    int index = value_temp.indexOf("filename");
                                    if (index >= 0) {
                                        String value_filename = value_temp.substring(index + 8);
                                        value_filename = value_filename.substring(value_filename.indexOf("=") + 1);
                                        file_name = value_filename;
                                        has_filename = true;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (has_filename) {
                                break;
                            }
                        }
                    }
                }
                if (file_name == null || "".equals(file_name)) {
                    file_name = fileurl.substring(fileurl.lastIndexOf("/") + 1);
                }
            } catch (Exception ex) {

            }

            // URLConnection gives -1 when the length is unknown, and that -1 is passed on
            // unchanged in messages 2 and 3.
            long flength = conn.getContentLength();
            if (callbackhandler != null) {
                Message msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putLong("length", flength);
                bundle.putString("filename", file_name);
                msg.setData(bundle);
                callbackhandler.sendMessage(msg);
            }
            InputStream inputStream = conn.getInputStream();// 通过输入流获取文件数据
            // 将内容写入文件
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int len = 0;
            // Reads 10240 bytes at most per call and sends the running total after every read. A
            // 30000-byte body read in full buffers reports 10240, 20480 and 30000.
            while (canload && (len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                if (callbackhandler != null) {
                    Message msg = new Message();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putLong("progress", outputStream.size());
                    bundle.putLong("length", flength);
                    msg.setData(bundle);
                    callbackhandler.sendMessage(msg);
                }
            }
            // A stop during the loop skips the write and returns false.
            if (canload) {
                byte[] btArray = outputStream.toByteArray();
                FileOutputStream fs = new FileOutputStream(file);
                fs.write(btArray);
                fs.close();
                outputStream.close();
                inputStream.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 文件加载回调
     */
    public interface FileCallBack {
        /**
         * issuc is true on message 1 and false on message 4; fileurl and savepth are the values
         * given to loadNetFile.
         */
        void fileLoaded(boolean issuc, String fileurl, String savepth);
    }

    /**
     * 文件加载进度回调
     */
    public interface FileProgressCallBack extends FileCallBack {
        /**
         * Called once per download with the header or URL-derived name and the content length,
         * which may be -1.
         */
        void fileLength(String filename, long length);

        /**
         * Called after every buffer read; progress is the byte total so far.
         */
        void fileProgress(long length, long progress);
    }

}
