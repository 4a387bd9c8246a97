/*
 * Robolectric tests for the face upload screen. The "from" extra selects the upload path: 1 is a
 * contract worker, 2 is a subcontract worker, and 3 is the worker's own face keyed by the login
 * cookie. The picture is either set straight into picBase64 or produced by the camera, crop and
 * compression steps. The tests check result codes, result data, toasts, stored preferences, and
 * the files written under AppLication.savePath_imgFile. After each test the seed's users are
 * written back, because uploads change face_file.
 */
package com.evvinex.zhjs.activity.uploadidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.CameraGetFaceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadIdCardActivityTest
{
    /** The uploads change the workers' face_file: put back the seed's users. */
    @After
    public void restoreUsers() throws Exception
    {
        // Reads the seed file from the working directory, which holds the backend stubs.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed/people.json")), StandardCharsets.UTF_8));
        TestSupport.setStore(new JSONObject().put("users", seed.get("users")).toString());
    }

    /**
     * The "data" extra is added only when given; the worker path (from 3) opens without it.
     */
    private static UploadIdCardActivity open(int from, String data)
    {
        Intent intent = new Intent().putExtra("from", from);
        if (data != null)
            intent.putExtra("data", data);
        ActivityController<UploadIdCardActivity> controller = Robolectric.buildActivity(UploadIdCardActivity.class, intent).setup();
        return controller.get();
    }

    /** A picture with colour noise: over 30 KB as a JPEG at quality 80, under it further down. */
    private static Bitmap picture()
    {
        // The fixed seed 7 gives the same noise on every run, so the JPEG sizes stay the same.
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 560; y++)
            for (int x = 0; x < 400; x++)
            {
                // The gradient adds two parts, each from 0 to 127, plus noise from -48 to 47,
                // clamped to 0–255. At x = 399, y = 559 the base is 127 + 127 = 254.
                int v = Math.min(255, Math.max(0, x * 255 / 800 + y * 255 / 1120 + random.nextInt(96) - 48));
                // Opaque pixel: red v, green 255 − v, blue 128.
                bitmap.setPixel(x, y, 0xff000000 | v << 16 | (255 - v) << 8 | 128);
            }
        return bitmap;
    }

    private static String jpegBase64()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 50 keeps the upload small. This is the only picture the upload tests set
        // directly.
        picture().compress(Bitmap.CompressFormat.JPEG, 50, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A contract worker's face from the main page's link, begun behind the face gate: the accepted picture is uploaded, 352 carries its name, the image host serves it. */
    @Test
    public void contractUploadReturns352AndTheImageHostServesTheFace() throws Exception
    {
        UploadIdCardActivity activity = open(1, TestSupport.pageLink("uploadidcard://").substring("uploadidcard://".length()));
        assertEquals("张三", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        // Setting picBase64 skips the camera, crop and face gate; the upload sends this string.
        activity.picBase64 = jpegBase64();
        activity.findViewById(R.id.btn_upload1).performClick();
        TestSupport.waitFor(activity::isFinishing);

        // A finished contract upload returns result code 352, and the server's JSON is in the
        // "data" extra.
        assertEquals(352, shadowOf(activity).getResultCode());
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals("1", result.getString("result"));
        assertEquals("2001", result.getJSONObject("data").getString("user_id"));
        String faceFile = result.getJSONObject("data").getString("face_file");
        try (InputStream in = new URL("http://img.worksite.example/" + faceFile).openStream())
        {
            // The image host must return exactly the bytes that were uploaded.
            assertArrayEquals(Base64.decode(activity.picBase64, Base64.NO_WRAP), in.readAllBytes());
        }
    }

    /** The worker's own face, keyed by the login cookie; 666666 and the change time kept. */
    @Test
    public void workerUploadReturns666666AndKeepsTheChangeTime()
    {
        // The worker path reads its key from the login cookie for the service address.
        CookieManager.getInstance().setCookie(AppLication.service_IP, "key=wk-key-001");
        UploadIdCardActivity activity = open(3, null);
        activity.picBase64 = jpegBase64();
        activity.findViewById(R.id.btn_upload1).performClick();
        TestSupport.waitFor(activity::isFinishing);

        assertEquals(666666, shadowOf(activity).getResultCode());
        long changed = activity.getSharedPreferences("face_change_time", Context.MODE_PRIVATE).getLong("face_last_change_time", 0);
        // The stored change time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - changed < 60000);
    }

    /** No picture yet: nothing is sent. A refused subcontract upload (with a contract key) shows the server's message; close leaves with no result. */
    @Test
    public void uploadNeedsAPictureAndShowsARefusal()
    {
        UploadIdCardActivity activity = open(2, "{\"user_id\":\"2001\",\"key\":\"con-key-001\",\"user_name\":\"x\"}");
        // With picBase64 still empty, the tap only shows a toast and nothing is sent.
        activity.findViewById(R.id.btn_upload1).performClick();
        assertEquals("请先选择或拍摄照片", ShadowToast.getTextOfLatestToast());

        activity.picBase64 = jpegBase64();
        activity.findViewById(R.id.btn_upload1).performClick();
        TestSupport.waitFor(() -> "上传人脸失败:登录已失效".equals(ShadowToast.getTextOfLatestToast()));
        // A refused upload keeps the screen open, so the user can try again.
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.close_this_page).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The app's camera hands its file to the crop; the crop is compressed to 30 KB and stopped at the face gate. */
    @Test
    public void cameraPictureIsCroppedCompressedAndStoppedAtTheFaceGate() throws Exception
    {
        UploadIdCardActivity activity = open(1, "{\"user_id\":\"2001\",\"key\":\"con-key-001\",\"user_name\":\"x\"}");
        activity.findViewById(R.id.btn_upload).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraGetFaceActivity.class.getName(), camera.getComponent().getClassName());

        File shot = new File(AppLication.savePath_imgFile, "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot))
        {
            // Written at quality 100, the noise picture is well over 30 KB, so the compression
            // step has work to do.
            picture().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The app's camera reports its file in the "filePath" extra; the screen then starts the
        // system crop on that file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", shot.getPath()));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(shot), crop.getData());

        File clip = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The crop does not run under Robolectric, so the test writes the crop's output itself,
        // using the full-size shot.
        Files.copy(shot.toPath(), clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(clip.length() > 30 * 1024);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);

        File compressed = new File(AppLication.savePath_imgFile, "clip_face_compress.jpg");
        // The compressed copy must be at most 30 KB.
        assertTrue(compressed.exists() && compressed.length() <= 30 * 1024);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals("人脸提示", content.getText().toString());
        // The face gate shows a 人脸提示 dialog and keeps picBase64 empty, so the picture cannot be
        // uploaded.
        assertEquals("", activity.picBase64);
    }

    /** The system camera writes the file it was given and returns an empty Intent; that file goes to the crop. */
    @Test
    public void systemCameraPictureWithAnEmptyResultGoesToTheCrop()
    {
        UploadIdCardActivity activity = open(1, "{\"user_id\":\"2001\",\"key\":\"con-key-001\",\"user_name\":\"x\"}");
        ImgCompressUtils compress = new ImgCompressUtils(activity);
        // What selectByCamera keeps (its camera Intent needs a media provider that Robolectric lacks).
        String path = AppLication.savePath_imgFile + "/camera/shot.jpg";
        // take_img_path is private, so it is set through reflection to the path the camera would
        // have written.
        ReflectionHelpers.setField(compress, "take_img_path", path);
        // Request code 666 is the system camera; with an empty result Intent, the kept path is the
        // file handed to the crop.
        compress.onActivityResultCompressImg(666, Activity.RESULT_OK, new Intent());
        assertEquals(Uri.fromFile(new File(path)), shadowOf(activity).getNextStartedActivity().getData());
    }
}
