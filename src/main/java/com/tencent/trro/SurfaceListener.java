/*
 * Callbacks for a SurfaceTexture becoming available, being destroyed or resized, and for a texture
 * frame being updated.
 */
package com.tencent.trro;

import android.graphics.SurfaceTexture;

/**
 * VideoSurfaceView calls every method except onTextureUpdated.
 */
public interface SurfaceListener {
    void onSurfaceAvailable(SurfaceTexture texture);
    void onSurfaceDestroyed(SurfaceTexture texture);
    void onSurfaceSizeChanged(SurfaceTexture texture, int width, int height);
    void onTextureUpdated(SurfaceTexture texture, int textureId);
}
