/*
 * Static JNI bindings into the native library named gateway. Every method besides the static
 * initializer is declared native, so its behavior lives in that library. The library is loaded
 * once, when the class is first initialized, which happens on the first call to any of these
 * methods.
 */
package com.tencent.trro.gateway;

import android.content.Context;

import java.nio.ByteBuffer;

public class GatewayNative {
    static {
        // If the library cannot be found, UnsatisfiedLinkError escapes class initialization, and
        // later uses of the class throw NoClassDefFoundError.
        System.loadLibrary("gateway");
    }

    public static native int nativeInitJson(String jsonStr, String tsTrroUuid);

    public static native int nativeSetListener(Context currentContext, EventListener listener);

    public static native int nativeInitGwJsonWithLicense(String jsonStr, String callerJsonStr, String tsTrroUuid);

    public static native int nativeStart();

    public static native void nativeStop();

    public static native int nativeSetOperationPermission(String deviceId, int permission);

    public static native int nativeAudioMute(String userId, boolean bDisable);

    public static native int nativeSendControlData(String jsonStr, int sendLen);

    public static native int nativeSendExternalVideoData(int streamIndex, byte[] data, int size, int width, int height);

    public static native int nativeSendExternalEncodeVideoData(int streamIndex, byte[] data, int size, int ts, int codec);

    public static native int nativeSendExternalAudioData(byte[] data, int size, int timestamp);

    public static native void nativeOnI420FrameAvailable(ByteBuffer yPlane, int ystride, ByteBuffer uPlane, ByteBuffer vPlane, int uvstride, int vertstride, int videoFormat, int timeStamp, int rotation);

    public static native int nativeTestNetworkQuality(int[] ip_array, int arrayLen, int totalTimeMs);
}
