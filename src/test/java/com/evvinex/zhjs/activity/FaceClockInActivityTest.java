/*
 * Exercises FaceClockInActivity, which gets the person to clock in as a serialized User extra and
 * hands a result back to its caller. start builds the screen for worker 2001. One test opens the
 * front camera through the fake surface holder and feeds it a blank preview frame. Another calls
 * onFRSucceeded directly, skipping the camera and the engine. The tests that build a screen end by
 * destroying it.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.help.FaceUtils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.view.FaceLineView;
import com.evvinex.zhjs.view.PvwSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceClockInActivityTest
{
    private ActivityController<FaceClockInActivity> start()
    {
        User user = new User();
        user.setUser_id("2001");
        user.setFace_url("http://img.company.example/face/none.jpg");
        Intent intent = new Intent().putExtra("clock_person", user);
        // setup() takes the screen to resumed; the User travels as the Serializable extra
        // clock_person.
        return Robolectric.buildActivity(FaceClockInActivity.class, intent).setup();
    }

    /** The front camera opens and its frames reach the face boxes; the never-activated engine finds no face. */
    @Test
    public void opensTheFrontCameraAndStopsAtTheLicenceGate()
    {
        // With the front camera declared, the camera the view opens is expected to be id 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.front", true);
        ActivityController<FaceClockInActivity> controller = start();
        FaceClockInActivity activity = controller.get();
        PvwSurfaceView pvw = activity.findViewById(R.id.face_clock_pvw);
        for (SurfaceHolder.Callback callback : shadowOf(pvw).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(pvw.getHolder());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(pvw, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        FaceLineView lines = activity.findViewById(R.id.face_clock_line);
        // 640 × 480 × 3 / 2 = 460,800 bytes, the size of one NV21 frame at 640×480 (12 bits per
        // pixel); it is all zeros, so there is no face in it.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        List<Rect> boxes = ReflectionHelpers.getField(lines, "listFaceRect");
        assertNotNull(boxes);
        // An empty list rather than null shows the frame went through to the face boxes.
        assertTrue(boxes.isEmpty());

        // The toast comes from a background step, so it is polled.
        TestSupport.waitFor(() -> "未能获取打卡人的人脸特征，无法进行人脸比对".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Pausing, stopping and destroying the screen lets the camera go before the next test.
        controller.pause().stop().destroy();
    }

    /** Behind the gate: a match hands the score and the face picture back to the caller as 666. */
    @Test
    public void aMatchReturns666WithScoreAndFace()
    {
        ActivityController<FaceClockInActivity> controller = start();
        FaceClockInActivity activity = controller.get();
        Bitmap face = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xffcc9966);
        // Called directly with a score of 0.91 and a 60×80 face.
        activity.onFRSucceeded(0.91f, face);
        TestSupport.waitFor(activity::isFinishing);

        // 666 is the result code the screen returns for a match.
        assertEquals(666, shadowOf(activity).getResultCode());
        User user = (User) shadowOf(activity).getResultIntent().getSerializableExtra("clock_person");
        assertEquals("2001", user.getUser_id());
        assertEquals(0.91f, user.getSimilarDegree(), 0.0001);
        byte[] jpeg = Base64.decode(user.getFace_base64(), Base64.NO_WRAP);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the face came back as a JPEG inside
        // Base64 without line breaks.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        controller.destroy();
    }

    /** With the engine released (as the screen's end does), a liveness check answers null like the other face steps. */
    @Test
    public void aReleasedEngineFindsNoLiveFace()
    {
        // getInstance returns the shared instance. Once it is uninitialised, the liveness call
        // must return null rather than throw.
        FaceUtils.getInstance().unInitFace();
        assertNull(FaceUtils.getInstance().getALiveFaceInfo(new byte[640 * 480 * 3 / 2], 640, 480, new ArrayList<>()));
    }
}
