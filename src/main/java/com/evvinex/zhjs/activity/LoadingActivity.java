/*
 * Runs a splash screen that decides whether to open the main web page at once, first fetch a new
 * HTML bundle, or offer an APK upgrade. One Handler on the main thread drives every step. onCreate
 * queues a fallback START_APP after the network timeout and posts CHECK_UPDATA. The upgrade reply
 * either posts UPDATA_APP, which shows a dialog whose buttons go to click_dispose, or starts
 * main_runnable on a worker thread, which posts UPDATA_HTML or START_APP. Network code never
 * touches views: it sets the shared fields progress and state_str and posts CHANGE_PROGRESS or
 * CHANGE_STATE. can_Load is cleared once START_APP runs, so late replies are ignored.
 */
package com.evvinex.zhjs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Dialog_Help;
import com.evvinex.zhjs.help.Dialog_Updata;
import com.evvinex.zhjs.help.FileHelp;
import com.evvinex.zhjs.help.FileLoader;
import com.evvinex.zhjs.help.File_Helper;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.APPUpdata_Manage;
import com.evvinex.zhjs.http.HttpHelper;
import com.evvinex.zhjs.javabean.ApplicationLogin;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class LoadingActivity extends Activity {
    private ImageView loading_img_v;
    private ImageView loading_img_ic;
    private LinearLayout data_load_page;
    private LinearLayout progress_bg, progress_value;
    private TextView progress_value_text;
    private Button open_app_package;
    private TextView data_state;
    /**
     * Values of Message.what that handleMessage switches on; they must stay distinct because
     * removeMessages(START_APP) cancels queued messages by this code alone.
     */
    private final int CHECK_UPDATA = 1;// 检查版本信息
    private final int UPDATA_HTML = 2;// 更新HTML
    private final int CHANGE_PROGRESS = 3;// 更新加载条
    private final int CHANGE_STATE = 4;// 更新状态
    private final int START_APP = 5;// 进入主页面
    private final int UPDATA_APP = 6;// 升级APP
    private final int SHOW_TOAST = 7;// 弹出提示框
    private Context context;
    /**
     * Cleared only in START_APP; the upgrade-info callback and main_runnable check it, so a reply
     * that arrives after the timeout already opened the main page posts nothing more.
     */
    private boolean can_Load = true;
    private Dialog_Help dialog = null;
    private Dialog_Updata updata_dialog;
    /**
     * Fraction from 0 to 1, written by download callbacks and read by CHANGE_PROGRESS; for
     * example, 512 of 2048 bytes gives 0.25.
     */
    private double progress = 0;// 下载进度
    /**
     * CHANGE_STATE compares this text exactly against the literals set in the download methods, so
     * any wording change must be made in both places.
     */
    private String state_str = "";// 状态
    private int bg_Width = 0;// 进度条背景长度
    /**
     * Set in onCreate and reset when each download starts, so the three-second rule below measures
     * from the most recent of these.
     */
    private long start_time = 0;// 启动时间
    private APPUpdata_Manage updata = new APPUpdata_Manage();// 服务器升级实例化
    /**
     * Holds the "result" object of the upgrade reply; UPDATA_APP, appUpdataDialog and download_APP
     * all read it, so none of them may run before CHECK_UPDATA has filled it.
     */
    private JSONObject updataInfo = null;// 服务器返回的APP升级信息
    /**
     * Set when the APK download finishes, before the install button is revealed, so the button
     * always has a path to hand to the installer.
     */
    private String app_path = "";// 下载的APP存放路径
    /**
     * Filled by main_runnable from the bundle-version reply; download_ZIP reads updateFile, newVer
     * and enterFile from it, so UPDATA_HTML is only posted after it is set.
     */
    private JSONObject appInfo;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case CHECK_UPDATA:// 请求智慧建设升级信息
                // A second timed START_APP is queued next to the one from onCreate, and any later
                // removeMessages(START_APP) cancels both.
                handler.removeMessages(CHECK_UPDATA);
                handler.sendEmptyMessageDelayed(START_APP, AppLication.net_Time_Out);
                // The query carries the installed app version and the stored HTML bundle version,
                // so the server can decide on an upgrade.
                final String requestUrl = AppLication.ip_Add + "/mobile/index.php?act=device&deviceType=Android&firstLogin=0" + "&softVersion=" + AppLication.getVersion(context)
                        + "&osVersion=" + AppLication.app_Version;
                updata.checkUpdataInfo(context, requestUrl, new APPUpdata_Manage.updataInfo() {
                    @Override
                    public void info(String info) {
                        try {
                            if (can_Load) {
                                // If the reply has no "result" object, getJSONObject throws, and
                                // the catch below still moves on to the bundle check.
                                updataInfo = new JSONObject(info).getJSONObject("result");
                                // A strongUpdate of "1", "2" or "3", with a raw reply longer than
                                // 15 characters, leads to the upgrade dialog; "0" or a missing
                                // value goes straight to the bundle check.
                                if (updataInfo != null
                                        && (updataInfo.optString("strongUpdate").contains("1") || updataInfo.optString("strongUpdate").contains("2") || updataInfo.optString("strongUpdate").contains("3"))
                                        && info.length() > 15) {
                                    Utils.logDebug(getClass().getName(), "智慧建设需要更新APP");
                                    handler.sendEmptyMessage(UPDATA_APP);
                                } else {
                                    Utils.logDebug(getClass().getName(), "智慧建设不需要更新APP");
                                    // main_runnable makes a blocking HTTP call, so it must run off
                                    // the main thread.
                                    new Thread(main_runnable).start();
                                }
                            }
                        } catch (Exception e) {
                            // A malformed reply does not stop startup; it falls through to the
                            // bundle check as if no upgrade were needed.
                            new Thread(main_runnable).start();
                        }
                    }
                });
                break;
            case UPDATA_HTML:// 更新APP Html文件
                // Runs the download without progress UI, then cancels the pending timeout, so only
                // the download's own completion or failure branch opens the main page.
                download_ZIP(false);
                handler.removeMessages(START_APP);
                break;
            case CHANGE_PROGRESS:// 更新进度条
                // The width is read when the message is handled rather than in onCreate, because
                // the layout may not be measured yet at that point.
                bg_Width = progress_bg.getWidth();
                if (progress > 0.01) {
                    progress_value.setGravity(Gravity.RIGHT);
                }
                // Right padding hides the unfilled share of the bar; with a width of 400 px and
                // progress 0.25, value is 300, leaving 100 px visible.
                int value = bg_Width - (int) (progress * bg_Width);
                try {
                    progress_bg.setPadding(0, 0, value, 0);
                    progress_value.setPadding(0, 0, value, 0);
                    progress_value_text.setText((int) (progress * 100) + "%");
                    // The int cast truncates, so this matches only when progress reaches exactly
                    // 1.0, that is when cur equals total; it then switches the status to the
                    // download-complete text.
                    if (String.valueOf((int) (progress * 100)).equals("100")) {
                        state_str = "下载完成....";
                        handler.sendEmptyMessage(CHANGE_STATE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CHANGE_STATE:// 更新状态
                try {
                    // Either download-start text reveals the progress page and pads by the full
                    // width, so the bar starts empty.
                    if (state_str.equals("数据下载中...") || state_str.equals("软件更新包下载中...")) {
                        data_load_page.setVisibility(View.VISIBLE);
                        progress_bg.setPadding(0, 0, progress_bg.getWidth(), 0);
                        progress_value.setPadding(0, 0, progress_bg.getWidth(), 0);
                    }
                    // The install text reveals the button that lets the user launch the installer
                    // again for app_path.
                    if (state_str.equals("安装....")) {
                        open_app_package.setVisibility(View.VISIBLE);
                    }
                    data_state.setText(state_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case START_APP:// 进入主页面
                // Clears every other queued START_APP so the main page is not started twice.
                handler.removeMessages(START_APP);
                try {
                    // Cleared before starting the page so that network callbacks still in flight
                    // skip their work.
                    can_Load = false;
                    Intent intent = new Intent(context, Main_WebPage.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UPDATA_APP:// 升级APP
                // Cancels the timeout so the dialog stays up until the user chooses.
                handler.removeMessages(START_APP);
                int type = -1;
                try {
                    // Exact match on strongUpdate; 1 gives a cancelable dialog, 2 and 3 a dialog
                    // that cannot be dismissed by back or outside touch, and 0 or any other value
                    // shows nothing.
                    if (updataInfo.optString("strongUpdate").equals("0")) {
                        type = 0;
                    } else if (updataInfo.optString("strongUpdate").equals("1")) {
                        type = 1;
                    } else if (updataInfo.optString("strongUpdate").equals("2")) {
                        type = 2;
                    } else if (updataInfo.optString("strongUpdate").equals("3")) {
                        type = 3;
                    }
                    switch (type) {
                    case 0:
                        break;
                    case 1:
                        appUpdataDialog(true, "版本更新：\n" + updataInfo.optString("description"));
                        break;
                    case 2:
                        appUpdataDialog(false, "版本更新：\n" + updataInfo.optString("description"));
                        break;
                    case 3:
                        appUpdataDialog(false, "版本更新：\n" + updataInfo.optString("description"));
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SHOW_TOAST:// 弹出提示框
                // Senders must attach a Bundle with the key "data"; otherwise the toast text is
                // null.
                Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        context = LoadingActivity.this;
        try {
            // 接受APP传递的登陆数据
            AppLication.applicationLogin = null;
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String type = bundle.getString("type");
                if (!Utils.isEmpty(type)) {
                    if (type.equals("loginAuto")) {
                        AppLication.applicationLogin = new ApplicationLogin();
                        AppLication.applicationLogin.setType(bundle.getString("type"));
                        AppLication.applicationLogin.setLoginApp(bundle.getString("loginApp"));
                        AppLication.applicationLogin.setTokenType(bundle.getString("tokenType"));
                        AppLication.applicationLogin.setToken(bundle.getString("token"));
                        AppLication.applicationLogin.setUsername(bundle.getString("username"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        start_time = System.currentTimeMillis();
        setContentView(R.layout.loading_activity);

        loading_img_v = findViewById(R.id.loading_img);
        loading_img_ic = findViewById(R.id.loading_img_ic);
        data_load_page = findViewById(R.id.data_load_page);
        progress_bg = findViewById(R.id.progress_bg);
        progress_value = findViewById(R.id.progress_value);
        open_app_package = findViewById(R.id.open_app_package);
        // Stays hidden until CHANGE_STATE sees the install text.
        open_app_package.setVisibility(View.GONE);
        progress_value_text = findViewById(R.id.progress_value_text);
        data_state = findViewById(R.id.data_state);

        loading_img_v.setBackgroundResource(R.mipmap.loading_img);
        loading_img_ic.setVisibility(View.INVISIBLE);

        data_load_page.setVisibility(View.INVISIBLE);// 下载界面进度条隐藏

        // Fallback: if nothing else opens the main page within net_Time_Out, this message does.
        handler.sendEmptyMessageDelayed(START_APP, AppLication.net_Time_Out);
        // Starts the chain: upgrade check, then the bundle check or the upgrade dialog.
        handler.sendEmptyMessage(CHECK_UPDATA);// 开始更新数据

        // 安装APK点击事件
        open_app_package.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent install_intent = new Intent();
                    install_intent.setAction(Intent.ACTION_VIEW);
                    // A FileProvider content URI with a read grant is needed because the package
                    // installer runs in another process and reads the file through this URI.
                    install_intent.setDataAndType(FileProvider.getUriForFile(context, "com.evvinex.zhjs.fileProvider", new File(app_path)), "application/vnd.android.package-archive");
                    install_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install_intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /* 按钮点击事件分类处理 */
    private void click_dispose(View v) {
        // Any dialog button first cancels the pending timeout, so the user's choice alone decides
        // what happens next.
        handler.removeMessages(START_APP);
        // Each confirm button and its matching "down" button take the same action; both ignore
        // buttons open the main page.
        switch (v.getId()) {
        case R.id.dialog_btn:// html升级确定
            Utils.logDebug(getClass(), "下载ZIP");
            try {
                download_ZIP(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.dialog_btn_igonre:// html升级取消
            Utils.logDebug(getClass(), "取消");
            try {
                handler.sendEmptyMessage(START_APP);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.updata_dialog_btn:// APP升级确定
            Utils.logDebug(getClass(), "更新APP");
            try {
                download_APP();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.updata_dialog_btn_igonre:// APP升级取消
            Utils.logDebug(getClass(), "取消");
            try {
                handler.sendEmptyMessage(START_APP);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.dialog_btn_down:// html升级确定
            Utils.logDebug(getClass(), "下载ZIP");
            try {
                download_ZIP(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.updata_dialog_btn_down:// APP升级确定
            Utils.logDebug(getClass(), "更新APP");
            try {
                download_APP();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        default:
            break;
        }
    }

    /* html更新包下载 */
    private void download_ZIP(boolean showDialog) {
        // Reset so the delay below counts from the start of this download.
        start_time = System.currentTimeMillis();
        // true shows the status text and progress bar; false downloads silently, and UPDATA_HTML
        // uses false.
        if (showDialog) {
            state_str = "数据下载中...";
            handler.sendEmptyMessage(CHANGE_STATE);
            handler.sendEmptyMessage(CHANGE_PROGRESS);
            try {
                FileLoader loader = new FileLoader();
                // The archive goes to Http_zip/<newVer>.zip; zipSavePath throws IOException for a
                // version that leaves that folder, and the catch below only prints it.
                loader.loadNetFile(appInfo.optString("updateFile"), zipSavePath(appInfo.optString("newVer")), new FileLoader.FileProgressCallBack() {

                    @Override
                    public void fileProgress(long total, long cur) {
                        // Double division; for example, cur 300 of total 1200 gives 0.25, which
                        // CHANGE_PROGRESS shows as 25%.
                        progress = (double) cur / total;
                        handler.sendEmptyMessage(CHANGE_PROGRESS);
                    }

                    @Override
                    public void fileLoaded(boolean isLoaded, String path, String name) {
                        // isLoaded is not consulted; success is judged only by upZipFile returning
                        // 0.
                        state_str = "数据处理中....";
                        handler.sendEmptyMessage(CHANGE_STATE);
                        File_Helper zip = new File_Helper();
                        try {
                            // On a 0 result the new version and entry page are stored in memory
                            // and in "App_info" preferences, so the next launch compares against
                            // the new version.
                            if (zip.upZipFile(name, AppLication.save_Path + "/Html/") == 0) {
                                Log.e("", "增量下载完成");
                                AppLication.app_Version = appInfo.optString("newVer");
                                AppLication.main_Web = appInfo.optString("enterFile");
                                SharedPreferencesHelp.saveDataString(context, "App_info", "appVersion", appInfo.optString("newVer"));
                                SharedPreferencesHelp.saveDataString(context, "App_info", "main_web", appInfo.optString("enterFile"));
                                // Keeps the splash visible for a while; a download that ends after
                                // 1.2 s opens the main page 2 s later, at about 3.2 s.
                                if (System.currentTimeMillis() - start_time > 3000) {
                                    handler.sendEmptyMessage(START_APP); // 3秒,进入APP
                                } else {
                                    handler.sendEmptyMessageDelayed(START_APP, 2000);// 延迟2秒进入APP
                                }
                            } else {
                                handler.sendEmptyMessage(START_APP);// 解压失败,用已有页面进入APP
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(START_APP);// 下载或解压失败,用已有页面进入APP
                        }
                    }

                    @Override
                    public void fileLength(String path, long size) {
                        Utils.logDebug(getClass(), "总长：" + size);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                FileLoader loader = new FileLoader();
                // Same extraction and save steps as above, without progress or status updates.
                loader.loadNetFile(appInfo.optString("updateFile"), zipSavePath(appInfo.optString("newVer")), new FileLoader.FileProgressCallBack() {
                    @Override
                    public void fileProgress(long total, long cur) {

                    }

                    @Override
                    public void fileLoaded(boolean isLoaded, String path, String name) {
                        File_Helper zip = new File_Helper();
                        try {
                            if (zip.upZipFile(name, AppLication.save_Path + "/Html/") == 0) {
                                AppLication.app_Version = appInfo.optString("newVer");
                                AppLication.main_Web = appInfo.optString("enterFile");
                                SharedPreferencesHelp.saveDataString(context, "App_info", "appVersion", appInfo.optString("newVer"));
                                SharedPreferencesHelp.saveDataString(context, "App_info", "main_web", appInfo.optString("enterFile"));
                                if (System.currentTimeMillis() - start_time > 3000) {
                                    handler.sendEmptyMessage(START_APP); // 3秒,进入APP
                                } else {
                                    handler.sendEmptyMessageDelayed(START_APP, 2000);// 延迟2秒进入APP
                                }
                            } else {
                                handler.sendEmptyMessage(START_APP);// 解压失败,用已有页面进入APP
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(START_APP);// 下载或解压失败,用已有页面进入APP
                        }
                    }

                    @Override
                    public void fileLength(String path, long size) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* html更新包的保存路径，必须位于Http_zip目录内 */
    private String zipSavePath(String version) throws IOException {
        // The target must resolve strictly inside Http_zip; version "1.2" gives
        // .../Http_zip/1.2.zip and passes, while "../x" resolves to save_Path/x.zip and throws.
        File base = new File(AppLication.save_Path + "/Http_zip/");
        File target = new File(base, version + ".zip");
        if (!target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid version name: " + version);
        }
        // The returned path is built from the same parts as target, but in non-canonical form.
        return AppLication.save_Path + "/Http_zip/" + version + ".zip";
    }

    /* APP更新包下载 */
    private void download_APP() {
        Utils.logDebug(getClass(), "更新APP");
        start_time = System.currentTimeMillis();
        state_str = "软件更新包下载中...";
        handler.sendEmptyMessage(CHANGE_STATE);
        handler.sendEmptyMessage(CHANGE_PROGRESS);
        try {
            FileLoader loader = new FileLoader();
            // The APK always goes to the same path under APP, whatever version the server offers.
            loader.loadNetFile(updataInfo.optString("downloadUrl"), AppLication.save_Path + "/APP/zhjs.apk", new FileLoader.FileProgressCallBack() {

                @Override
                public void fileProgress(long total, long cur) {
                    progress = (double) cur / total;
                    handler.sendEmptyMessage(CHANGE_PROGRESS);
                }

                @Override
                public void fileLoaded(boolean isLoaded, String path, String name) {
                    // app_path is set before CHANGE_STATE is posted, so the install button it
                    // reveals already has a file to open.
                    state_str = "安装....";
                    app_path = name;
                    handler.sendEmptyMessage(CHANGE_STATE);
                    try {
                        Intent install_intent = new Intent();
                        install_intent.setAction(Intent.ACTION_VIEW);
                        // Opens the installer at once; if the user backs out, the visible button
                        // can open it again.
                        install_intent.setDataAndType(FileProvider.getUriForFile(context, "com.evvinex.zhjs.fileProvider", new File(name)), "application/vnd.android.package-archive");
                        install_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(install_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void fileLength(String path, long size) {
                    Utils.logDebug(getClass(), "总长：" + size);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 主要数据更新活动 */
    Runnable main_runnable = new Runnable() {
        @Override
        public void run() {
            try {
                /* 主页文件不存在时清空目录 */
                File mainPage = new File(AppLication.save_Path + "/Html/" + AppLication.main_Web);
                if (!mainPage.exists()) {
                    Utils.logDebug(getClass(), "主页文件" + mainPage.getPath() + "不存在。删除目录");
                    FileHelp.deletePath(AppLication.save_Path);
                    AppLication.app_Version = "0";
                }

                // A blocking call; its reply decides between downloading a bundle and opening the
                // page.
                String result = HttpHelper.get_Http_Post(AppLication.ip_Add + "/updateMobile/index.php?act=index&clientVer=" + AppLication.app_Version, "");
                if (can_Load) {
                    // The server answered, so the timeout is cancelled and this thread decides the
                    // next step.
                    handler.removeMessages(START_APP);
                    appInfo = new JSONObject(result);
                    // Downloads only when newVer differs, update is not "0" and enable is "1";
                    // with local "0" and a reply of newVer "3", update "1", enable "1",
                    // UPDATA_HTML is posted, while a missing enable defaults to "0" and skips it.
                    if (!appInfo.optString("newVer").equals(AppLication.app_Version) && !appInfo.optString("update").equals("0") && appInfo.optString("enable", "0").equals("1")) {
                        Utils.logDebug(getClass(), "需要去下载ZIP包。才能继续使用");
                        handler.sendEmptyMessage(UPDATA_HTML);
                    } else {
                        Utils.logDebug(getClass(), "没有ZIP包需要下载。直接打开软件");
                        try {
                            // getString throws when enterFile is missing, so the catch falls back
                            // to the saved main_web, or index.html if none was saved.
                            AppLication.main_Web = appInfo.getString("enterFile");
                            SharedPreferencesHelp.saveDataString(context, "App_info", "main_web", appInfo.getString("enterFile"));
                        } catch (Exception e) {
                            AppLication.main_Web = SharedPreferencesHelp.OpenDataString(context, "App_info", "main_web", "index.html");
                            e.printStackTrace();
                        }
                        // Same minimum splash time as after a download, here counted from
                        // onCreate.
                        if ((System.currentTimeMillis() - start_time) > 3000) {
                            handler.sendEmptyMessage(START_APP);// 3秒,进入APP
                        } else {
                            handler.sendEmptyMessageDelayed(START_APP, 2000);// 延迟2秒进入APP
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Network or JSON failures open the page with whatever bundle is already on disk.
                handler.sendEmptyMessage(START_APP);// 更新信息无法读取,直接进入APP
            }
        }
    };

    /**
     * Swaps the splash image for the download background and shows the upgrade dialog; showCancel
     * sets both cancel modes and the button layout, and each button goes through click_dispose
     * before the dialog is dismissed.
     */
    private void appUpdataDialog(boolean showCancel, String title) {
        try {
            loading_img_v.setBackgroundResource(R.mipmap.download_big_bg);
            loading_img_ic.setVisibility(View.VISIBLE);
            updata_dialog = new Dialog_Updata(context, "APP更新提醒", updataInfo.optString("description") + "/n注:软件需要更新后使用！", new Dialog_Updata.UpdataDialogListener() {
                @Override
                public void onClick(View v) {
                    click_dispose(v);
                    updata_dialog.dismiss();
                }

            });
            updata_dialog.setCancelable(showCancel);
            updata_dialog.setCanceledOnTouchOutside(showCancel);
            updata_dialog.show();
            updata_dialog.setBtnType(showCancel);
            updata_dialog.setTitleContent("软件更新", title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as appUpdataDialog, using Dialog_Help for the bundle update; its dialog_btn and
     * dialog_btn_down buttons lead to download_ZIP(true) through click_dispose.
     */
    private void appDownDialog(boolean showCancel, String title) {
        loading_img_v.setBackgroundResource(R.mipmap.download_big_bg);
        loading_img_ic.setVisibility(View.VISIBLE);
        dialog = new Dialog_Help(context, "标题提示", "内容提示", new Dialog_Help.LeaveMyDialogListener() {
            @Override
            public void onClick(View v) {
                click_dispose(v);
                dialog.dismiss();
            }

        });
        dialog.show();
        dialog.setBtnType(showCancel);
        dialog.setCancelable(showCancel);
        dialog.setCanceledOnTouchOutside(showCancel);
        dialog.setTitleContent("有更新文件", title);
    }
}
