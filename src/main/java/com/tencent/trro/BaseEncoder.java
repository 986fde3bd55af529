/*
 * Declares a video encoder that takes GL textures, with no behaviour of its own. It covers
 * parameters, the data callback, the renderer on a shared EGL context and the codec. Then come
 * start, stop, sync-frame requests, bitrate changes and teardown.
 */
package com.tencent.trro;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

/**
 * A video encoder fed with GL textures; encoded frames go to the EncodedDataListener.
 */
public abstract class BaseEncoder {

    public abstract void initRenderer(EGLContext shareContext);

    public abstract void encodeTexture(int textureId, SurfaceTexture texture, int videoRotation);

    public abstract void setEncodeParam(EncodeParams encodeParams);

    public abstract void setBitrate(int bitrate);

    public abstract void setDataCallback(EncodedDataListener dataCallback);

    public abstract void createEncoder();

    public abstract void requestSyncFrame();

    public abstract void start();

    public abstract void stop();

    public abstract void onDestroy();
}
