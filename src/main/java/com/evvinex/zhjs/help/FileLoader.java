/*
 * Downloads one URL to a file path, either blocking the caller or on a new thread that reports
 * back through a Handler. The background path makes up to two attempts 3 seconds apart and posts
 * message codes 1 (done), 2 (length and file name), 3 (progress) and 4 (failed), which the two
 * handler variants turn into FileCallBack or FileProgressCallBack calls. The body is buffered in
 * memory and written to disk only after the stream ends. The canload flag is shared by every
 * download on the same instance.
 */
package com.evvinex.zhjs.help;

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

public class FileLoader {
    /**
     * Checked before each read and before the final write; only stopLoad changes it.
     */
    private boolean canload = true;

    //获取网络文件（同步方式）,会阻塞调用线程
    public boolean loadNetFile(String fileUrl, String savePath){
        // Runs the network transfer on the calling thread, so it cannot be used from the Android
        // main thread, which disallows network access.
        return downloadHttpFile(fileUrl,savePath);
    }

    public void loadNetFile(final String fileUrl, final String savePath, final FileCallBack fileCallback){
        // The no-argument Handler binds to the Looper of the thread calling loadNetFile, so
        // callbacks run on that thread, and that thread must have a Looper.
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Exceptions thrown by the callback are swallowed so they cannot propagate out of
                // the Looper's message dispatch.
                try {
                    switch (msg.what) {
                        case 1: //加载成功
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileUrl, savePath);
                            }
                            break;
                        case 4: //加载失败
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileUrl, savePath);
                            }
                            break;
                        default:
                            break;
                    }
                }catch (Exception ex){

                }
            }
        };
        // getProgress false selects the two-argument download, which sends no length or progress
        // messages, so this handler only needs codes 1 and 4.
        threadLoadFile(fileUrl,savePath,mHandler,false);
    }

    public void loadNetFile(final String fileUrl, final String savePath, final FileProgressCallBack fileCallback){
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1: //加载成功
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileUrl, savePath);
                            }
                            break;
                        case 2: //获取文件长度
                            if (fileCallback != null) {
                                // Code 2 is sent once per attempt, before reading, with the
                                // content length, which is -1 when the server gives none.
                                fileCallback.fileLength(msg.getData().getString("filename"),msg.getData().getLong("length"));
                            }
                            break;
                        case 3: //获取进度
                            if(fileCallback != null){
                                // Progress is the total bytes buffered so far, not the chunk size:
                                // a 25,000-byte body read in full 10,240-byte chunks reports
                                // 10240, 20480, then 25000.
                                fileCallback.fileProgress(msg.getData().getLong("length"),msg.getData().getLong("progress"));
                            }
                            break;
                        case 4: //获取失败
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileUrl, savePath);
                            }
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception ex){

                }
            }
        };
        threadLoadFile(fileUrl,savePath,mHandler,true);
    }

    protected void threadLoadFile(final String fileUrl, final String savePath, final Handler handler, final boolean getProgress){
        new Thread(){
            public void run()
            {
                try {
                    //尝试两次
                    for (int i = 0; i < 2; i++) {
                        boolean loaded = false;
                        if(getProgress)
                            loaded = downloadHttpFile(fileUrl, savePath, handler);
                        else
                            loaded = downloadHttpFile(fileUrl, savePath);
                        // After a failed attempt the thread sleeps 3 s, including after the second
                        // one, so with both failing code 4 arrives about 6 s after the start plus
                        // the download time.
                        if (loaded) {
                            if (handler != null) {
                                // Returning right after success means code 4 is never sent after
                                // code 1.
                                handler.sendEmptyMessage(1);
                            }
                            return;
                        }
                        Thread.sleep(3000);
                    }
                    handler.sendEmptyMessage(4);
                }catch (Exception ex){
                    // Exceptions here, including an interrupted sleep, are only printed and no
                    // code 4 is sent.
                    ex.printStackTrace();
                }catch (OutOfMemoryError memory){
                    memory.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * A download already reading stops after its current chunk and returns false without writing
     * the file.
     */
    public void stopLoad(){
        canload = false;
    }

    //加载的回调
    public interface FileCallBack{
        /**
         * httpUrl and fileFullPath are passed back unchanged from the request; isloaded is false
         * after both attempts fail.
         */
        void fileLoaded(boolean isloaded,String httpUrl, String fileFullPath);
    }

    public interface FileProgressCallBack extends FileCallBack{
        //获取文件大小
        void fileLength(String filename, long length);
        //文件下载进度
        void fileProgress(long length,long progress);
    }


    public boolean downloadHttpFile(String httpUrl, String fileFullPath)
    {
        // A null handler means no length or progress messages are sent.
        return downloadHttpFile(httpUrl,fileFullPath,null);
    }

    private boolean downloadHttpFile(String httpUrl, String fileFullPath, Handler handler) {
        try {
            // A null or empty URL returns false before any directory or file is created.
            if(httpUrl == null || httpUrl.isEmpty())
                return false;
            String[] dirs = fileFullPath.replace("/", "@").split("@");
            String path = "";
            for (int i = 1; i < dirs.length - 1; i++) {
                path += "/" + dirs[i];
                File file = new File(path);
                if (!file.exists())
                    file.mkdirs();
            }
            File newfile = new File(fileFullPath);

            if (!newfile.exists())  //如果文件不存在
            {
                // The file is created before connecting, so a failed download leaves an empty
                // file, or the existing contents, at that path.
                newfile.createNewFile(); //创建文件
            }
            URL url = new URL(httpUrl);
            URLConnection uConn = url.openConnection();
            uConn.connect();
            String filename = "";
            try {
                Map<String, List<String>> headers = uConn.getHeaderFields();
                if (headers != null) {
                    Set<String> keyValue = headers.keySet();
                    boolean found = false;
                    if (keyValue != null) {
                        for (String key : keyValue) {
                            // The search stops at the next header key once a match is found;
                            // within one key's values, a later match overrides an earlier one.
                            if (found)
                                break;
                            List<String> values = headers.get(key);
                            for (String value: values) {
                                try {
                                    // Header text is re-decoded from ISO-8859-1 bytes as GBK, then
                                    // the text after "filename" and the next "=" is taken:
                                    // "attachment; filename=a.apk" yields "a.apk".
                                    String value2 = new String(value.getBytes("ISO-8859-1"), "GBK");
                                    int p = value2.indexOf("filename");
                                    if (p >= 0) {
                                        value2 = value2.substring(p + 8);
                                        p = value2.indexOf("=");
                                        filename = value2.substring(p + 1);
                                        found = true;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (filename == null || "".equals(filename)) {
                    filename = httpUrl.substring(httpUrl.lastIndexOf("/") + 1);
                }
            }catch (Exception err){

            }
            long dataLength = uConn.getContentLength();
            if(handler != null) {
                Message msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putLong("length", dataLength);
                bundle.putString("filename", filename);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            InputStream input = uConn.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte bytes[] = new byte[10240];
            int c;
            while (canload && (c = input.read(bytes)) != -1) {
                output.write(bytes, 0, c);
                if(handler != null) {
                    Message msg = new Message();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putLong("progress", output.size());
                    bundle.putLong("length", dataLength);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
            // The disk file is written only here, in one go from the in-memory buffer, so a
            // stopped download leaves it untouched.
            if(canload) {
                bytes = output.toByteArray();
                FileOutputStream fos = new FileOutputStream(newfile);
                fos.write(bytes);
                fos.close();
                output.close();
                input.close();
                return true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
}
