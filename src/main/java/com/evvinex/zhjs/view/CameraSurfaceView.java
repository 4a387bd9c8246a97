/*
 * A SurfaceView that opens an android.hardware.Camera preview, runs FaceEngine detection on every
 * NV21 preview frame and hands the found face rectangles to an OnDataListener; still pictures are
 * decoded, rotated (and mirrored for the front camera) and passed to the same listener. Surface
 * creation opens the face engine and the camera, and surface destruction releases both. The public
 * stop, restart and switch methods all go through release() and initCamera(), which share mCamera,
 * cameraFacing and the preview size in camera_width/camera_height. initCamera also resizes this
 * view and pushes the preview size to an attached FaceLineView so its boxes use the same
 * coordinates. setOnDataListener must be called before preview starts, since both camera callbacks
 * call the listener directly.
 */
package com.evvinex.zhjs.view;

import android.app.Activity;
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
import com.evvinex.zhjs.help.Utils;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 自定义相机实现类
 * 需要使用setOnDataListener接口设置数据接收监听
 *      通过该接口可以实现更好的功能
 *      例如：捕捉到人脸后临时暂停预览，显示人的特征情况，再重启预览！
 *
 * 可通过 setFaceLineView 接口设置人脸框或人脸其他框数据
 *      例如：设置一个View的数据，在该数据的某位置绘制一个人脸识别框
 *           将框上某像素点位置与整张图片的人脸的某像素点位置适应后、则能绘制出来人脸的其他特征部分
 *           例如眼睛口腔等。这个就发挥想象了
 * 可通过 switchCamera 接口设置前置、后置摄像头
 * 可通过 takeInThePicture 接口设置拍照，执行后当前的一帧画面拍摄完毕！
 * 可通过 doStopPreview 接口设置停止预览！
 * 可通过 doStartPreview 接口设置开始预览（前）需要先设置doStopPreview接口
 * 可通过 doKeepPreview  接口设置继续预览（通常在拍摄完后使用）
 *
 * 需要做好屏幕适配忠告
 * 在xml设置View的大小时、建议使用dp
 * xml文件可以设置高度和宽度自适应，但是此View进行初始化后会再次修改其高度保证原始的比例（如3:4或9:16）
 */
public class CameraSurfaceView extends SurfaceView {

    /**
     * Holder of this view; its callback opens and closes the camera, and initCamera passes it to
     * setPreviewDisplay.
     */
    private SurfaceHolder surfaceHolder;
    private OnDataListener onDataListener;
    private Context context;
    /**
     * Crop rectangle reused by getBitmapByImgByte, refilled on every call instead of being
     * allocated per frame.
     */
    private Rect rect = null;

    //相机预览的宽
    private int camera_width = 0;
    //相机预览的高
    private int camera_height = 0;
    //前置还是后置摄像头    0后置，1前置
    private int cameraFacing = 0;
    /**
     * Feature name checked with hasSystemFeature before the camera is opened in surfaceCreated.
     */
    private String cameraFeature = "android.hardware.camera";

    //摄像头对象
    private Camera mCamera;
    //人脸小图bitmap
    private Bitmap bitmapFace = null;
    /**
     * Built in listener(), registered in initCamera and unregistered in release().
     */
    private Camera.PreviewCallback previewCallback;
    /**
     * Built in init() and passed to takePicture; it receives the JPEG bytes.
     */
    private Camera.PictureCallback pictureCallback;

    //绘制人脸框数据
    private List<Rect> listFaceInfoDraw = new ArrayList<>();
    //人脸识别的对象
    private FaceEngine faceEngine = null;
    //当前帧的人脸集合
    private List<FaceInfo> listFaceInfo = new ArrayList<>();

    /**
     * Optional overlay; it receives the facing here and the preview size in initCamera, which it
     * needs to map rectangles.
     */
    private FaceLineView faceLineView = null;

    /**
     * init() must run before listener(), because listener() adds a callback to surfaceHolder,
     * which init() assigns.
     */
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        listener();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
        listener();
    }

    /**
     * Only the facing is pushed immediately; the overlay gets the preview size at the next
     * initCamera.
     */
    public void setFaceLineView (FaceLineView faceLineView) {
        this.faceLineView = faceLineView;
        this.faceLineView.setCameraFacing(cameraFacing);
    }

    //暂停预览
    public void doStopPreview(){
        // Releases only the camera; the face engine stays initialized.
        release();
    }
    //开始预览
    public void doStartPreview(Activity activity){
        // initFaceEngine returns at once if an engine exists, so this only builds one after
        // unInitFace or a failed init.
        initFaceEngine(activity);
        initCamera(cameraFacing);
    }
    //切换摄像头
    public void switchCamera () {
        // The open camera is released before the other id is opened; the facing then flips, e.g. 0
        // (back) becomes 1 with the front feature name, and the overlay learns it before the new
        // preview runs.
        release();
        if (1 == cameraFacing) {
            cameraFacing = 0;
            cameraFeature = "android.hardware.camera";
        } else {
            cameraFacing = 1;
            cameraFeature = "android.hardware.camera.front";
        }
        if (faceLineView != null) {
            faceLineView.setCameraFacing(cameraFacing);
        }
        initCamera(cameraFacing);
    }
    //重新开始预览
    public void doKeepPreview(){
        // Reopens the same camera, which also reruns size selection and view resizing.
        release();
        initCamera(cameraFacing);
    }

    //注册接收数据的接口
    public void setOnDataListener (OnDataListener onDataListener) {
        this.onDataListener = onDataListener;
    }

    /**
     * 视图初始化
     */
    private void init (Context context) {
        surfaceHolder = getHolder();
        //设置屏幕常亮
        surfaceHolder.setKeepScreenOn(true);
        //设置Surface类型
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rect = new Rect();
        // Built here already; the later call in surfaceCreated returns early while this engine
        // exists.
        initFaceEngine(context);
        //初始化拍照回调接口
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                //获取拍照后的bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0, bytes.length);
                // Preview is restarted first because the Camera API stops preview after
                // takePicture. Back pictures turn 90 degrees, front ones -90 and are mirrored in
                // rotateBitmap; on a decode failure the listener gets null and the camera is fully
                // reopened.
                if(bitmap != null){
                    if (mCamera != null) {
                        mCamera.startPreview();
                    }
                    //旋转此bitmap
                    bitmap = rotateBitmap(bitmap, (cameraFacing == 0) ? 90 : -90);
                    //将bitmap返回
                    onDataListener.onTakePicture(null, bitmap);
                }else {
                    //图片失败
                    onDataListener.onTakePicture(null, null);
                    //重启预览
                    doKeepPreview();
                }
            }
        };
    }

    /**
     * 初始化人脸识别数据
     */
    private void initFaceEngine(Context context) {
        if (faceEngine != null) {
            return;
        }
        //初始化人脸识别引擎
        faceEngine = new FaceEngine();
        // Returns a result code; 0 means success, and the code is logged in readable form through
        // Utils.faceCodeInfo.
        int code = faceEngine.init(context,
                4294967295L,
                5,
                3,
                1,
                5
        );

        Utils.logDebug(getClass(), "初始化加载人脸引擎：" + Utils.faceCodeInfo(code));

        // A null engine makes preview frames skip detection, so the listener keeps getting empty
        // lists, and the next initFaceEngine call tries again.
        if (code != 0) {
            Toast.makeText(context, "人脸识别引擎初始化失败，请关闭后再试", Toast.LENGTH_SHORT).show();
            faceEngine = null;
        }
    }

    /**
     * 事件数据监听初始化
     */
    private void listener() {
        //实时视频 回调
        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                //当前帧的人脸
                listFaceInfo.clear();

                if (faceEngine != null) {
                    //开启人脸检测方法，传入bytes、Camera返回的size宽高、图像格式以及face的集合list
                    faceEngine.detectFaces(bytes,camera_width, camera_height,
                            FaceEngine.CP_PAF_NV21, listFaceInfo);
                }

                //清空之前得到的人脸区域、重新调用下面设置此区域，进行新的绘画
                listFaceInfoDraw.clear();

                // Both branches send the same reused list, so with no faces the listener gets an
                // empty list and can erase old boxes; a listener that keeps the list sees it
                // change on the next frame.
                if (listFaceInfo.size() > 0) {
                    //取出所有人脸Rect
                    for (FaceInfo info : listFaceInfo) {
                        // Rectangles are in the unrotated preview frame's pixel coordinates;
                        // FaceLineView maps them to the display.
                        listFaceInfoDraw.add(info.getRect());
                    }
                    onDataListener.onFaceRect(listFaceInfoDraw);
                } else {
                    onDataListener.onFaceRect(listFaceInfoDraw);
                }
            }
        };

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            //当SurfaceView创建的时候 调用
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // cameraFeature is switched together with cameraFacing, so the feature check always
                // matches the camera index that is about to be opened. The engine released in
                // surfaceDestroyed is set up again with the camera.
                if (getContext().getPackageManager().hasSystemFeature(cameraFeature) ) {
                    initFaceEngine(context);
                    initCamera(cameraFacing);
                } else {
                    //该手机没有相机
                    Utils.logDebugError(getClass().getName(), "没有找到该相机硬件：" + cameraFeature);
                }
            }

            //当SurfaceView视图的布局发生改变的时候 调用
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            //当SurfaceView销毁时 调用
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera goes first so that its preview callback is removed before the engine
                // it calls is uninitialized.
                release();
                unInitFace();
            }
        });
    }

    /**
     * 销毁人脸识别内存
     */
    public void unInitFace() {
        // The field is set to null afterwards so a later initFaceEngine builds a fresh engine.
        if (faceEngine != null) {
            int code = faceEngine.unInit();
            faceEngine = null;
            Utils.logDebug(getClass(), "销毁人脸引擎：" + Utils.faceCodeInfo(code));
        }
    }

    /**
     * 实时返回人脸bitmap
     * @param data NV21格式的帧数据
     * @param faceInfo 人脸信息
     * @return 截取的人脸区域bitmap
     */
    private Bitmap getBitmapByImgByte(byte[] data, FaceInfo faceInfo) {

        // Wraps the raw NV21 frame with the current preview size and default row strides (null).
        YuvImage yuv_image = new YuvImage(data,
                ImageFormat.NV21,
                camera_width,
                camera_height,
                null
        );
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        Rect rect = faceInfo.getRect();

        //扩大范围
        int fLeft = rect.left - 150;
        int fTop = rect.top - 60;
        int fRight = rect.right + 150;
        int fBottom = rect.bottom + 60;

        fLeft = fLeft < 0 ? 0 : fLeft;
        fTop = fTop < 0 ? 0 : fTop;
        //限制区域不超出画面
        fRight = camera_width < fRight ? camera_width : fRight;
        fBottom = camera_height < fBottom ? camera_height: fBottom;
        this.rect.left = fLeft;
        this.rect.top = fTop;
        this.rect.right = fRight;
        this.rect.bottom = fBottom;

        // Only the cropped region is encoded, at JPEG quality 60.
        yuv_image.compressToJpeg(this.rect, 60, byteArrayOutputStream);

        // The previous result is recycled here, so a bitmap returned by an earlier call becomes
        // unusable once the next call runs.
        if (bitmapFace != null) {
            bitmapFace.recycle();
            bitmapFace = null;
        }

        byte[] jpegBytes = byteArrayOutputStream.toByteArray();
        bitmapFace = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmapFace;
    }

    /**
     * 打开相机、设置参数并开始预览
     */
    public void initCamera (int cameraId) {
        try {
            // Camera.open throws a RuntimeException on failure, which the catch below turns into a
            // dialog; the null check covers a null return.
            mCamera = Camera.open(cameraId);//打开ID为cameraId类型的相机
            if (mCamera == null) {
                Toast.makeText(context, "打开相机设备失败，请确认该权限是否打开！",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);

            //获取预览的宽和高
            Utils.logDebug(getClass().getName(), "预览控件大小 width * height = " + getWidth() + "*" + getHeight());

            //固定按1920*1080获取预览分辨率
            camera_width = 1920;
            // 1920x1080 is only the target; the fields are overwritten with the size actually
            // chosen.
            camera_height = 1080;
            Camera.Size size = getOptimalSize(parameters.getSupportedPreviewSizes(),
                    camera_width, camera_height);
            // getOptimalSize returns null when no size qualifies; the camera's current preview
            // size is then kept.
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "设置预览画面大小 width * height = " + size.width + "*" + size.height);
            } else {
                //获取默认的
                size = parameters.getPreviewSize();
                parameters.setPreviewSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "使用默认预览画面大小 width * height = " + size.width + "*" + size.height);
            }
            //把获取到的实际宽高
            camera_width = size.width;
            camera_height = size.height;

            // The picture size is matched to the chosen preview size, so photos share the
            // preview's aspect ratio.
            size = getOptimalSize(parameters.getSupportedPictureSizes(),
                    camera_width, camera_height);
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "设置拍照图片大小 width * height = " + size.width + "*" + size.height);
            } else {
                //获取默认的
                size = parameters.getPictureSize();
                parameters.setPictureSize(size.width, size.height);
                Utils.logDebug(getClass().getName(), "使用默认拍照图片大小 width * height = " + size.width + "*" + size.height);
            }
            //把设置完的宽高设置到预览控件，这里是设置高，修改当前View的高度
            if (getWidth() != camera_height) {
                double ratio  = ((double)camera_width / (double)camera_height);
                //修改View大小
                RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                layout_params.height = (int)(getWidth() * ratio);
                this.setLayoutParams(layout_params);
                Utils.logDebug(getClass().getName(), "预览View修改后最终大小 width * height = " + getWidth() + "*" + getHeight());
            }
            // The overlay gets the same size so its mapping and its own resizing match the
            // preview.
            if (faceLineView != null) {
                faceLineView.setCameraWidthAndHeight(camera_width, camera_height);
            }

            // Focus is set only for the back camera, preferring continuous picture, then
            // continuous video, then auto; otherwise the camera default stays.
            if (Camera.CameraInfo.CAMERA_FACING_BACK == cameraId) {
                //设置自动对焦
                List<String> focusModes = parameters.getSupportedFocusModes();
                //如果是有焦点的话
                if (focusModes != null && focusModes.size() > 0) {
                    //判断是否支持自动对焦的
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        //聚焦自动
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
            }
            //设置参数生效
            mCamera.setParameters(parameters);

            //设置经过90度角的旋转
            mCamera.setDisplayOrientation(90);
            // The frame callback is registered before startPreview so detection sees the first
            // frames.
            mCamera.setPreviewCallback(previewCallback);
            //设置我们的SurfaceView用于显示来自Camera的预览图像
            mCamera.setPreviewDisplay(surfaceHolder);
            //开始预览
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            //无法连接到相机服务
            Dialog_Help dialogHelp = new Dialog_Help(context,
                    "无法连接到相机服务",
                    "相机使用权限被禁止，请到权限设置中允许使用后再试！或其他应用正在使用相机服务，请关闭后再试",
                    null);
            dialogHelp.show();
            dialogHelp.setBtnType(false);
            dialogHelp.setCanceledOnTouchOutside(true);
            dialogHelp.setOnlyButtonText("确定");
        }
    }

    /**
     * 释放相机
     */
    private void release() {
        // The callback is cleared before stopping so no frame reaches it during teardown; nulling
        // mCamera lets later calls see that no camera is open.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    //Bitmap的旋转及前置摄像头的左右翻转处理
    private Bitmap rotateBitmap (Bitmap origin, float degrees) {
        if (origin == null) {
            return null;
        }

        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Rotation is applied first, then the front camera's picture is mirrored horizontally on
        // the rotated image.
        matrix.postRotate(degrees);

        if (1 == cameraFacing) {
            //左右翻转
            matrix.postScale(-1,1);
        }
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap can hand back the source itself when nothing changes it; then it must not
        // be recycled.
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    /**
     * 拍照
     * @param activity 传Activity出来，为了当没有相机、无法获取到的时候回调到Activity进行处理
     */
    public void takeInThePicture(final Activity activity) {
        // Only the JPEG callback is given; its result arrives in pictureCallback.
        if (mCamera != null) {
            //拍照回调
            mCamera.takePicture(null,
                    null,
                    pictureCallback
            );
        } else {
            if (activity != null) {
                // The toast is posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "操作失败，请关闭后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    //获取宽高比与目标接近且高度差最小的预览尺寸
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // The first pass keeps the size whose ratio is within 0.1 of w/h and whose height is
        // nearest h; strict < keeps the earlier of equals. E.g. for 1920x1080, 1920x1088 (ratio
        // 1.765, height off 8) beats 1280x720 (off 360). If none fits the ratio, the second pass
        // ignores it.
        final double ASPECT_TOLERANCE = 0.1D;
        double targetRatio = (double) w / (double) h;
        if (sizes == null) {
            return null;
        } else {
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            double minHeightDiff = Double.MAX_VALUE;
            Iterator<Camera.Size> iterator = sizes.iterator();

            while(iterator.hasNext()) {
                Camera.Size size = iterator.next();
                double ratio = (double) size.width / (double) size.height;
                if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }

            if (optimalSize == null) {
                iterator = sizes.iterator();

                while(iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    if (Math.abs(size.height - h) < minHeightDiff) {
                        optimalSize = size;
                        minHeightDiff = Math.abs(size.height - h);
                    }
                }
            }

            return optimalSize;
        }
    }

    /**
     * 获取设备分辨率
     * @param sizes 系统支持的尺寸列表
     * @param w 宽
     * @param h 高
     * @return 选中的尺寸，找不到时返回null
     */
    public Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
        // Three stages: an exact match, then the first size within 60 px in both width and height
        // (e.g. 1920x1088 for 1920x1080), then aspect ratio. Returns null when the list is null or
        // nothing fits.
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        //先查找是否有符合要求的尺寸
        for (Camera.Size size : sizes) {
            if ((w == size.width) && (h == size.height)) {
                optimalSize = size;
                break;
            }
        }

        //如果没有找到，则查找宽和高差值都在60以内的尺寸
        if (optimalSize == null) {
            int wMin = w - 60;
            int wMax = w + 60;
            int hMin = h - 60;
            int hMax = h + 60;

            for (Camera.Size size : sizes) {
                boolean widthFits = wMin <= size.width && size.width <= wMax;
                boolean heightFits = hMin <= size.height && size.height <= hMax;
                if (widthFits && heightFits) {
                    optimalSize = size;
                    break;
                }
            }
        }

        //如果没有找到，则查找最接近宽高比的尺寸
        if (optimalSize == null) {
            // Exact double equality works when the ratio reduces to the same fraction, e.g.
            // 1280/720 and 1920/1080 are both 16/9.
            double targetRatio = (double) w / h;
            List<Camera.Size> matchingSizes = new ArrayList<>();
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (targetRatio == ratio) { // find size in Supported Sizes to get more clear
                    matchingSizes.add(size);
                }
            }
            // With no exact ratio match, ratios within 0.16 of the target are accepted.
            if (matchingSizes.size() == 0) {
                for (Camera.Size size : sizes) {
                    double ratio = (double) size.width / size.height;
                    if (Math.abs(targetRatio - ratio) <= 0.16) {
                        matchingSizes.add(size);
                    }
                }
            }

            if (matchingSizes.size() > 0) {
                //取首尾中宽度较大的
                if (matchingSizes.get(0).width <= matchingSizes.get(matchingSizes.size()-1).width) {
                    optimalSize = matchingSizes.get(matchingSizes.size()-1);
                } else {
                    optimalSize = matchingSizes.get(0);
                }
            }
        }

        return optimalSize;
    }

    /**
     * onFaceRect runs for every preview frame, often with an empty list; this class always passes
     * null as path, and bitmap is null when decoding failed.
     */
    public interface OnDataListener {
        //实时人脸数据
        void onFaceRect(List<Rect> listFaceRect);
        //拍照返回
        void onTakePicture(String path, Bitmap bitmap);
    }
}
