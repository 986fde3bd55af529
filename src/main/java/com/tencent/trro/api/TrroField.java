/*
 * Abstract entry point of the SDK, used through getInstance. It offers initialization from a
 * TrroOptions object or a JSON string, listener registration, start and stop, and calls that push
 * control, video and audio data. Most of its operations report their outcome as an int.
 */
package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.TrroFieldImpl;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public abstract class TrroField {

    /**
     * Constructs a new TrroFieldImpl on every call and caches nothing, so callers must keep the
     * instance they use.
     */
    public static TrroField getInstance() {
        return new TrroFieldImpl();
    }

    public static String getSDKVersion() {
        // Returns a constant string compiled into this class.
        return "2.4.3.91";
    }

    public abstract int initWithOptions(Context currentContext, TrroOptions options);

    public abstract int initWithOptions(Context currentContext, TrroOptions options, String tsTrroUuid);

    public abstract int initWithJson(Context currentContext, String optionsJson);

    public abstract int initWithJson(Context currentContext, String optionsJson, String callerJson);

    public abstract void setListener(TrroFieldListener listener);

    public abstract int start(TXCloudVideoView videoView);

    public abstract int start();

    // 无返回值
    public abstract void stop();


    public abstract int setOperationPermission(String userId, int operation);


    public abstract int audioMute(String userId, boolean mute);

    public abstract int sendControlData(String dataJson);

    public abstract int externalVideoData(int codec, byte[] pData, int iLen, int width, int height);

    public abstract int externalEncodeVideoData(int codec, byte[] pData, int iLen, int ts, int frameType);

    public abstract int externalAudioData(byte[] pcm, int ts, int len);

    public abstract int testNetworkQuality(int[] quality_array, int array_len, int testMode);
}
