/*
 * Hosts a VideoGLRender in an OpenGL ES 2.0 GLSurfaceView that draws only on demand: each frame
 * arriving at the renderer's SurfaceTexture calls requestRender. It also sizes itself from an
 * optional width-to-height ratio and caches the holder's Surface between creation and destruction,
 * releasing the renderer's texture when the surface goes away.
 */
package com.tencent.trro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.trro.util.TXLogger;

public class VideoGLSurfaceView extends GLSurfaceView {

    public Surface surface;

    public VideoGLRender renderer;

    public Context context;

    public float ratio = 0;

    public VideoGLSurfaceView(Context context) {
        this(context, null);
    }

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must come before setRenderer, which initRenderer calls next.
        setEGLContextClientVersion(2);
        initRenderer();
    }

    public final void initRenderer() {
        renderer = new VideoGLRender(context);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.setFrameListener(new VideoGLRender.FrameAvailableListener() {
            @Override
            public void onFrameAvailable() {
                requestRender(); // render when frame arrives
            }
        });
    }

    public void setRenderRotation(int rotation) {
        renderer.setRenderRotation(rotation);
    }

    public void setPreviewSize(int width, int height) {
        TXLogger.d("GLSurfaceView", "setPreviewSize: " + width + "," + height + "," + getWidth() + "," + getHeight());
        renderer.setPreviewSize(width, height);
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a positive ratio the height becomes exactly width / ratio, so a 1080-pixel width
        // with ratio 16/9 gives 607; otherwise the parent's height spec is kept.
        int height = ratio > 0 ? MeasureSpec.makeMeasureSpec((int)(MeasureSpec
                .getSize(widthMeasureSpec) / ratio), MeasureSpec.EXACTLY) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, height);
    }


    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    /**
     * Sets the ratio from a video size, width over height.
     */
    public void setAspectRatio(int width, int height) {
        // A height of 0 makes the ratio infinite, which onMeasure turns into a measured height of
        // 0.
        setRatio(width * 1f / height);
    }

    public void setRotation(int rotation) {
        renderer.setRotation(rotation);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        renderer.setSurfaceListener(listener);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView surfaceChanged:" + w + "," + h);
        super.surfaceChanged(holder, format, w, h);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView create");
        super.surfaceCreated(holder);
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TXLogger.i("GLSurfaceView", "VideoGLSurfaceView surfaceDestroyed");
        super.surfaceDestroyed(holder);
        // Runs after the superclass has handled destruction; the texture and filter are released
        // and the cached surface cleared, so getSurface returns null until surfaceCreated runs
        // again.
        renderer.releaseTexture();
        surface = null;
    }
}
