package com.tencent.trro;

import android.graphics.SurfaceTexture;

/**
 * VideoSurfaceView calls every method except onRotationChanged.
 */
public interface SurfaceListener {
    void onSurfaceAvailable(SurfaceTexture texture);
    void onSurfaceDestroyed(SurfaceTexture texture);
    void onSurfaceSizeChanged(SurfaceTexture texture, int width, int height);
    void onRotationChanged(SurfaceTexture texture, int newRotation);
}
