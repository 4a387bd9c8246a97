/*
 * Sets up process-wide state at startup: static fields hold the local server address, storage
 * paths, stored web settings and shared helpers, and other classes read them directly. onCreate
 * fixes the port and appends it to the local address, then asks for storage and camera permissions
 * without waiting for the answer. It loads the stored version and entry page, starts the local
 * HTTP server, the location upload service and crash reporting, and finally builds the storage
 * folder tree through initFiles. initFiles can run twice, once directly and again when permissions
 * are granted; existing folders are skipped, so a second run only refreshes the paths.
 */
package com.evvinex.zhjs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.help.ToastHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.ApplicationLogin;
import com.evvinex.zhjs.service.HttpServer;
import com.evvinex.zhjs.service.UplodaLocationService;
import com.tencent.bugly.crashreport.CrashReport;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

public class AppLication extends Application
{
    /**
     * Replaced by 8238 in onCreate before service_IP is built from it.
     */
    public static int PORT = 8080;
    public static String ip_Add = "https://www.server.example";
    public static String service_IP = "http://127.0.0.1:";
    /**
     * Empty until initFiles runs; it then holds the zhjs root that every subfolder path below is
     * built from.
     */
    public static String save_Path = "";
    public static String savePath_imgFile = "";
    public static String savePath_webCache = "";
    public static String app_Version = "0";
    public static String main_Web = "index.html";
    public static long net_Time_Out = 10000;
    @SuppressLint("StaticFieldLeak")
    public static ToastHelp toasthelp = new ToastHelp();
    private AppLication mContext;
    public static String DygToken = "";
    public static String WxAppId = "YOUR_WX_APP_ID";
    public static ApplicationLogin applicationLogin;
    public static boolean isDebug = false;
    HttpServer httpServer;
    public static boolean serviceCanRun = true;
    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = this;
        PORT = 8238;
        service_IP += PORT;
        // The permission answer arrives later through these callbacks, so the rest of onCreate
        // does not wait for it; the grant callback runs initFiles again so folders can be made on
        // external storage once writing is allowed.
        AndPermission.with(this).runtime().permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA).onGranted(new Action<List<String>>()
        {
            @Override
            public void onAction(List<String> data)
            {
                initFiles();
            }
        }).onDenied(new Action<List<String>>()
        {
            @Override
            public void onAction(List<String> data)
            {
                toasthelp.ShowToast(mContext, "权限请求失败，将会影响程序正常运行，请允许请求的权限！", "");
            }
        }).start();

        // Both values come from the "App_info" preferences, falling back to "0" and "index.html"
        // when nothing has been stored yet.
        app_Version = SharedPreferencesHelp.OpenDataString(getApplicationContext(), "App_info", "appVersion", "0");
        main_Web = SharedPreferencesHelp.OpenDataString(getApplicationContext(), "App_info", "main_web",
                "index.html");
        // The HttpServer starts listening when it is constructed.
        httpServer = new HttpServer();
        Intent locationIntent = new Intent(mContext, UplodaLocationService.class);
        mContext.startService(locationIntent);
        CrashReport.initCrashReport(mContext, "YOUR_BUGLY_APP_ID", false);
        // Runs without waiting for the permission answer, so the paths are set even while the
        // request is pending or after it is denied; folder creation failures are only logged.
        initFiles();
    }

    /**
     * 初始化相关文件夹
     */
    private void initFiles()
    {
        // When external storage is mounted its root is used, otherwise the app's private files
        // folder; in both cases everything goes under a "zhjs" subfolder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {//SD卡可用
            save_Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zhjs";
        }
        else
        {//SD卡不可用
            save_Path = mContext.getFilesDir().getAbsolutePath() + "/zhjs";
        }
        File AppDir = new File(save_Path + "/APP");
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise be logged as a failure.
        if (!AppDir.exists() && !AppDir.mkdirs())
        {
            Utils.logDebugError(mContext.getClass(), "软件APP文件夹生成失败！");
        }

        File WebCacheDir = new File(save_Path + "/webCache");
        if (!WebCacheDir.exists() && !WebCacheDir.mkdirs())
        {
            Utils.logDebugError(mContext.getClass(), "webCache文件夹生成失败！");
        }
        // Only the webCache and Image paths are published to static fields; the APP, Http_zip,
        // Html and imgCache folders are created, but their paths are not stored here.
        savePath_webCache = WebCacheDir.getAbsolutePath();
        File HttpDir = new File(save_Path + "/Http_zip");
        if (!HttpDir.exists() && !HttpDir.mkdirs())
        {
            Utils.logDebugError(mContext.getClass(), "软件Http_zip文件夹生成失败！");
        }
        File HtmlDir = new File(save_Path + "/Html");
        if (!HtmlDir.exists() && !HtmlDir.mkdirs())
        {
            Utils.logDebugError(mContext.getClass(), "软件Html文件夹生成失败！");
        }

        File ImageDir = new File(save_Path + "/Image");
        if (!ImageDir.exists() && !ImageDir.mkdirs())
        {
            Utils.logDebugError(mContext.getClass(), "软件Image文件夹生成失败！");
        }
        savePath_imgFile = ImageDir.getAbsolutePath();
        File imgCacheDir = new File(save_Path + "/imgCache");
        if (!imgCacheDir.exists())
            if (!imgCacheDir.mkdirs())
            {
                Utils.logDebugError(mContext.getClass(), "软件imgCache缓存文件夹生成失败！");
            }
    }

    /**
     * Reads versionName from the package manager; any exception, such as the package not being
     * found, is printed and "1.0.0" is returned instead.
     */
    public static String getVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "1.0.0";
    }
}
