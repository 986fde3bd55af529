/*
 * An AspectTextureView that registers itself as its own SurfaceTextureListener and forwards
 * texture availability, destruction and size changes to one SurfaceListener, if one is set.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.util.TXLogger;

public class VideoSurfaceView extends AspectTextureView {
    public SurfaceListener surfaceListener;

    public VideoSurfaceView(Context context) {
        super(context);
        tag = "TXEGLLocalSurfaceView";
        // With fillMode 0 onMeasure sizes the view to cover its space rather than fit inside it.
        fillMode = 0;
        setSurfaceTextureListener(this);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        TXLogger.i(tag, "onSurfaceTextureAvailable");
        if (null != surfaceListener) {
            surfaceListener.onSurfaceAvailable(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TXLogger.i(tag, "onSurfaceTextureDestroyed");
        if (null != surfaceListener) {
            surfaceListener.onSurfaceDestroyed(surface);
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself, leaving its
        // release to the receiver.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The parent call runs first so the transform is updated before the listener hears of the
        // new size.
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (null != surfaceListener) {
            surfaceListener.onSurfaceSizeChanged(surface, width, height);
        }
    }

    public void setSurfaceListener(SurfaceListener l) {
        surfaceListener = l;
    }
}
