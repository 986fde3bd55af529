/*
 * Finds the first camera facing the requested way, opens it asynchronously on a private
 * HandlerThread and, once the device and then the capture session are ready, starts one repeating
 * record request that feeds the preview surface and, when enabled, a YUV ImageReader. open, close
 * and the device and session callbacks share the instance lock and the closed flag, so a close
 * that lands while opening is still pending makes the late callbacks release the device or return
 * early. Each image goes to the listener and is closed before its callback returns.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.util.TXLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera source on android.hardware.camera2: opens the front or back camera and sends its frames
 * to a preview SurfaceTexture and, when the CaptureConfig is enabled, to an ImageReader whose
 * YUV_420_888 planes go out through a YuvFrameListener.
 */
public class CameraCapture {
    private static final String TAG = "CameraCapture";

    private final Context context;
    private final CaptureConfig config;
    private final YuvFrameListener yuvListener;

    /**
     * Device, session and image callbacks all run on this thread's looper; close ends it with
     * quitSafely.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private Surface previewSurface;
    /**
     * Set by close and cleared by open; the asynchronous callbacks check it under the lock so they
     * do not start work on a closed instance.
     */
    private volatile boolean closed;

    /**
     * Set by open to the id of the matching camera, or left null when none matches.
     */
    public String cameraId;
    /**
     * The chosen sensor's clockwise mounting angle in degrees, 0 when the camera does not report
     * it; VideoStream passes it to the encoder as the video rotation.
     */
    public int sensorOrientation;

    public CameraCapture(Context context, CaptureConfig config, YuvFrameListener yuvListener) {
        this.context = context;
        this.config = config;
        this.yuvListener = yuvListener;
    }

    /**
     * Opens the camera that faces as the stream's camera value says (CAMERA_TYPE_FRONT or
     * CAMERA_TYPE_BACK). Returns false when no such camera can be opened.
     */
    public synchronized boolean open(int camera, SurfaceTexture preview) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Any value other than CAMERA_TYPE_BACK selects a front lens, so an unknown camera type
        // falls back to the front camera.
        int facing = camera == TrroOptions.CAMERA_TYPE_BACK
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        // Cleared first so a failed search is seen as null below rather than as the id from an
        // earlier open.
        cameraId = null;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // SENSOR_ORIENTATION may be absent, hence the null check.
                    sensorOrientation = orientation == null ? 0 : orientation;
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                TXLogger.e(TAG, "no camera facing " + facing);
                return false;
            }
            // Reset before the thread and callbacks exist, so an earlier close does not make this
            // open's onOpened discard the device.
            closed = false;
            cameraThread = new HandlerThread("camera_capture");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            if (preview != null) {
                // The preview size is a static on CaptureConfig, not taken from this instance's
                // config, so every capture sets the same preview buffer size.
                preview.setDefaultBufferSize(CaptureConfig.previewSize.getWidth(), CaptureConfig.previewSize.getHeight());
                previewSurface = new Surface(preview);
            }
            if (config.enabled) {
                // Two buffers at most; with acquireLatestImage the reader can drop an older frame
                // while the listener still holds the newest.
                imageReader = ImageReader.newInstance(CaptureConfig.outputSize.getWidth(),
                        CaptureConfig.outputSize.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(this::onImageAvailable, cameraHandler);
            }
            // Returns at once; the device arrives later in stateCallback.onOpened on the camera
            // thread, so true here means only that the request was made.
            manager.openCamera(cameraId, stateCallback, cameraHandler);
            TXLogger.i(TAG, "open camera " + cameraId);
            return true;
        } catch (CameraAccessException | SecurityException e) {
            TXLogger.e(TAG, "open camera failed", e);
            // Releases whatever open made before the failure, such as the thread, reader and
            // preview surface.
            close();
            return false;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (CameraCapture.this) {
                // close ran while the open was pending, so the new device is closed at once
                // instead of being kept.
                if (closed) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                startSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            TXLogger.w(TAG, "camera disconnected");
            // Disconnect and error both end the whole capture the same way, since close leaves the
            // instance closed.
            close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            TXLogger.e(TAG, "camera error: " + error);
            close();
        }
    };

    private void startSession() {
        // Final so onConfigured can add the same surfaces to the request; a request target that is
        // not a session output would be rejected.
        final List<Surface> targets = new ArrayList<>();
        if (previewSurface != null) {
            targets.add(previewSurface);
        }
        if (imageReader != null) {
            targets.add(imageReader.getSurface());
        }
        try {
            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (CameraCapture.this) {
                        // A close that ran before the session finished configuring leaves
                        // captureSession unset, so the session is not used.
                        if (closed) {
                            return;
                        }
                        captureSession = session;
                        try {
                            CaptureRequest.Builder request =
                                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                            for (Surface target : targets) {
                                request.addTarget(target);
                            }
                            // No capture callback is given; frames reach the outputs through the
                            // surfaces alone.
                            session.setRepeatingRequest(request.build(), null, cameraHandler);
                        } catch (CameraAccessException | IllegalStateException e) {
                            TXLogger.e(TAG, "start capture failed", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only logged; no capture starts and the device stays open until close.
                    TXLogger.e(TAG, "capture session configure failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            TXLogger.e(TAG, "create capture session failed", e);
        }
    }

    private void onImageAvailable(ImageReader reader) {
        // Takes the newest image and discards older queued ones, so a slow listener sees fewer
        // frames rather than a growing delay.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        if (yuvListener != null) {
            // For YUV_420_888 the planes are Y, U and V in that order; the buffers are valid only
            // until image.close below, so the listener must finish with them inside this call.
            yuvListener.onYuvFrame(planes[0].getBuffer(), planes[0].getRowStride(),
                    planes[1].getBuffer(), planes[2].getBuffer(),
                    planes[1].getRowStride(), planes[2].getRowStride(),
                    image.getWidth(), image.getHeight(), config.rotation);
        }
        // Returns the buffer to the reader; with only two buffers, images kept open would stop new
        // frames from arriving.
        image.close();
    }

    public synchronized void close() {
        // Set first so any callback that runs after this lock is released finds the instance
        // closed.
        closed = true;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (cameraThread != null) {
            // Lets messages already queued on the camera thread finish before its looper stops;
            // each step above null-checks, so calling close twice is harmless.
            cameraThread.quitSafely();
            cameraThread = null;
        }
    }
}
