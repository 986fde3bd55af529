/*
 * Checks what VideoStream puts into a TXCloudVideoView once TrroField.start(view) runs, for each
 * protocol. Also checks how VideoSurfaceView mirrors and how VideoGLRender builds its matrix. The
 * start helper sets up a single 360x640 stream, initialises the field and starts it. It then
 * drains the main looper, because VideoStream posts its view changes there. tearDown stops the
 * field and drains the looper again, so each test begins with an empty view and a stopped field.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * The local video that TrroField.start(view) sets up in the video view, by the stream's protocol.
 * No GL, camera frames or encoder run here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPipelineTest {
    /**
     * setup takes the activity through its lifecycle, so the video view can be set as its content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TXCloudVideoView view = new TXCloudVideoView(activity);
    private final TrroField field = TrroField.getInstance();

    @After
    public void tearDown() {
        field.stop();
        idle();
    }

    private static void idle() {
        // Runs every task posted to the main looper, which includes the preview that
        // VideoStream.start adds and the removal that stop performs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String protocol, int camera) {
        activity.setContentView(view);
        TrroOptions.StreamsConfig stream = new TrroOptions.StreamsConfig.Builder()
                .protocol(protocol).camera(camera).width(360).height(640).build();
        field.initWithOptions(activity, new TrroOptions.Builder().deviceId("gw-video")
                .streamConfigs(new TrroOptions.StreamsConfig[] {stream}).build());
        // Zero is the success code that start returns.
        assertEquals(0, field.start(view));
        idle();
    }

    private static CameraCharacteristics facing(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        return characteristics;
    }

    @Test
    public void hardwareEncoderPreviewsInOneGlViewUntilStop() {
        start(TrroOptions.PROTOCOL_HARDWARE_ENCODER, TrroOptions.CAMERA_TYPE_FRONT);
        // A second start on a running field must not leave a second preview: the view still has
        // exactly one child.
        assertEquals(0, field.start(view));
        idle();

        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof VideoGLSurfaceView);

        field.stop();
        idle();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void softwareEncoderPreviewsInATextureViewAndOpensTheStreamsCamera() {
        ShadowCameraManager cameras = shadowOf(activity.getSystemService(CameraManager.class));
        // Camera "0" faces front and camera "1" faces back, so choosing the back camera must end
        // with id "1".
        cameras.addCamera("0", facing(CameraCharacteristics.LENS_FACING_FRONT));
        cameras.addCamera("1", facing(CameraCharacteristics.LENS_FACING_BACK));
        start(TrroOptions.PROTOCOL_SOFTWARE_ENCODER, TrroOptions.CAMERA_TYPE_BACK);

        assertEquals(1, view.getChildCount());
        VideoSurfaceView preview = (VideoSurfaceView) view.getChildAt(0);
        // Calls the texture callback directly with an unused texture.
        // VideoStream.onSurfaceAvailable then opens the configured camera on it, because there is
        // no real surface to trigger this.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        // The preview's listener is the VideoStream itself, which exposes the camera it opened.
        assertEquals("1", ((VideoStream) preview.surfaceListener).camera.cameraId);

        field.stop();
        idle();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void externalStreamGetsNoPreview() {
        // CAMERA_TYPE_EXTERNAL, so no preview is expected.
        start(TrroOptions.PROTOCOL_SOFTWARE_ENCODER, TrroOptions.CAMERA_TYPE_EXTERNAL);

        assertEquals(0, view.getChildCount());
    }

    @Test
    public void mirrorFollowsTheRotationBackUpright() {
        VideoSurfaceView preview = new VideoSurfaceView(activity);
        // A mirror of 1 at rotation 1 gives scaleX -1. Going back to rotation 0 must give scaleX
        // 1, so the mirror sign depends on the current rotation.
        preview.setViewMirror(1);
        preview.setViewRotation(1);
        assertEquals(-1f, preview.getScaleX(), 0f);

        preview.setViewRotation(0);

        assertEquals(1f, preview.getScaleX(), 0f);
    }

    private static VideoGLRender glRender(Activity activity) {
        VideoGLRender render = new VideoGLRender(activity);
        // Rotation 90. The GL arguments are null because no GL context exists here.
        render.setRotation(90);
        render.onSurfaceCreated(null, null);
        return render;
    }

    @Test
    public void resizedSurfaceDrawsAsAFreshOne() {
        VideoGLRender resized = glRender(activity);
        // Sized first to 1080x1920 and then to 1920x1080, the matrix must equal that of a renderer
        // sized only once to 1920x1080. Nothing may carry over from the first size.
        resized.onSurfaceChanged(null, 1080, 1920);
        resized.onSurfaceChanged(null, 1920, 1080);

        VideoGLRender fresh = glRender(activity);
        fresh.onSurfaceChanged(null, 1920, 1080);

        assertArrayEquals(fresh.mvpMatrix, resized.mvpMatrix, 0f);
    }
}
