/*
 * Runs a two-step image flow for an Activity. A picture is obtained from the gallery, the system
 * camera or CameraGetFaceActivity under request code 666, then sent to the system crop action
 * under request code 888, and the cropped JPEG is re-encoded until it is small enough. The
 * Activity must pass its onActivityResult calls to onActivityResultCompressImg, which handles both
 * codes in turn. The fields carry state between these calls: take_img_path holds the photo path,
 * clip_img_uri the crop output, and folderPath the directory from AppLication.savePath_imgFile.
 */
package com.evvinex.zhjs.activity.uploadidcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.activity.CameraGetFaceActivity;
import com.evvinex.zhjs.activity.uploadidcard.help.CompressHelper;
import com.evvinex.zhjs.help.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImgCompressUtils {

    /**
     * Host activity that launches every intent here; it is also the Context for content queries,
     * toasts and compression.
     */
    private Activity activity;
    private String take_img_path;
    private Uri clip_img_uri;
    private String folderPath;

    public ImgCompressUtils(Activity activity) {// 放宽StrictMode，允许向其他应用传递file://的Uri
        // The policy is built from a fresh builder, so it replaces any VM policy set earlier for
        // the whole process.
        if (24 <= Build.VERSION.SDK_INT) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        this.activity = activity;

        try {
            File file = new File(AppLication.savePath_imgFile);
            if (!file.exists()) {
                // mkdir creates only the last path segment, so a missing parent makes this fail
                // and only log; folderPath is still assigned below.
                if (!file.mkdir()) {
                    Utils.logDebugError(getClass(), "创建存储图片路径的文件夹失败！on：" + Utils.getLineNumber());
                }
            }
            folderPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectByPictures() {// 选择相册
        // Cleared so that a path left by an earlier camera call is not taken as the gallery
        // result.
        take_img_path = null;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 666);
    }

    @SuppressLint("SimpleDateFormat")
    public String selectByCamera() {// 调用照相机获取图片

        take_img_path = null;

        String camera_path_dir = folderPath + "/camera/";
        File camera_dir = new File(camera_path_dir);
        if (!camera_dir.exists()) {
            camera_dir.mkdirs();
        }
        // Names have one-second resolution (yyyyMMddHHmmss.jpg), so two captures within the same
        // second share one file name.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = timeStampFormat.format(new Date()) + ".jpg";
        Uri imgUri = Uri.fromFile(new File(camera_path_dir, filename));
        // Kept because the camera writes to EXTRA_OUTPUT and may return no data; the result
        // handler falls back to this path.
        take_img_path = camera_path_dir + filename;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri); // 指定调用相机拍照后照片的储存路径
        activity.startActivityForResult(intent, 666);
        return take_img_path;
    }

    public void selectByMyCamera() {// 调用自定义照相机获取图片

        // The result handler reads a "filePath" extra, and that extra is how a path from this
        // activity is taken.
        Intent intent = new Intent(activity, CameraGetFaceActivity.class);
        activity.startActivityForResult(intent, 666);
    }

    /**
     * Returns null for a 666 result, because it only starts the crop; a File comes back only for
     * an 888 result after compression, or null if that step throws.
     */
    public File onActivityResultCompressImg(int requestCode, int resultCode, Intent data) {
        File file = null;
        if (666 == requestCode && Activity.RESULT_OK == resultCode) {//回调
            Uri select_img_uri = null;
            if (null != data) {
                select_img_uri = data.getData();// 解析图片Uri地址1
                if (null != select_img_uri) {
                    take_img_path = getPath(activity, select_img_uri);
                }

                // Checked after getData so that the extra's path wins when both are present.
                if (data.hasExtra("filePath")) {// 解析图片Uri地址2
                    take_img_path = data.getStringExtra("filePath");// 调用自定义相机
                    select_img_uri = Uri.fromFile(new File(take_img_path));
                }
            }
            // The camera may return an Intent with neither a Uri nor a path; the saved path is then used.
            if (null == select_img_uri && null != take_img_path) {// 解析图片Uri地址3
                select_img_uri = Uri.fromFile(new File(take_img_path));
            }
            if (null == select_img_uri) {
                Toast.makeText(activity, "选择图片地址Uri为空！", Toast.LENGTH_SHORT).show();
                return null;
            }
            if (null == take_img_path) {
                take_img_path = "";
            }
            // The crop result comes back under 888 and is handled by the second branch.
            doImgClip(activity, select_img_uri);
        } else if (requestCode == 888 && resultCode == Activity.RESULT_OK) {//回调
            if (null != clip_img_uri) {
                try {
                    // clip_img_uri is a file Uri, so getPath returns its path directly; the
                    // compression runs on the calling thread.
                    file = doPictureCompress(getPath(activity, clip_img_uri));// 耗时操作
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 根据Uri获取文件路径，android4.4及以上兼容文档类型的Uri
     */
    public static String getPath(Context context, Uri uri) {
        String filePath = null;
        // From API 19, document Uris are resolved by their provider authority; other Uris are
        // handled by scheme.
        if (Build.VERSION.SDK_INT >= 19) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // A media document id has the form "image:42", so the part after the colon
                    // gives the selection "_id=42".
                    String selection = MediaStore.Images.Media._ID + "=" + docId.split(":")[1];
                    filePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The download document id must be numeric, or Long.valueOf throws
                    // NumberFormatException.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = getImagePath(context, contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                filePath = getImagePath(context, uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
        } else {
            // Before API 19 every Uri is queried directly through the resolver.
            filePath = getImagePath(context, uri, null);
        }
        return filePath;
    }

    /**
     * 根据uri和查询条件获取图片路径
     */
    private static String getImagePath(Context context, Uri uri, String selection) {
        String path = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, selection, null, null);// 根据uri和条件查询图片
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Reads the DATA column of the first row only; path stays null when the cursor is
                // null or empty.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private void doImgClip(Activity activity, Uri select_img_uri) {// 调用系统裁剪图片

        try {
            Intent photo_intent = new Intent();
            photo_intent.setAction("com.android.camera.action.CROP");// 裁剪动作
            photo_intent.setDataAndType(select_img_uri, "image/*");
            photo_intent.putExtra("crop", "true");
            photo_intent.putExtra("aspectX", 400);//规定了宽高比，注意跟真实出来的剪裁后的图片大小没关系，真实出来的剪裁后的图片大小要通过outputX，outputY来决定
            photo_intent.putExtra("aspectY", 560);
            photo_intent.putExtra("outputX", 400);//剪裁后的图片的大小
            photo_intent.putExtra("outputY", 560);

            if(Build.VERSION.SDK_INT >= 24) {
                photo_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photo_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Every crop writes to the same clip_face.jpg in folderPath, replacing the previous
            // one.
            clip_img_uri = Uri.parse("file:///" + folderPath + "/clip_face" + ".jpg");
            photo_intent.putExtra(MediaStore.EXTRA_OUTPUT, clip_img_uri);

            photo_intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            photo_intent.putExtra("return-data", false);//不返回图片数据，结果写入输出路径
            photo_intent.putExtra("noFaceDetection", false);//为true时取消人脸识别功能
            // Result arrives under 888, where clip_img_uri is read back.
            activity.startActivityForResult(photo_intent, 888);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按图片大小压缩图片
     * 图片大小达到30时，从原图逐步降低质量压缩，直到小于30或质量降到50
     */
    private File doPictureCompress(@NonNull String fromPath) {
        File file = null;

        // 当图片大小达到30时进行压缩
        double origSize = FileSizeUtils.getFileOrFilesSize(fromPath, 2);
        // Size comes from FileSizeUtils with unit type 2; files below 30 in that unit are not
        // re-encoded.
        if (30 <= origSize) {

            int quality_start = 80;
            String compressPath;
            do {
                // Each pass re-encodes the original crop, not the previous output, and writes it
                // to the same clip_face_compress file in folderPath.
                file = new CompressHelper.Builder(activity)
                        .setQuality(quality_start)
                        .setFileName("clip_face_compress")
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(folderPath)
                        .build()
                        .compressToFile(new File(fromPath));// 耗时操作

                quality_start -= 2;
                compressPath = file.getPath();
            } while (30 < FileSizeUtils.getFileOrFilesSize(compressPath, 2) && 50 < quality_start + 2);//极端状况设置到50
        } else {
            // Small enough already, so the cropped file itself is returned.
            file = new File(fromPath);
        }
        return file;
    }

}
