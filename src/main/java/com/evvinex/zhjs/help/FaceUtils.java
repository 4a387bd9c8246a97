/*
 * Wraps one face engine behind a process-wide singleton and exposes detection, feature extraction,
 * similarity and liveness checks on bitmaps and NV21 frames. initFace must run first: it stores
 * the Activity used for toasts and initializes the engine, activating it with APP_ID and SDK_KEY
 * when the first init fails. Each operation returns null, 0 or an empty list while the engine
 * field is null, as after unInitFace or a failed second init. A typical frame path is detectFaces,
 * then getALiveFaceInfo on that list, extractFaceFeature on the face it returns, and
 * compareFaceFeature against a stored feature.
 */
package com.evvinex.zhjs.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.LivenessInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceUtils {
    /**
     * Engine shared by all calls; set to null by unInitFace or when init fails after activation,
     * and recreated lazily by initFace.
     */
    private FaceEngine faceEngine = null;
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SDK_KEY = "YOUR_SDK_KEY";
    // 匹配相似度
    private static final float FACE_SCORE = 0.80F;

    /**
     * Created on the first getInstance call and never replaced, so engine state carries over
     * between callers.
     */
    private static FaceUtils instance = null;
    // 人脸检测到的数据集合
    private List<FaceInfo> listFaceInfo;
    /**
     * Static so that the static faceCodeInfo can post toasts; every initFace call overwrites it
     * with the Activity passed in.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    /**
     * The engine object is only constructed here, not initialized; initFace must still be called
     * before any detection.
     */
    private FaceUtils(){
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static FaceUtils getInstance(){
        if (instance == null) {
            synchronized (FaceUtils.class){
                if (instance == null) {
                    instance = new FaceUtils();
                }
            }
        }
        return instance;
    }

    /*初始化相关人脸识别设置*/
    public void initFace(Activity activity){
        // Stored before any engine call because faceCodeInfo, used for logging below, shows toasts
        // through this Activity on unlisted codes.
        FaceUtils.activity = activity;
        // Recreates the engine after an earlier unInitFace, so init and uninit cycles can repeat.
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
        }
        // 图片模式, 方向优先级 5, 缩放比 12, 最多 2 张人脸, 检测 | 识别 | 活体
        final int errorCodeInit = faceEngine.init(activity,
                4294967295L,
                5,
                12,
                2,
                FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_LIVENESS);
        Utils.logDebug(FaceUtils.class.getSimpleName(), "初始化加载人脸引擎：" + faceCodeInfo(errorCodeInit));
        // A failed first init triggers one activation attempt, and init is repeated only if
        // activation returns MOK.
        if (errorCodeInit != ErrorInfo.MOK) {
            int activeKey = faceEngine.active(activity, APP_ID, SDK_KEY);
            Utils.logDebug(FaceUtils.class.getSimpleName(), "激活人脸引擎：" + faceCodeInfo(activeKey));
            if (activeKey == ErrorInfo.MOK) {
                final int errorCodeInit2 = faceEngine.init(activity,
                        4294967295L,
                        5,
                        12,
                        2,
                        FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_LIVENESS);
                Utils.logDebug(FaceUtils.class.getSimpleName(), "初始化加载人脸引擎：" + faceCodeInfo(errorCodeInit2));
                // Nulling the engine sends every later call down its null branch instead of using
                // an engine whose init failed.
                if (errorCodeInit2 != ErrorInfo.MOK) {
                    faceEngine = null;
                    // The toast is posted to the UI thread because initFace may run on a worker
                    // thread.
                    FaceUtils.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FaceUtils.activity, "人脸识别引擎加载失败，无法进行人脸识别操作,请清除此应用缓存后再试！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /*卸载人脸识别相关设置*/
    public void unInitFace(){
        if (faceEngine != null) {
            // The field is nulled even when unInit reports an error, so a later initFace always
            // starts from a new engine.
            int errorCodeUnInit = faceEngine.unInit();
            faceEngine = null;
            Utils.logDebug(FaceUtils.class.getSimpleName(), "销毁人脸引擎：" + faceCodeInfo(errorCodeUnInit));
        }
    }

    /*获取Bitmap中的人脸特征信息*/
    public FaceFeature getImgFaceFeature(Bitmap bitmap){
        if (bitmap != null && faceEngine != null) {
            // 对齐图片宽高
            bitmap = ImageUtil.alignBitmapForNv21(bitmap);
            // The aligned bitmap replaces the argument, so its width and height, not the
            // original's, go to the engine together with the BGR bytes built from it.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] bgr = ImageUtil.bitmapToBgr(bitmap);
            List<FaceInfo> faceInfoList = new ArrayList<>();
            // Detection and extraction use the same BGR24 buffer and dimensions, since the
            // FaceInfo rectangle refers to that exact image.
            int errorCode = faceEngine.detectFaces(bgr, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
            Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸检测：" + faceCodeInfo(errorCode));
            if (errorCode != ErrorInfo.MOK) {
                return null;
            }
            // Only the first detected face is used; no face, or a failed extraction, also returns
            // null, as the error paths do.
            if (faceInfoList.size() > 0) {
                FaceFeature faceFeature = new FaceFeature();
                errorCode = faceEngine.extractFaceFeature(bgr, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature);
                Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸特征提取：" + faceCodeInfo(errorCode));
                if (errorCode == ErrorInfo.MOK) {
                    return faceFeature;
                }
            }
            return null;
        } else {
            Utils.logDebugError(FaceUtils.class.getSimpleName(), "提取人脸特征 Bitmap is null");
            return null;
        }
    }

    /*从byte数组中获取人脸的特征数据，是信息的Info必须要通过detectFaces()方法拿到*/
    public FaceFeature extractFaceFeature(byte[] data, int width, int height, FaceInfo faceInfo){
        // Unlike getImgFaceFeature this takes raw NV21 bytes and does no alignment, so width and
        // height must match the frame the FaceInfo came from.
        if (faceEngine == null) return null;
        FaceFeature faceFeature = new FaceFeature();
        int errorCode = faceEngine.extractFaceFeature(data, width, height, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
        Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸特征提取：" + faceCodeInfo(errorCode));
        if (errorCode == ErrorInfo.MOK) {
            return faceFeature;
        }
        return null;
    }

    /*从byte数组中检测出人脸信息数据*/
    public List<FaceInfo> detectFaces(byte[] data, int width, int height){
        // One list is reused by every call and cleared first, so a list returned earlier is
        // emptied and refilled by the next call; callers keeping results across frames need their
        // own copy.
        if (listFaceInfo != null) {
            listFaceInfo.clear();
        }else{
            listFaceInfo = new ArrayList<>();
        }
        // With no engine the cleared, empty list is returned, which looks the same to callers as a
        // frame with no faces.
        if (faceEngine != null) {
            int errorCode = faceEngine.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, listFaceInfo);
            Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸检测：" + faceCodeInfo(errorCode) +" num = "+listFaceInfo.size());
        }
        return listFaceInfo;
    }

    /*比较两个人脸特征的相似度*/
    public float compareFaceFeature(FaceFeature people, FaceFeature card){
        // 0 stands for both failure and no match, so callers cannot tell an engine error from a
        // low score.
        if (faceEngine == null) return 0;
        FaceSimilar faceSimilar = new FaceSimilar();
        int errorCodeCompare = faceEngine.compareFaceFeature(people, card, faceSimilar);
        Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸特征对比：" + faceCodeInfo(errorCodeCompare) +" face score = "+faceSimilar.getScore());
        if (errorCodeCompare != ErrorInfo.MOK) {
            return 0;
        }
        // Scores below FACE_SCORE collapse to 0: a score of 0.85 is returned as 0.85, while 0.79
        // returns 0.
        if (FACE_SCORE <= faceSimilar.getScore()) {
            return faceSimilar.getScore();
        }
        return 0;
    }

    /*判断识别到的人像是否是活体*/
    public FaceInfo getALiveFaceInfo(byte[] data, int width, int height, List<FaceInfo> listFaceInfoTemp){
        if (faceEngine == null) return null;
        // process must run on this frame and face list before getLiveness, which reads the
        // liveness results of this process call.
        int faceProcessCode = faceEngine.process(data, width, height, FaceEngine.CP_PAF_NV21, listFaceInfoTemp, FaceEngine.ASF_LIVENESS);
        Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸活体特征检测：" + faceCodeInfo(faceProcessCode));
        if (faceProcessCode != ErrorInfo.MOK){
            return null;
        }
        // 活体检测获取结果
        List<LivenessInfo> livenessInfoList = new ArrayList<>();
        int livenessCode = faceEngine.getLiveness(livenessInfoList);
        Utils.logDebug(FaceUtils.class.getSimpleName(), "提取人脸活体检测：" + faceCodeInfo(livenessCode));
        if (livenessCode != ErrorInfo.MOK) {
            return null;
        }
        if (livenessInfoList.size() > 0) {
            // 循环判断是否有活体
            for (int i = 0; i < listFaceInfoTemp.size(); i++) {
                // Results are paired with faces by index: the i-th liveness entry is taken as the
                // verdict for the i-th face in listFaceInfoTemp, and the first face judged ALIVE
                // is returned.
                int livenessValue = livenessInfoList.get(i).getLiveness();
                Utils.logDebug(FaceUtils.class.getSimpleName(), "人脸活体检测结果：" + aliveResult(livenessValue));
                if (LivenessInfo.ALIVE == livenessValue) {
                    // 拿到有活体的人脸，退出循环
                    return listFaceInfoTemp.get(i);
                }
            }
        }
        // Null covers engine errors, an empty result list and faces all judged not alive or
        // unknown.
        return null;
    }

    /**
     * 根据具体错误编码显示错误信息
     * @param code 错误代码
     */
    static String faceCodeInfo(int code) {
        String codeInfo = "";
        // Every engine return code in this class passes through here for logging. Codes without a
        // case fall to the default branch, which also shows a toast through the static activity,
        // so initFace must have set it before such a code can occur.
        switch (code) {
            case 0:
                codeInfo = "成功";
                break;
            case 1:
                codeInfo = "错误原因不明";
                break;
            case 2:
                codeInfo = "无效的参数";
                break;
            case 3:
                codeInfo = "引擎不支持";
                break;
            case 4:
                codeInfo = "内存不足";
                break;
            case 5:
                codeInfo = "状态错误";
                break;
            case 6:
                codeInfo = "用户取消相关操作";
                break;
            case 7:
                codeInfo = "操作时间过期";
                break;
            case 8:
                codeInfo = "用户暂停操作";
                break;
            case 9:
                codeInfo = "缓冲上溢";
                break;
            case 10:
                codeInfo = "缓冲下溢";
                break;
            case 11:
                codeInfo = "存贮空间不足";
                break;
            case 12:
                codeInfo = "组件不存在";
                break;
            case 13:
                codeInfo = "全局数据不存在";
                break;
            case 90122:
                codeInfo = "版本不支持";
                break;
            case 90120:
                codeInfo = "参数为空";
                break;
            case 73733:
                codeInfo = "待比较的两个人脸特征的版本不一致";
                break;
            case 81921:
                codeInfo = "人脸特征检测错误未知";
                break;
            case 81922:
                codeInfo = "人脸特征检测内存错误";
                break;
            case 81923:
                codeInfo = "人脸特征检测格式错误";
                break;
            case 81924:
                codeInfo = "人脸特征检测参数错误";
                break;
            case 81925:
                codeInfo = "人脸特征检测结果置信度低";
                break;
            case 86017:
                codeInfo = "Engine 不支持的检测属性";
                break;
            case 86018:
                codeInfo = "需要检测是属性未初始化";
                break;
            case 86019:
                codeInfo = "待获取的属性未在 process 中处理过";
                break;
            case 86021:
                codeInfo = "无效的输入图像";
                break;
            case 86022:
                codeInfo = "无效的脸部信息";
                break;
            case 90113:
                codeInfo = "SDK 激活失败,请打开读写权限";
                break;
            case 90114:
                codeInfo = "SDK已激活";
                break;
            case 90115:
                codeInfo = "SDK未激活";
                break;
            case 28673:
                codeInfo = "无效的 App Id";
                break;
            case 28674:
                codeInfo = "无效的 SDK key";
                break;
            case 28675:
                codeInfo = "AppId 和 SDKKey 不匹配";
                break;
            case 28676:
                codeInfo = "SDKKey 和使用的 SDK 不匹配";
                break;
            case 28677:
                codeInfo = "系统版本不被当前 SDK 所支持";
                break;
            case 28678:
                codeInfo = "SDK 有效期过期，需要重新下载更新";
                break;
            default:
                // For code 99 the result is "人脸程序执行失败！Code = 99", and the toast shows the same
                // text after "Error：".
                codeInfo = "人脸程序执行失败！"+"Code = " + code;
                // A separate local is needed because the anonymous Runnable can only capture an
                // effectively final variable, and codeInfo is assigned in several branches.
                String errorInfo = codeInfo;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error：" + errorInfo, Toast.LENGTH_LONG).show();
                    }
                });
        }
        return codeInfo;
    }

    /**
     * 人脸活体检测结果
     * @param value 活体检测代码值
     */
    private String aliveResult(int value) {
        // A value matched by no case leaves result null, which the caller's string concatenation
        // logs as "null".
        String result = null;
        switch (value) {
            case LivenessInfo.FACE_NUM_MORE_THAN_ONE:
                result = "FACE_NUM_MORE_THAN_ONE";
                break;
            case LivenessInfo.UNKNOWN:
                result = "UNKNOWN";
                break;
            case LivenessInfo.NOT_ALIVE:
                result = "NOT_ALIVE";
                break;
            case LivenessInfo.ALIVE:
                result = "ALIVE";
                break;
            default:
                break;
        }
        return result;
    }
}
