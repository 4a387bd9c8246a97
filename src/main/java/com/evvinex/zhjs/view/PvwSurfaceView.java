/*
 * Shows a camera preview, finds faces in each NV21 frame and has a background thread compare one
 * live face at a time against a single target feature. The preview callback stores a frame copy in
 * faceData and its face in listFaceInfo, both under the listFaceInfo lock. ThreadFR loops checking
 * those fields, and on a match it sets isClockSuccess, crops and rotates the face and reports it
 * through OnDataListener. Opening and releasing the camera follow the surface being created and
 * destroyed, and the preview size is chosen near 1920x1080.
 */
package com.evvinex.zhjs.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvinex.zhjs.help.Dialog_Help;
import com.evvinex.zhjs.help.FaceUtils;
import com.evvinex.zhjs.help.Utils;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PvwSurfaceView extends SurfaceView {

    private SurfaceHolder surfaceHolder;
    private Context context;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Rect rect = null;
    /**
     * Preview size in pixels actually in use once initCamera runs; detection, liveness, feature
     * extraction and cropping all read these, so they must match the frames the camera delivers.
     */
    private int camera_width = 0;
    private int camera_height = 0;
    private OnDataListener onDataListener;
    /**
     * Copy of the frame in which a live face was found; null means the recognition thread has
     * nothing pending, and a new frame is stored only while it is null.
     */
    private volatile byte[] faceData = null;
    /**
     * Also serves as the lock guarding itself and faceData between the preview thread, ThreadFR
     * and setClockSuccess.
     */
    private List<FaceInfo> listFaceInfo;
    private ThreadFR threadFR = null;
    private FaceUtils faceUtils;//人脸处理工具
    /**
     * Target feature to match; ThreadFR does no comparison while it is null.
     */
    private volatile FaceFeature clockFaceFeature = null;
    /**
     * Once true, the preview callback stops queuing faces, so no further matches happen until
     * setClockSuccess(false).
     */
    private volatile boolean isClockSuccess = false;
    /**
     * Camera id given to Camera.open; 1 goes with the front feature string and 0 with the back
     * one, and it also picks the rotation direction of the reported bitmap.
     */
    private int cameraFacing = 1;
    private String cameraFeature = "android.hardware.camera.front";

    private Bitmap bitmapFace = null;
    /**
     * Rotated bitmap handed to onFRSucceeded; it is recycled at the next match, so a listener must
     * copy it if it keeps it longer.
     */
    private Bitmap bitmapFaceReset = null;
    /**
     * Reused list of rectangles for the overlay; it is cleared and refilled every frame, so
     * listeners see only the current frame.
     */
    private List<Rect> listFaceInfoDraw = new ArrayList<>();

    private final boolean isDoAlive = true;
    private FaceLineView faceLineView = null;

    /**
     * Passes the current facing right away so the overlay starts in step with the open camera.
     */
    public void setFaceLineView(FaceLineView faceLineView) {
        this.faceLineView = faceLineView;
        this.faceLineView.setCameraFacing(cameraFacing);
    }

    /**
     * Drops any queued frame under the lock so ThreadFR cannot compare a face taken before this
     * call; passing false resumes liveness checks for the next person.
     */
    public void setClockSuccess(boolean clockSuccess){
        this.isClockSuccess = clockSuccess;
        synchronized (listFaceInfo) {
            this.faceData = null;
            this.listFaceInfo.clear();
        }
    }

    /**
     * The camera is released before reopening because Camera.open fails while the device is still
     * held; facing toggles between 1 and 0. This path does not check hasSystemFeature.
     */
    public void switchCamera(){
        release();
        if(1 == cameraFacing){
            cameraFacing = 0;
            this.cameraFeature = "android.hardware.camera";
        }else{
            cameraFacing = 1;
            this.cameraFeature = "android.hardware.camera.front";
        }
        if(this.faceLineView != null)
            this.faceLineView.setCameraFacing(cameraFacing);
        initCamera(cameraFacing);
    }

    public void setClockUserFR(FaceFeature faceFeature){
        this.clockFaceFeature = faceFeature;
    }

    public void setOnDataListener(OnDataListener onDataListener){
        this.onDataListener = onDataListener;
    }

    public interface OnDataListener {
        void onFRSucceeded(float similar, Bitmap bitmap);

        void onFaceFT(List<Rect> listFaceRect);
    }

    /**
     * Both constructors start ThreadFR at once, so onDestroy must be called to stop it.
     */
    public PvwSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
        listener();
    }

    public PvwSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        listener();
    }

    private void init() {

        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.setKeepScreenOn(true);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.rect = new Rect();
        this.listFaceInfo = new ArrayList<>();

        faceUtils = FaceUtils.getInstance();
        //启动人脸识别线程
        threadFR = new ThreadFR();
        threadFR.start();
    }

    private void listener() {

        // Runs once per preview frame: detect faces, report their rectangles (also when none, so
        // the overlay clears), then queue at most one live face for recognition.
        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                //数据处理数据
                List<FaceInfo> listInfo = faceUtils.detectFaces(data, camera_width, camera_height);
                if(listFaceInfoDraw.size() > 0)
                    listFaceInfoDraw.clear();
                if(listInfo.size() > 0){
                    for(FaceInfo faceInfo:listInfo) {
                        listFaceInfoDraw.add(faceInfo.getRect());
                    }
                    // onDataListener is called without a null check, so it must be set before the
                    // preview starts.
                    onDataListener.onFaceFT(listFaceInfoDraw);
                    //暂无人脸数据，并且开启了活体检测功能
                    if(faceData == null && isDoAlive) {
                        if(!isClockSuccess){ //还有等待识别的人的时候，则进行活体检测
                            FaceInfo liveFace = faceUtils.getALiveFaceInfo(data, camera_width, camera_height, listInfo);
                            if(liveFace != null){
                                synchronized (listFaceInfo) {
                                    if (listFaceInfo.size()>0)
                                        listFaceInfo.clear();
                                    listFaceInfo.add(liveFace);
                                    // The clone gives ThreadFR its own copy, independent of the
                                    // array the camera passed in.
                                    faceData = data.clone();
                                }
                            }
                        }
                    }
                }else{
                    //人脸数据为0，也要通知画图
                    onDataListener.onFaceFT(listFaceInfoDraw);
                }
            }
        };



        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                 // If the device lacks the hardware for the current facing, only a log entry is
                 // written and no camera is opened.
                 if(getContext().getPackageManager().hasSystemFeature(cameraFeature)){
                    initCamera(cameraFacing);
                 }else{
                     Utils.logDebugError(getClass().getName(), "没有找到该相机硬件：" + cameraFeature);
                 }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Frees the camera when the surface goes away; the surface callback reopens it on
                // return.
                release();
            }
        });

    }

    /**
     * shutdown joins ThreadFR before the face engine is uninitialised, so no extraction runs
     * against a released engine.
     */
    public void onDestroy(){
        if(threadFR != null){
            threadFR.shutdown();
            threadFR.interrupt();
            threadFR = null;
        }
        faceUtils.unInitFace();
    }

    /**
     * Crops the face with 150 px of margin left and right and 60 px above and below, clamped to
     * the frame. Example in 1920x1080: face 100,40,400,380 gives crop 0,0,550,440. The crop is
     * JPEG-encoded at quality 60 and decoded, and the previous bitmapFace is recycled first.
     */
    private Bitmap getBitmapByImgByte(byte[] data, FaceInfo faceInfo) {
        YuvImage image = new YuvImage(data, ImageFormat.NV21, camera_width, camera_height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Rect faceRect = faceInfo.getRect();
        int l = faceRect.left - 150;
        int t = faceRect.top - 60;
        int r = faceRect.right + 150;
        int b = faceRect.bottom + 60;
        rect.left = l < 0 ? 0 : l;
        rect.top = t < 0 ? 0 : t;
        rect.right = camera_width >= r ? r : camera_width;
        rect.bottom = camera_height < b ? camera_height : b;
        image.compressToJpeg(rect, 60, stream);
        if (bitmapFace != null) {
            bitmapFace.recycle();
            bitmapFace = null;
        }
        data = stream.toByteArray();
        bitmapFace = BitmapFactory.decodeByteArray(data, 0, data.length);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapFace;
    }

    /**
     * Opens the camera, sets NV21, picks a preview size, resizes this view to the preview's aspect
     * and enables autofocus for camera 0. Any exception, such as a denied permission or a busy
     * camera, shows a dialog instead of propagating.
     */
    public void initCamera(int cameraID) {
        try {
            mCamera = Camera.open(cameraID);
            if (mCamera == null) {
                Toast.makeText(context, "无法连接到相机服务，请确认该权限是否打开！", Toast.LENGTH_LONG).show();
                return;
            }

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Utils.logDebug(getClass().getName(), "预览控件大小 width * height = " + this.getWidth() + "*" + this.getHeight());
            // These target values are the inputs to getOptimalSize and are overwritten with the
            // size actually chosen.
            camera_width = 1920;
            camera_height = 1080;
            Camera.Size size = getOptimalSize(parameters.getSupportedPreviewSizes(), camera_width, camera_height);
            if(size != null) {
                parameters.setPreviewSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "设置预览画面大小 width * height = " + size.width + "*" + size.height);
            }else{
                // Fallback when no supported size is close: keep the camera's current preview
                // size.
                size = parameters.getPreviewSize();
                parameters.setPreviewSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "使用默认预览画面大小 width * height = " + size.width + "*" + size.height);
            }
            camera_width = size.width;
            camera_height = size.height;
            //修改控件大小,未考虑垂直屏
            if(this.getWidth() != camera_height) {
                double ratio = (double) camera_width / camera_height;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                layoutParams.height = (int) (getWidth() * ratio);
                this.setLayoutParams(layoutParams);
                Utils.logDebug(getClass().getName(), "预览View修改后最终大小 width * height = " + this.getWidth() + "*" + this.getHeight());
            }

            if(faceLineView != null){
                faceLineView.setCameraWidthAndHeight(camera_width, camera_height);
            }

            //自动聚焦模式
            if (cameraID == 0) {
                List<String> modeLists = parameters.getSupportedFocusModes();
                if (modeLists != null && modeLists.size() > 0) {
                    if (modeLists.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (modeLists.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (modeLists.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
            }
            mCamera.setParameters(parameters);
            // Display orientation turns only the on-screen image, not the frame bytes, which is
            // why ThreadFR rotates the cropped bitmap itself.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();

        } catch (Exception e) {
            Dialog_Help dialog = new Dialog_Help(context, "无法连接到相机服务", "相机使用权限被禁止，请到权限设置中允许使用后再试！或其他应用正在使用相机服务，请关闭后再试！", null);
            dialog.show();
            dialog.setBtnType(false);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnlyButtonText("确定");
        }
    }

    private void release() {

        if (mCamera != null) {
            // The callback is removed before stopping so no frame reaches a released camera;
            // mCamera is nulled so a second call does nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }


    /**
     * Runs only while mBlinker refers to this thread; shutdown ends the loop by clearing it.
     */
    class ThreadFR extends Thread {
        volatile Thread mBlinker = this;

        /**
         * join waits for run to finish and is skipped when called from this same thread, which
         * would otherwise wait on itself; notifyAll wakes anything waiting on this thread object.
         */
        void shutdown() {
            mBlinker = null;
            try {
                if (this != Thread.currentThread()) {
                    synchronized (this) {
                        notifyAll();
                    }
                    join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while (mBlinker == Thread.currentThread()) {
                if (faceData != null && clockFaceFeature != null) {
                    // The preview thread and setClockSuccess change the list and faceData only under
                    // this lock, so no face is lost or changed while it is compared.
                    synchronized (listFaceInfo) {
                        // The callback keeps at most one face in the list, so this loop normally
                        // runs once.
                        for (FaceInfo faceInfo : listFaceInfo) {
                            FaceFeature faceFeature = faceUtils.extractFaceFeature(faceData, camera_width, camera_height, faceInfo);
                            if (faceFeature == null)
                                continue;
                            else {
                                float similar = faceUtils.compareFaceFeature(clockFaceFeature, faceFeature);
                                // A similarity of exactly 0 is treated as no match, and any other
                                // value is reported as a match.
                                if (0 == similar) {
                                    continue;
                                } else {
                                    //后置则顺时针旋转90度，前置则逆时针旋转90度
                                    isClockSuccess = true;  //识别到已知用户，则不需要进行下一步了
                                    if (bitmapFaceReset != null) {
                                        bitmapFaceReset.recycle();
                                        bitmapFaceReset = null;
                                    }
                                    // The back camera (0) is turned 90 degrees clockwise and the
                                    // front camera -90 degrees.
                                    bitmapFaceReset = rotateBitmap(getBitmapByImgByte(faceData, faceInfo), cameraFacing == 0 ? 90f : -90f);
                                    // The listener runs on this background thread while the lock
                                    // is held, so UI work must be posted to the main thread and
                                    // preview frames wait until it returns.
                                    onDataListener.onFRSucceeded(similar, bitmapFaceReset);
                                    break;
                                }
                            }
                        }
                        // Cleared whether or not a match was found, so the next live face can be
                        // queued.
                        faceData = null;
                        listFaceInfo.clear();
                    }
                }
            }
        }
    }


    /**
     * createBitmap can return the source itself when nothing changes, so origin is recycled only
     * when a new bitmap was made.
     */
    private Bitmap rotateBitmap(Bitmap origin, float degrees) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    /**
     * Tries three passes in order: an exact size match, then both sides within 60 px, then aspect
     * ratio. Example: for 1920x1080, a 1920x1088 entry wins in the second pass. The method returns
     * null for a null list or when no pass matches, and the caller then falls back.
     */
    public Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {

        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            if (width == size.width && height == size.height) {
                optimalSize = size;
                break;
            }
        }

        if(optimalSize == null) {
            final double SIZE_TOLERANCE = 60;
            final double MIN_RANGE = width - SIZE_TOLERANCE;
            final double MAX_RANGE = width + SIZE_TOLERANCE;
            final double MIN_RANGE_HEIGHT = height - SIZE_TOLERANCE;
            final double MAX_RANGE_HEIGHT = height + SIZE_TOLERANCE;

            for (Camera.Size size : sizes) {

                boolean isW = MIN_RANGE <= size.width && size.width <= MAX_RANGE;
                boolean isH = MIN_RANGE_HEIGHT <= size.height && size.height <= MAX_RANGE_HEIGHT;
                if (isW && isH) {
                    optimalSize = size;
                    break;
                }
            }
        }

        if(optimalSize == null) {
            final double ASPECT_TOLERANCE = 0.16;
            final double targetRatio = (double) width / height;
            List<Camera.Size> sizeList = new ArrayList<>();
            for (Camera.Size size : sizes) {
                // The exact ratio test compares doubles, yet 1280x720 still equals 1920/1080
                // because both divisions round the same value 16/9.
                if (targetRatio == (double) size.width / size.height) sizeList.add(size);
            }
            if (sizeList.size() == 0) {
                for (Camera.Size size : sizes) {
                    // Accepts ratios within 0.16 of the target: 800x480 (1.667, off by 0.111) is
                    // kept, while 1680x1050 (1.6, off by 0.178) is rejected.
                    if (Math.abs(targetRatio - (double) size.width / size.height) <= ASPECT_TOLERANCE) sizeList.add(size);
                }
            }
            //优先获取大图
            if(sizeList.size() > 0)
                optimalSize = sizeList.get(0).width <= sizeList.get(sizeList.size() - 1).width ? sizeList.get(sizeList.size() - 1) : sizeList.get(0);
        }

        return optimalSize;
    }
}
