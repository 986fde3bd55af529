package com.tencent.trro;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.gateway.GatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.nio.ByteBuffer;

/**
 * One camera stream of the options, from the camera to the engine. PROTOCOL_HARDWARE_ENCODER
 * previews in a VideoGLSurfaceView whose render thread feeds the VideoEncoder; any other protocol
 * previews in a VideoSurfaceView and hands the camera's YUV frames to the engine.
 */
public class VideoStream implements SurfaceListener, YuvFrameListener, EncodedDataListener {

    private final int streamIndex;
    private final TrroOptions.StreamsConfig config;
    private final boolean hardwareEncoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TXCloudVideoView videoView;
    private VideoGLSurfaceView glView;
    public CameraCapture camera;
    private volatile VideoEncoder encoder;

    public VideoStream(int streamIndex, TrroOptions.StreamsConfig config) {
        this.streamIndex = streamIndex;
        this.config = config;
        hardwareEncoder = TrroOptions.PROTOCOL_HARDWARE_ENCODER.equals(config.protocol);
    }

    /**
     * Adds the preview to the video view on the main thread; the camera opens once the preview's
     * surface is there.
     */
    public void start(TXCloudVideoView view) {
        videoView = view;
        mainHandler.post(() -> {
            Context context = view.getContext();
            CaptureConfig captureConfig = new CaptureConfig();
            captureConfig.setOutputSize(config.width, config.height);
            captureConfig.setRotation(config.rotation);
            captureConfig.enabled = !hardwareEncoder;
            camera = new CameraCapture(context, captureConfig, this);
            if (hardwareEncoder) {
                glView = new VideoGLSurfaceView(context);
                glView.setSurfaceListener(this);
                view.addGLVideoView(glView);
            } else {
                VideoSurfaceView surfaceView = new VideoSurfaceView(context);
                surfaceView.setSurfaceListener(this);
                view.addVideoView(surfaceView);
            }
        });
    }

    /**
     * Stops the encoder, closes the camera and takes the preview out of the video view.
     */
    public void stop() {
        mainHandler.post(() -> {
            closeCamera();
            if (glView != null) {
                videoView.removeView(glView);
                glView = null;
            }
            videoView.removeVideoView();
        });
    }

    private synchronized void closeCamera() {
        if (camera != null) {
            camera.close();
        }
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
    }

    /**
     * For the GL view this runs on its render thread, whose EGL context the encoder shares.
     */
    @Override
    public synchronized void onSurfaceAvailable(SurfaceTexture texture) {
        if (hardwareEncoder) {
            EncodeParams params = new EncodeParams();
            params.width = config.width;
            params.height = config.height;
            params.frameRate = config.fps;
            params.bitrate = config.bps;
            params.codecType = TrroOptions.codec2MimeType(config.codec);
            params.rotation = config.rotation;
            encoder = new VideoEncoder();
            encoder.setEncodeParam(params);
            encoder.setDataCallback(this);
            encoder.initRenderer(EGL14.eglGetCurrentContext());
            encoder.createEncoder();
            encoder.start();
        }
        camera.open(config.camera, texture);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceTexture texture) {
        closeCamera();
    }

    @Override
    public void onSurfaceSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /**
     * VideoGLRender calls this for every frame it draws, with the id of the texture it drew.
     */
    @Override
    public void onTextureUpdated(SurfaceTexture texture, int textureId) {
        VideoEncoder current = encoder;
        if (current != null) {
            current.encodeTexture(textureId, texture, camera.sensorOrientation);
        }
    }

    @Override
    public void onYuvFrame(ByteBuffer y, int strideY, ByteBuffer u, ByteBuffer v, int strideU, int strideV,
                           int width, int height, int rotation) {
        GatewayNative.nativeOnI420FrameAvailable(y, strideY, u, v, strideU, height,
                ImageFormat.YUV_420_888, (int) SystemClock.elapsedRealtime(), rotation);
    }

    @Override
    public void onEncodedData(byte[] data, int width, int height, int frameType) {
        GatewayNative.nativeSendExternalEncodeVideoData(streamIndex, data, data.length,
                (int) SystemClock.elapsedRealtime(), config.codec);
    }
}
