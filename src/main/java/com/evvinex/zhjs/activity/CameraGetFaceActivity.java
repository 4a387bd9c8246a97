/*
 * Captures a face photo with a custom camera screen and hands the saved file's path back to the
 * caller. The camera view reports detected face rectangles through onFaceRect, which passes them
 * to the overlay view so the preview shows outlines. The capture button asks the camera view for a
 * picture, and onTakePicture writes the bitmap it receives as a full-quality JPEG under a "camera"
 * folder in the app's image path. It then returns RESULT_OK with the absolute path in the
 * "filePath" extra. A failed capture or a failed write shows a toast and keeps the screen open for
 * another try.
 */
package com.evvinex.zhjs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.view.CameraSurfaceView;
import com.evvinex.zhjs.view.FaceLineView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 自定义相机拍摄人脸照片：预览中画出人脸框，拍照后保存为 JPEG，返回 RESULT_OK 和 filePath。
 */
public class CameraGetFaceActivity extends Activity implements CameraSurfaceView.OnDataListener {

    private CameraSurfaceView cameraSurfaceView;
    private FaceLineView faceLineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_get_face);
        cameraSurfaceView = findViewById(R.id.camera_get_face_view);
        faceLineView = findViewById(R.id.camera_get_face_line);
        // Both the overlay and this listener are handed over right after the views are found,
        // which is how face rectangles and captured pictures reach this activity.
        cameraSurfaceView.setFaceLineView(faceLineView);
        cameraSurfaceView.setOnDataListener(this);
        findViewById(R.id.camera_get_face_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSurfaceView.takeInThePicture(CameraGetFaceActivity.this);
            }
        });
        findViewById(R.id.camera_get_face_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSurfaceView.switchCamera();
            }
        });
    }

    @Override
    public void onFaceRect(List<Rect> listFaceRect) {
        faceLineView.setListFaceRect(listFaceRect);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onTakePicture(String path, Bitmap bitmap) {
        // A null bitmap means the capture produced nothing, so no file or result is written and
        // the activity stays open.
        if (bitmap == null) {
            Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(AppLication.savePath_imgFile, "camera");
        // The result of mkdirs is not checked; it is also false when the folder already exists,
        // and a folder that truly cannot be made shows up as an exception from the stream below.
        dir.mkdirs();
        // The name is the local time to the second in yyyyMMddHHmmss form, so a second capture
        // within the same second writes to the same file name.
        File file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the JPEG maximum; the try-with-resources block closes the stream even
            // when compress or the write fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Utils.logDebugError(CameraGetFaceActivity.class, "照片保存失败：" + e);
            Toast.makeText(this, "照片保存失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // This line is reached only after the picture was written, so the returned path always
        // points at a finished file.
        setResult(RESULT_OK, new Intent().putExtra("filePath", file.getAbsolutePath()));
        finish();
    }
}
