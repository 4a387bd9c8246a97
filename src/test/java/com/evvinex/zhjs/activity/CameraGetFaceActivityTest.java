/*
 * Drives CameraGetFaceActivity and its CameraSurfaceView without a real surface. The tests run the
 * fake surface holder's callbacks by hand, and that is when the view opens the camera and sets up
 * the face engine. backCameraView declares a camera on the device before the screen is built, and
 * surface plays a surface being created or destroyed. Native graphics mode gives real bitmaps, so
 * a saved picture can be decoded back. The last test replaces Camera.open through its own shadow.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.view.CameraSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraGetFaceActivityTest
{
    /** The back camera opens; the never-activated engine says so; a shot the camera cannot decode is refused. */
    @Test
    public void opensTheBackCameraBehindTheLicenceGate()
    {
        // Declaring the camera feature lets the view open a camera; the engine's failure toast
        // already shows during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        CameraGetFaceActivity activity = Robolectric.buildActivity(CameraGetFaceActivity.class).setup().get();
        assertEquals("人脸识别引擎初始化失败，请关闭后再试", ShadowToast.getTextOfLatestToast());
        CameraSurfaceView view = activity.findViewById(R.id.camera_get_face_view);
        // No surface is made, so each registered callback is told that one was created; that opens
        // camera 0.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The shot cannot be decoded, so the screen shows the retry toast and leaves the result at
        // RESULT_CANCELED.
        activity.findViewById(R.id.camera_get_face_take).performClick();
        assertEquals("拍照失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The picture the view hands over is saved as a JPEG and its path returned. */
    @Test
    public void aTakenPictureIsSavedAndItsPathReturned()
    {
        // No camera feature is needed here: the picture goes straight to onTakePicture, with a
        // null first argument.
        CameraGetFaceActivity activity = Robolectric.buildActivity(CameraGetFaceActivity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff8899aa);
        activity.onTakePicture(null, picture);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
        // Decoding the file back proves it holds an image, and a width of 300 shows it was saved
        // at the picture's own size.
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertNotNull(saved);
        assertEquals(300, saved.getWidth());
    }

    private static CameraSurfaceView backCameraView()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        return Robolectric.buildActivity(CameraGetFaceActivity.class).setup().get().findViewById(R.id.camera_get_face_view);
    }

    private static void surface(CameraSurfaceView view, boolean created)
    {
        // Calls every callback registered on the fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            if (created)
                callback.surfaceCreated(view.getHolder());
            else
                callback.surfaceDestroyed(view.getHolder());
    }

    /** Back from the background: the new surface sets up the face engine again with the camera (the stand-in refuses, and the view says so). */
    @Test
    public void aNewSurfaceSetsUpTheEngineAgain()
    {
        CameraSurfaceView view = backCameraView();
        surface(view, true);
        surface(view, false);
        // Cleared so that the toast checked next can only come from the second surface.
        ShadowToast.reset();
        surface(view, true);
        assertEquals("人脸识别引擎初始化失败，请关闭后再试", ShadowToast.getTextOfLatestToast());
    }

    /** A fixed-focus back camera is given no focus mode it lacks. */
    @Test
    public void aFixedFocusCameraKeepsItsFocusMode()
    {
        // Camera 0 is opened first only to give its parameters a single supported focus mode,
        // fixed. It is then released so the view can open it.
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.release();
        CameraSurfaceView view = backCameraView();
        surface(view, true);
        // The view's private mCamera is the camera it opened, and its focus mode must still be
        // fixed.
        Camera opened = ReflectionHelpers.getField(view, "mCamera");
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, opened.getParameters().getFocusMode());
    }

    /** The camera is held by another app (Camera.open throws): the view shows its dialog. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera
    {
        @Implementation
        protected static Camera open(int cameraId)
        {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aBusyCameraShowsTheDialog()
    {
        // The view catches the failure and shows its dialog, whose title text is checked.
        surface(backCameraView(), true);
        assertEquals("无法连接到相机服务", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
