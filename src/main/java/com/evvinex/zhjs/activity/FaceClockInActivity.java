/*
 * Runs face clock-in for one person. The person's record arrives as the serializable
 * "clock_person" extra, the face engine is initialised, and a background thread downloads the
 * picture at the record's face URL, extracts its face feature and hands that to the preview view
 * for one-to-one comparison. During preview, face rectangles go to the overlay. When the view
 * reports a match, the captured face is encoded as Base64 and, on the UI thread, stored in the
 * record with the similarity; the record is then returned under result code 666. When no feature
 * is obtained, a long toast explains that comparison cannot happen, and the screen stays open.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Toast;

import com.arcsoft.face.FaceFeature;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.FaceUtils;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.view.FaceLineView;
import com.evvinex.zhjs.view.PvwSurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 人脸打卡：前置摄像头实时比对 clock_person 的人脸（face_url），比对成功后返回 666，
 * clock_person 带上相似度 similarDegree 和抓拍的人脸 face_base64。
 */
public class FaceClockInActivity extends Activity implements PvwSurfaceView.OnDataListener {

    /**
     * This is not RESULT_OK, so callers must compare the result code against this constant to
     * detect a successful clock-in.
     */
    public static final int RESULT_CLOCK_SUCCESS = 666;

    private User user;
    private PvwSurfaceView pvwSurfaceView;
    private FaceLineView faceLineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_clock_in);
        // This is null when the extra is missing; loadClockUserFace then treats it as having no
        // face URL.
        user = (User) getIntent().getSerializableExtra("clock_person");
        // The engine is initialised here, before loadClockUserFace starts extracting features on
        // its thread.
        FaceUtils.getInstance().initFace(this);
        pvwSurfaceView = findViewById(R.id.face_clock_pvw);
        faceLineView = findViewById(R.id.face_clock_line);
        pvwSurfaceView.setFaceLineView(faceLineView);
        pvwSurfaceView.setOnDataListener(this);
        loadClockUserFace();
    }

    /** Fetches the person's face picture and hands its feature to the preview for 1:1 compare. */
    private void loadClockUserFace() {
        final String faceUrl = user == null ? null : user.getFace_url();
        // The download and feature extraction run on a worker thread, because Android does not
        // allow network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceFeature feature = null;
                // An empty or missing URL leaves feature null, which leads to the toast below.
                if (!Utils.isEmpty(faceUrl)) {
                    feature = FaceUtils.getInstance().getImgFaceFeature(downloadBitmap(faceUrl));
                }
                if (feature != null) {
                    // This is called from the worker thread, not the UI thread.
                    pvwSurfaceView.setClockUserFR(feature);
                } else {
                    // A Toast has to be shown from the UI thread, so the message is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FaceClockInActivity.this, "未能获取打卡人的人脸特征，无法进行人脸比对", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap downloadBitmap(String faceUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(faceUrl).openConnection();
            // Connecting may take up to 5 s and each read up to 10 s; a timeout throws, is caught
            // below, is logged, and gives null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The try-with-resources block closes the stream first, and then the finally block
                // releases the connection.
                connection.disconnect();
            }
        } catch (Exception e) {
            Utils.logDebugError(FaceClockInActivity.class, "人脸图片下载失败：" + e);
            return null;
        }
    }

    @Override
    public void onFaceFT(List<Rect> listFaceRect) {
        faceLineView.setListFaceRect(listFaceRect);
    }

    /** Called on the recognition thread. */
    @Override
    public void onFRSucceeded(final float similar, final Bitmap bitmap) {
        // JPEG encoding at quality 80 happens here on the recognition thread, so the UI thread
        // only stores the result; a null bitmap yields a null string.
        final String faceBase64 = Utils.bitmapToBase64(bitmap, 80);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A match that arrives after finish has already been called is dropped, so the
                // result is set only once.
                if (isFinishing()) return;
                user.setSimilarDegree(similar);
                user.setFace_base64(faceBase64);
                // The updated User goes back as a Serializable extra under the same "clock_person"
                // key it arrived with.
                setResult(RESULT_CLOCK_SUCCESS, new Intent().putExtra("clock_person", user));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The preview view is released before the activity's own teardown.
        pvwSurfaceView.onDestroy();
        super.onDestroy();
    }
}
