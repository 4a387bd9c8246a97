/*
 * Lets a user take or pick a photo, checks that it holds a detectable face, and uploads it as
 * base64 text to one of three server endpoints chosen by the "from" extra. onCreate reads the
 * extras, starts the face engine, asks for permissions and wires the buttons. Camera and gallery
 * picks come back through onActivityResult, which decodes the image, runs getImgFaceFeature and
 * only then fills picBase64 and the preview. upload reads picBase64 and posts it from a worker
 * thread, and toasts from there go through handler. On success it sets a result for the caller and
 * finishes.
 */
package com.evvinex.zhjs.activity.uploadidcard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Dialog_Help;
import com.evvinex.zhjs.help.FaceUtils;
import com.evvinex.zhjs.help.ImageUtil;
import com.evvinex.zhjs.help.ToastHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadIdCardActivity extends Activity {

    private Activity activity = null;

    /**
     * The message code handler watches for. The worker thread in upload cannot show a Toast
     * directly, so it sends messages with this code to handler, which was created on the main
     * thread.
     */
    private final int SHOW_TOAST = 7;

    /**
     * Starts the camera or gallery and turns the returned data into an image file inside
     * onActivityResult.
     */
    private ImgCompressUtils compress_pic = null;

    private LinearLayout close_this_page = null;
    private Button btn_upload = null;
    private Button btn_upload1 = null;
    private Button btn_upload2 = null;
    private ImageView iv_upload = null;
    /**
     * Parsed from the "data" extra and supplies user_name, user_id and key. It stays null when
     * that extra is missing or empty.
     */
    private JSONObject user_data = null;
    /**
     * Chooses both the upload URL and how the response is read. Any value other than 1, 2 or 3
     * leaves upload without a URL.
     */
    private int from = 0;//1-分包合同内人脸上传 2-分包外部合同人脸上传 3-劳务平台人脸上传

    //人脸识别获取特征
    private FaceEngine faceEngine = null;

    /**
     * Made lazily on the first rejected photo and reused for every later rejection.
     */
    private Dialog_Help dialogFace = null;
    /**
     * Progress dialog shown while a POST is in flight. It is replaced on each upload and dismissed
     * from the main thread when the request ends.
     */
    UploadDialog dialog = null;

    /**
     * Stays empty until a photo passes the face check. upload rejects anything shorter than 10
     * characters, so no request is sent before a photo is chosen.
     */
    String picBase64 = "";

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Expects the toast text under the "data" key of the message bundle. Messages with any
        // other what code are ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TOAST:
                    Toast.makeText(activity, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing the engine and setting it to null makes any later getImgFaceFeature call
        // return null instead of using a released engine.
        if (faceEngine != null) {
            int error = faceEngine.unInit();
            faceEngine = null;
            Utils.logDebug(FaceUtils.class.getSimpleName(), "销毁人脸引擎：" + Utils.faceCodeInfo(error));
        }
        // Both dialogs are dismissed here so neither outlives the activity window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (dialogFace != null) {
            dialogFace.dismiss();
            dialogFace = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarTheme(this);

        setContentView(R.layout.activity_photo_upload);

        activity = this;
        btn_upload = findViewById(R.id.btn_upload);
        iv_upload = findViewById(R.id.iv_upload);
        btn_upload1 = findViewById(R.id.btn_upload1);
        btn_upload2 = findViewById(R.id.btn_upload2);
        close_this_page = findViewById(R.id.close_this_page);

        TextView user_name_tv = findViewById(R.id.user_name);

        compress_pic = new ImgCompressUtils(activity);

        // Runs before any photo can be chosen, because onActivityResult needs the engine. If
        // faceEngine ends up null, every photo is rejected with the face dialog.
        initFaceEngineActive();

        // Used only when "data" is present. If the bundle has no "data" extra, the text view keeps
        // its layout text.
        String user_name = "姓名";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // Defaults to 0 when the caller sent no "from", and that value later gives an
                // empty upload URL.
                from = bundle.getInt("from", 0);
                if (!Utils.isEmpty(bundle.getString("data"))) {
                    user_data = new JSONObject(bundle.getString("data"));
                    try {
                        // URL-decodes the stored name, so for example "a%20b" is shown as "a b".
                        user_name = URLDecoder.decode(user_data.optString("user_name", "姓名"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    user_name_tv.setText(user_name);
                }
            } catch (Exception e) {
                // A malformed "data" JSON lands here, leaving user_data null while from keeps the
                // value already read.
                e.printStackTrace();
            }
        } else {
            user_name_tv.setText("------");
            Toast.makeText(activity, "初始化参数为空", Toast.LENGTH_SHORT).show();
        }

        //申请权限
        AndPermission.with(this).runtime().permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "权限请求失败，将会影响程序正常运行，请允许请求的权限！", Toast.LENGTH_LONG).show();
                    }
                });

            }
        }).start();

        setListener();
    }

    /**
     * btn_upload opens the camera, btn_upload2 opens the gallery and btn_upload1 submits, despite
     * the numbering.
     */
    private void setListener() {
        close_this_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadIdCardActivity.this.finish();
            }
        });

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compress_pic.selectByMyCamera();
            }
        });
        btn_upload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compress_pic.selectByPictures();
            }
        });
        btn_upload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    private void upload() {
        if (picBase64.length() < 10) {
            Toast.makeText(activity, "请先选择或拍摄照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any earlier progress dialog is closed before the field is overwritten, so no orphaned
        // dialog stays on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new UploadDialog(activity);
        dialog.show();

        // The POST blocks, so it runs off the main thread. UI changes go back through
        // runOnUiThread or handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                Map<String, String> params = new HashMap<>();
                try {
                    // Without user_data, endpoints 1 and 2 receive only face_file.
                    if (user_data != null) {
                        params.put("user_id", user_data.optString("user_id"));
                        params.put("key", user_data.optString("key"));
                    }
                    // The POST helper URL-encodes the base64 text.
                    params.put("face_file", picBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (from) {
                    case 1://分包合同内上传
                        url = AppLication.ip_Add + "/mobile/index.php?act=faceclient_contract_project&op=upload_facefeature";
                        break;

                    case 2://分包合同外上传
                        url = AppLication.ip_Add + "/mobile/index.php?act=faceclient_subcontract_project&op=upload_facefeature";
                        break;

                    case 3://劳务平台上传
                        // The platform endpoint takes act, op and type in the body, and key is
                        // overwritten with the value from HttpUtils.getCookie instead of
                        // user_data.
                        params.put("act", "attendance_worker");
                        params.put("op", "uploadFaceFile");
                        params.put("type", "worker");
                        params.put("key", HttpUtils.getCookie(activity, "key"));
                        url = HttpUtils.apiUrl;
                        break;
                }
                // An unknown from value, including the default 0, leaves url null and ends the
                // upload with a toast, and the progress dialog is dismissed.
                if (Utils.isEmpty(url)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    handler.sendMessage(ToastHelp.GetHandlerMsg("上传地址为空", SHOW_TOAST));
                    return;
                }
                String response_post = HttpUtils.submitPostData(url, params, "utf-8");
                // The dialog is dismissed before parsing, so it closes whether the response parses
                // or not.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                // A null or non-JSON response throws here. So does a result of "1" without a
                // "data" object, because optJSONObject then returns null. Both cases end in the
                // parse-failure toast.
                try {
                    JSONObject obj = new JSONObject(response_post);
                    Utils.logDebug(this.getClass().getName(), "人脸上传返回结果：" + obj.toString());
                    // The platform response counts as success when "error" is empty. The other
                    // endpoints report success through "result", where "1" is success and "0" is
                    // failure with a "message".
                    if (from == 3) {//劳务平台人脸上传
                        String error = obj.optString("error");
                        if (Utils.isEmpty(error)) {
                            //人脸图像上传成功，更新时间戳
                            SharedPreferences faceSp = activity.getSharedPreferences("face_change_time", MODE_PRIVATE);
                            SharedPreferences.Editor faceEdt = faceSp.edit();
                            faceEdt.putLong("face_last_change_time", System.currentTimeMillis());
                            faceEdt.apply();

                            handler.sendMessage(ToastHelp.GetHandlerMsg("上传人脸成功", SHOW_TOAST));
                            Intent intent = new Intent();
                            // The platform case returns result code 666666 with an empty intent.
                            setResult(666666, intent);
                            finish();
                        } else {
                            handler.sendMessage(ToastHelp.GetHandlerMsg(error, SHOW_TOAST));
                        }
                    } else {//非劳务平台人脸上传
                        String result = obj.optString("result");
                        switch (result) {
                            case "1"://上传成功
                                // Rebuilds a reply of the form
                                // {"result":"1","data":{"user_id":…,"face_file":…}} from the
                                // server's data object and passes it back under result code 352.
                                JSONObject resultObj = new JSONObject();
                                resultObj.put("result", "1");
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("user_id", obj.optJSONObject("data").optString("user_id"));
                                dataObj.put("face_file", obj.optJSONObject("data").optString("face_file"));
                                resultObj.put("data", dataObj);

                                handler.sendMessage(ToastHelp.GetHandlerMsg("上传人脸成功", SHOW_TOAST));
                                Intent intent = new Intent();
                                intent.putExtra("data", resultObj.toString());
                                setResult(352, intent);
                                finish();
                                break;

                            case "0"://上传失败
                                handler.sendMessage(ToastHelp.GetHandlerMsg("上传人脸失败:" + obj.optString("message"), SHOW_TOAST));
                                break;

                            default:
                                handler.sendMessage(ToastHelp.GetHandlerMsg("上传人脸失败，服务器错误！", SHOW_TOAST));
                                break;
                        }
                    }
                } catch (Exception e) {
                    handler.sendMessage(ToastHelp.GetHandlerMsg("上传结果解析失败！", SHOW_TOAST));
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null file leaves picBase64 and the preview unchanged.
        File file = compress_pic.onActivityResultCompressImg(requestCode, resultCode, data);
        if (file == null) return;

        Bitmap bitmap = null;
        String path = null;
        // Tries decoding from getPath, then getCanonicalPath, then getAbsolutePath, and path keeps
        // the last form tried. If getCanonicalPath throws, the catch leaves bitmap null.
        try {
            path = file.getPath();
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                path = file.getCanonicalPath();
                bitmap = BitmapFactory.decodeFile(path);
                Utils.logDebug(this.getClass(), "File.getPath decode Bitmap failed, Bitmap is null");
            }
            if (bitmap == null) {
                path = file.getAbsolutePath();
                bitmap = BitmapFactory.decodeFile(path);
                Utils.logDebug(this.getClass(), "File.getCanonicalPath decode Bitmap failed, Bitmap is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(this, "获取头像图片失败！", Toast.LENGTH_SHORT).show();
            Utils.logDebug(this.getClass(), "File.getAbsolutePath decode Bitmap failed, Bitmap is null");
            return;
        }

        // A rejected photo leaves the earlier picBase64 and preview as they were, so a previously
        // accepted photo can still be uploaded.
        if (getImgFaceFeature(bitmap) == null) {
            if (dialogFace == null) {
                dialogFace = new Dialog_Help(activity, "人脸提示", "未检出人脸特征或人脸占图片比例小于1/3，请确保人脸面部五官清晰且人脸占图比大于1/3！", null);
            }
            dialogFace.show();
            // These settings are applied on every show, including when the dialog is reused.
            dialogFace.setBtnType(false);
            dialogFace.setCanceledOnTouchOutside(true);
            dialogFace.setOnlyButtonText("确定");
            return;
        }

        // Prefers the original file's bytes. If the result is under 100 characters, the decoded
        // bitmap is re-encoded at quality 90.
        picBase64 = Utils.imageToBase64(path);
        if (Utils.isEmpty(picBase64) || picBase64.length() < 100) {
            picBase64 = Utils.bitmapToBase64(bitmap, 90);
            if (Utils.isEmpty(picBase64) || picBase64.length() < 100) {
                // On failure picBase64 keeps the short value, and the preview below is still
                // updated.
                Toast.makeText(this, "人脸上传数据转换失败！", Toast.LENGTH_SHORT).show();
            }
        }

        iv_upload.setImageBitmap(bitmap);
    }

    /**
     * Reuses an existing engine instance and returns the init error code, which ErrorInfo.MOK
     * marks as success.
     */
    private int initFaceEngine() {
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
        }
        int error = faceEngine.init(activity, 4294967295L, 5, 3, 1, 5);
        Utils.logDebug(this.getClass(), "初始化加载人脸引擎：" + Utils.faceCodeInfo(error));
        return error;
    }

    /**
     * Activation is tried only when the first init fails, followed by a second init. The engine is
     * set to null with a toast only when activation succeeds and that second init still fails. If
     * activation itself fails, the engine is kept and only the log records it.
     */
    public void initFaceEngineActive() {
        int error = initFaceEngine();
        if (error != ErrorInfo.MOK) {
            error = faceEngine.active(activity, "YOUR_ARC_APP_ID", "YOUR_ARC_SDK_KEY");
            Utils.logDebug(FaceUtils.class.getSimpleName(), "激活人脸引擎：" + Utils.faceCodeInfo(error));
            if (error == ErrorInfo.MOK && initFaceEngine() != ErrorInfo.MOK) {
                faceEngine = null;
                Toast.makeText(activity, "初始化人脸识别引擎失败，请清除此应用缓存后再试！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Width and height come from the aligned bitmap because the BGR24 buffer is built from it, and
     * detectFaces and extractFaceFeature need dimensions that match that buffer. Returns null when
     * the bitmap or engine is null, detection fails, no face is found or extraction fails.
     */
    public FaceFeature getImgFaceFeature(Bitmap bitmap) {
        if (bitmap != null && faceEngine != null) {
            Bitmap alignedBitmap = ImageUtil.alignBitmapForNv21(bitmap);
            int width = alignedBitmap.getWidth();
            int height = alignedBitmap.getHeight();
            byte[] bgr24 = ImageUtil.bitmapToBgr(alignedBitmap);
            List<FaceInfo> faceInfoList = new ArrayList<>();
            int error = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
            Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸检测：" + Utils.faceCodeInfo(error));
            if (error == ErrorInfo.MOK) {
                // When several faces are detected, only the first entry is used for the feature.
                if (faceInfoList.size() > 0) {
                    FaceFeature faceFeature = new FaceFeature();
                    error = faceEngine.extractFaceFeature(bgr24, width, height,
                            FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature);
                    Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸特征提取：" + Utils.faceCodeInfo(error));
                    if (error == ErrorInfo.MOK) {
                        return faceFeature;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
