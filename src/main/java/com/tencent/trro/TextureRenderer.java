package com.tencent.trro;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.tencent.trro.util.TXLogger;

/**
 * Draws the camera's OES texture into an output Surface, such as an encoder's input surface. Its
 * EGL context shares objects with the one it is given, and drawTexture runs on the thread that
 * owns that context (the GL view's render thread), whose current context it saves and restores.
 */
public class TextureRenderer {
    private static final String TAG = "TextureRenderer";

    /**
     * Told when the renderer is released.
     */
    public interface RendererCallback {
        void onDestroy();
    }

    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceFilter filter;
    private Surface outputSurface;
    private RendererCallback callback;
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private int videoRotation;
    private int encodeRotation;
    private long frameIntervalNs;
    private long nextFrameNs;

    public TextureRenderer(EGLContext shareContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shareContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        TXLogger.i(TAG, "create context: " + eglContext);
    }

    public void setVideoRotation(int rotation) {
        videoRotation = rotation;
    }

    public void setEncodeRotation(int rotation) {
        encodeRotation = rotation;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Frames that come before their 1/fps slot are dropped; 0 or less keeps every frame.
     */
    public void setFrameRate(int fps) {
        frameIntervalNs = fps > 0 ? 1_000_000_000L / fps : 0;
    }

    public void setCallback(RendererCallback callback) {
        this.callback = callback;
    }

    public synchronized void setOutputSurface(Surface surface) {
        destroySurface();
        outputSurface = surface;
    }

    /**
     * Draws the texture's newest frame with its timestamp as the presentation time.
     */
    public synchronized void drawTexture(int textureId, SurfaceTexture surfaceTexture) {
        if (outputSurface == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp < nextFrameNs) {
            return;
        }
        // The next slot follows this one, so a faster camera still gives fps frames a second.
        nextFrameNs = timestamp - nextFrameNs >= frameIntervalNs
                ? timestamp + frameIntervalNs : nextFrameNs + frameIntervalNs;
        EGLDisplay savedDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext savedContext = EGL14.eglGetCurrentContext();

        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, outputSurface,
                    new int[] {EGL14.EGL_NONE}, 0);
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (filter == null) {
            filter = new SurfaceFilter();
            filter.init();
        }
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        surfaceTexture.getTransformMatrix(texMatrix);
        updateMvpMatrix();
        filter.draw(mvpMatrix);
        filter.draw(textureId, texMatrix);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);

        EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
    }

    /**
     * Turns the picture by the video and encode rotations and scales it to cover the output, so
     * the input's aspect ratio is kept and the overflow is cropped.
     */
    private void updateMvpMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
        if (inputWidth > 0 && inputHeight > 0 && outputWidth > 0 && outputHeight > 0) {
            float inputRatio = inputWidth * 1f / inputHeight;
            float outputRatio = outputWidth * 1f / outputHeight;
            if (inputRatio > outputRatio) {
                Matrix.scaleM(mvpMatrix, 0, inputRatio / outputRatio, 1f, 1f);
            } else {
                Matrix.scaleM(mvpMatrix, 0, 1f, outputRatio / inputRatio, 1f);
            }
        }
        Matrix.rotateM(mvpMatrix, 0, videoRotation + encodeRotation, 0f, 0f, 1f);
    }

    private void destroySurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Frees the EGL surface and context; the program goes with the context.
     */
    public synchronized void release() {
        if (callback != null) {
            callback.onDestroy();
        }
        destroySurface();
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
        filter = null;
        outputSurface = null;
    }
}
