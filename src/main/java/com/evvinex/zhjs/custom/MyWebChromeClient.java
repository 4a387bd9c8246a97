/*
 * Handles web-page events for a WebView hosted in an activity. A page's file input opens a
 * reusable dialog offering album or camera, and the pending upload callback is stored until the
 * host activity forwards its onActivityResult here, which answers the callback with the picked
 * URIs, or with null on cancel or failure. Page alerts become toasts, camera or microphone
 * requests are put to the user in a dialog, and a load reaching 100% posts a delayed message to
 * the optional handler.
 */
package com.evvinex.zhjs.custom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;

import java.io.File;

public class MyWebChromeClient extends WebChromeClient {


    /**
     * The indices match the switch in init: 0 opens the album, 1 opens the camera.
     */
    private final String[] items = {"相册", "拍照"};
    private AlertDialog   dialog = null;
    /**
     * Where the camera is told to write its photo; it becomes the result when the returned intent
     * carries no data.
     */
    private Uri           uriCamera = null;
    /**
     * Used for both the album and the camera, so results are told apart only by what the returned
     * intent contains.
     */
    private static final int CHOOSE_REQUEST_CODE = 0x7A;
    private Activity mActivity;
    /**
     * Single-URI callback stored by the openFileChooser overloads; like uploadFiles, it is
     * answered once and then set to null.
     */
    private ValueCallback<Uri> uploadFile;
    /**
     * Multi-URI callback stored by onShowFileChooser.
     */
    private ValueCallback<Uri[]> uploadFiles;
    /**
     * Null when built with the one-argument constructor, in which case no load-finished message is
     * sent.
     */
    private Handler handler;

    public MyWebChromeClient(@NonNull Activity mActivity) {
        this.mActivity = mActivity;
        init();
    }

    public MyWebChromeClient(Activity mActivity, Handler handler) {
        this.mActivity = mActivity;
        this.handler=handler;
        init();
    }

    /**
     * The chooser dialog is built once here and shown again for each file request.
     */
    private void init(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle("图片选择");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectPhotoAlbum();
                        break;
                    case 1:
                        selectCamera();
                        break;
                }
            }
        });
        dialog = builder.create();
        //取消选择时的操作，必须回调下面两个空值
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback();
            }
        });
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // Each time progress is reported as 100, message 999 is sent to the handler one second
        // later.
        if (newProgress==100 && handler!=null){
            handler.sendEmptyMessageDelayed(999,1000);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message!=null){
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }
        result.cancel();
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @TargetApi(21)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle("权限请求");
        builder.setMessage(request.getOrigin() + " 请求使用摄像头或麦克风");
        builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.grant(request.getResources());
            }
        });
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.deny();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.deny();
            }
        });
        builder.show();
    }

    /**
     * The three overloads take the single-URI callback form and ignore acceptType and capture, so
     * each one opens the same chooser dialog.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        onValueCallback(valueCallback);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        onValueCallback(valueCallback);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        onValueCallback(valueCallback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadFiles=filePathCallback;
        showChangeDialog();
        return true;
    }

    private void showChangeDialog(){
        dialog.show();
    }

    private void selectPhotoAlbum(){
        // Picks one image from the shared image store; the reply arrives in onActivityResult under
        // the shared request code.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, CHOOSE_REQUEST_CODE);
    }

    private void selectCamera(){
        // A timestamp in the file name gives each shot a new file under the app's image directory.
        File tempFile = new File(AppLication.savePath_imgFile,"take_pic_"+System.currentTimeMillis()+".jpg");
        // A failure to create the directory is only logged; the camera is still launched.
        if (!tempFile.getParentFile().exists()){
            if (!tempFile.getParentFile().mkdirs()) {
                Utils.logDebugError(getClass(),"创建拍照存放文件夹失败！："+Utils.getLineNumber());
            }
        }
        if (uriCamera !=null){
            uriCamera =null;
        }
        if (Build.VERSION.SDK_INT>=24){
            uriCamera = FileProvider.getUriForFile(mActivity, "com.evvinex.zhjs.fileProvider",tempFile);
        }else{
            uriCamera = Uri.fromFile(tempFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamera);
        mActivity.startActivityForResult(intent, CHOOSE_REQUEST_CODE);
    }

    private void onValueCallback(ValueCallback<Uri> valueCallback){
        uploadFile=valueCallback;
        showChangeDialog();
    }

    /**
     * The host activity must forward its results here; a result with another request code while
     * RESULT_OK is ignored, and any non-OK result cancels both pending callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Utils.logDebug(getClass(),"requestCode = "+requestCode);
        if (resultCode==Activity.RESULT_OK){
            if (requestCode==CHOOSE_REQUEST_CODE){
                // uploadFiles is served first and the method returns, so if both callbacks are
                // pending only the array callback is answered on this result.
                if (uploadFiles!=null){
                    Uri results[]=null;
                    // A camera launched with EXTRA_OUTPUT can return no intent, so the photo's URI
                    // stands in; if there is none either, null is delivered.
                    if (data==null){
                        if (uriCamera!=null){
                            results=new Uri[]{
                                    uriCamera
                            };
                        }
                    }else{
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        // A single pick arrives as the data string, several as ClipData; for
                        // example, three clip items give a three-element array in their order.
                        if (clipData==null){
                            if (Utils.isNotEmpty(dataString)){
                                results=new Uri[]{
                                        Uri.parse(dataString)
                                };
                            }
                        }else{
                            results=new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i]=item.getUri();
                            }
                        }
                    }

                    uploadFiles.onReceiveValue(results);
                    uploadFiles=null;
                    return;
                }
                if (uploadFile!=null){
                    // The single-URI callback takes only getData(); if that is null, the camera
                    // URI is used when one exists.
                    Uri result= data==null?null:data.getData();
                    //如果result为空，说明是拍照，这是默认加入uri
                    if (result==null){
                        if (uriCamera!=null){
                            result=uriCamera;
                        }
                    }
                    uploadFile.onReceiveValue(result);
                    uploadFile=null;
                }
            }
        }else{
            //取消或失败时，两个回调都回传空值
            cancelCallback();
        }
    }

    /**
     * Both callbacks are answered with null and cleared, so a file input is not left waiting and
     * the next request can store a new callback.
     */
    private void cancelCallback(){
        if (uploadFile!=null){
            uploadFile.onReceiveValue(null);
            uploadFile=null;
        }
        if (uploadFiles!=null){
            uploadFiles.onReceiveValue(null);
            uploadFiles=null;
        }
    }
}
