/*
 * Draws frames that arrive in a SurfaceTexture onto a GLSurfaceView. On the GL thread,
 * onSurfaceCreated makes a SurfaceFilter whose init supplies the texture id, and createTexture
 * wraps that texture in a SurfaceTexture handed to the SurfaceListener as a frame target. Each new
 * frame calls onFrameAvailable, which forwards to frameListener so the view can request a render;
 * onDrawFrame then latches the frame and draws it with the texture transform. onSurfaceChanged
 * builds a scale and rotation matrix from viewWidth and viewHeight against the surface size.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tencent.trro.util.TXLogger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLRender implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    public Context context;

    public SurfaceFilter renderFilter;

    public SurfaceTexture surfaceTexture;

    /**
     * Together with viewHeight, the content size that updateViewPort fits to the surface; changed
     * through setPreviewSize.
     */
    public int viewWidth = 720;

    public int viewHeight = 1280;

    public int rotation = 0;

    public int renderRotation = 0;

    public final float[] texMatrix = new float[16];

    public final float[] mvpMatrix = new float[16];

    public boolean previewReady = false;

    public int textureId;

    public FrameAvailableListener frameListener;

    public SurfaceListener surfaceListener;

    public interface FrameAvailableListener {
        void onFrameAvailable();
    }

    public VideoGLRender(Context context) {
        this.context = context;
    }

    public void createTexture() {
        TXLogger.i("VideoGLRender", "render createTexture");
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceAvailable(surfaceTexture);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setPreviewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setFrameListener(FrameAvailableListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Assumes onSurfaceCreated has run, since surfaceTexture and renderFilter are used without
     * null checks; the frame callback is removed first so none arrives for a released texture, and
     * the listener hears of destruction before release.
     */
    public void releaseTexture() {
        TXLogger.i("VideoGLRender", "video render release");
        surfaceTexture.setOnFrameAvailableListener(null);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed(surfaceTexture);
        }
        surfaceTexture.release();
        renderFilter.release();
        surfaceTexture = null;
        renderFilter = null;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public final void updateViewPort(int previewWidth, int previewHeight) {
        float scaleX = 1, scaleY = 1;
        double previewRatio = viewWidth * 1f / viewHeight;
        double viewRatio = previewWidth * 1f / previewHeight;
        // fixCenter
        if (previewRatio < viewRatio) {
            scaleY = (float) (viewHeight * 1f / (viewWidth / viewRatio));
        } else {
            scaleX = (float) (viewWidth * 1f / (viewHeight * viewRatio));
        }
        // scaleM and rotateM multiply into mvpMatrix, which starts again from identity here, so
        // each call replaces the last.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1.0f);
        int rotationValue = rotation + renderRotation;
        // Only a positive sum rotates, in degrees about the Z axis; a zero or negative sum leaves
        // the matrix unrotated.
        if (rotationValue > 0) {
            Matrix.rotateM(mvpMatrix, 0, rotationValue, 0f, 0f, 1.0f);
        }
        if (renderFilter != null) {
            renderFilter.draw(mvpMatrix);
        } else {
            TXLogger.e("VideoGLRender", "surface filter is null");
        }
        TXLogger.d("VideoGLRender", "updateViewPort|scaleX:" + scaleX + ",scaleY:" + scaleY
                + ",previewRatio:" + previewRatio + ",viewRatio:" + viewRatio
                + ",rotation:" + rotationValue + ",renderRotation:" + renderRotation);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null && renderFilter != null) {
            // updateTexImage latches the newest frame into textureId and needs the GL context of
            // this thread; the listener sees the updated texture before it is drawn.
            surfaceTexture.updateTexImage();
            if (surfaceListener != null) {
                surfaceListener.onTextureUpdated(surfaceTexture, textureId);
            }
            surfaceTexture.getTransformMatrix(texMatrix);
            // render
            renderFilter.draw(textureId, texMatrix);
        } else {
            TXLogger.e("VideoGLRender", "surfaceTexture is null");
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (this.frameListener != null) {
            frameListener.onFrameAvailable();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        TXLogger.d("VideoGLRender", "onSurfaceChanged:w=%d,h=%d", w, h);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceSizeChanged(surfaceTexture, w, h);
        }
        updateViewPort(w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        TXLogger.d("VideoGLRender", "onSurfaceCreated");
        renderFilter = new SurfaceFilter();
        // updateViewPort sets mvpMatrix again from identity for each surface size.
        Matrix.setIdentityM(mvpMatrix, 0);
        textureId = renderFilter.init();
        createTexture();
    }
}
