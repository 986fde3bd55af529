/*
 * Turns the app's calls into native engine calls and the engine's events back into listener calls.
 * An init method must succeed first: it stores the options and registers this object as the
 * engine's listener, and start reads those options to open camera streams and local audio. start
 * and stop share the instance lock and the started flag, so a second start returns 0 without doing
 * anything. Local audio frames come back through onFrame, and streams whose camera is external are
 * fed by the app through the external*Data methods.
 */
package com.tencent.trro;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.gateway.EventListener;
import com.tencent.trro.gateway.GatewayNative;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;
import com.tencent.trro.util.TXLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The session behind TrroField: it hands the options to the native engine, runs the local audio
 * and video capture while started, and passes the engine's callbacks on to the app's listener.
 */
public class TrroFieldImpl extends TrroField implements EventListener, FrameListener {
    private static final String TAG = "TrroFieldImpl";

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * The camera streams opened by start; stop stops them and clears the list.
     */
    private final List<VideoStream> videoStreams = new ArrayList<>();

    private TrroOptions options;
    /**
     * Volatile because engine callbacks read it on their own threads while setListener may swap
     * it.
     */
    private volatile TrroFieldListener listener;
    private AudioEngine audioEngine;
    /**
     * Guarded by the instance lock; keeps a second start from starting the engine and capture
     * twice.
     */
    private boolean started;

    @Override
    public int initWithOptions(Context currentContext, TrroOptions options) {
        return initWithOptions(currentContext, options, null);
    }

    /**
     * Fills in the certificate and log paths under the app's files folder, then hands the options
     * to the engine as JSON.
     */
    @Override
    public int initWithOptions(Context currentContext, TrroOptions options, String tsTrroUuid) {
        // A null options object returns an error code before anything is stored or sent to the
        // engine.
        if (options == null) {
            return ErrorCode.INVALID_INIT_OPTIONS.getValue();
        }
        this.options = options;
        // The path ends with a separator so the options can append file names directly.
        String filesDir = currentContext.getFilesDir().getAbsolutePath() + File.separator;
        options.initCertificate(filesDir);
        options.initOutputPath(filesDir);
        // The listener is registered before the JSON init, so events the engine sends during init
        // reach this object.
        GatewayNative.nativeSetListener(currentContext, this);
        return GatewayNative.nativeInitJson(gson.toJson(options), tsTrroUuid);
    }

    @Override
    public int initWithJson(Context currentContext, String optionsJson) {
        // The JSON is parsed into TrroOptions first and then goes through the same path as an
        // options object, paths and all.
        return initWithOptions(currentContext, gson.fromJson(optionsJson, TrroOptions.class));
    }

    /**
     * The licensed init: the engine checks the caller's licence before it takes the options.
     */
    @Override
    public int initWithJson(Context currentContext, String optionsJson, String callerJson) {
        GatewayNative.nativeSetListener(currentContext, this);
        // Here the raw JSON goes to the engine unchanged, with no certificate or log paths filled
        // in.
        int code = GatewayNative.nativeInitGwJsonWithLicense(optionsJson, callerJson, null);
        if (code == 0) {
            // Options are parsed only on success, so a failed licensed init leaves any earlier
            // options in place.
            options = gson.fromJson(optionsJson, TrroOptions.class);
        }
        return code;
    }

    @Override
    public void setListener(TrroFieldListener listener) {
        this.listener = listener;
    }

    @Override
    public int start(TXCloudVideoView videoView) {
        synchronized (this) {
            if (started) {
                return 0;
            }
            // The engine starts before any capture; on a non-zero code it returns without setting
            // started, so a later start can retry.
            int code = GatewayNative.nativeStart();
            if (code != 0) {
                return code;
            }
            started = true;
            // Needs options set by a successful init, as does the stream loop below.
            startAudio();
            // Without a view there is nowhere to preview, so start() with no argument starts only
            // the engine and audio.
            if (videoView != null && options.streamsConfigs != null) {
                for (int i = 0; i < options.streamsConfigs.length; i++) {
                    // External-camera streams are skipped because the app supplies their frames
                    // itself.
                    if (options.streamsConfigs[i].camera != TrroOptions.CAMERA_TYPE_EXTERNAL) {
                        // The stream keeps its index in the options so its frames go to the
                        // matching engine stream.
                        VideoStream stream = new VideoStream(i, options.streamsConfigs[i]);
                        videoStreams.add(stream);
                        stream.start(videoView);
                    }
                }
            }
            return 0;
        }
    }

    @Override
    public int start() {
        return start(null);
    }

    /**
     * Uplink audio is captured here when the options ask for external audio capture.
     */
    private void startAudio() {
        // Both checks must hold: audio enabled overall and the external audio setting equal to
        // AUDIO_ENABLE.
        if (options.isAudioEnable() && options.audioExternal == TrroOptions.AUDIO_ENABLE) {
            audioEngine = new AudioEngine(this);
            // A failed start is only logged; the engine stays started and start still returns 0.
            if (!audioEngine.startLocalAudio()) {
                TXLogger.e(TAG, "start local audio failed");
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (audioEngine != null) {
                audioEngine.stopLocalAudio();
                audioEngine = null;
            }
            // Each stream's stop posts its shutdown to the main thread, so the camera may still be
            // closing when this returns.
            for (VideoStream stream : videoStreams) {
                stream.stop();
            }
            videoStreams.clear();
            started = false;
        }
        // Called outside the lock, after local capture has been told to stop.
        GatewayNative.nativeStop();
    }

    @Override
    public int setOperationPermission(String userId, int operation) {
        return GatewayNative.nativeSetOperationPermission(userId, operation);
    }

    @Override
    public int audioMute(String userId, boolean mute) {
        return GatewayNative.nativeAudioMute(userId, mute);
    }

    @Override
    public int sendControlData(String dataJson) {
        // Null and empty strings are rejected before reaching the engine.
        if (dataJson == null || dataJson.isEmpty()) {
            return ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        }
        // The length is in UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
        return GatewayNative.nativeSendControlData(dataJson,
                dataJson.getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * The stream that the app feeds itself: the first one whose camera is CAMERA_TYPE_EXTERNAL.
     */
    private int externalStreamIndex() {
        // With streams [front, external, external] this returns 1.
        if (options != null && options.streamsConfigs != null) {
            for (int i = 0; i < options.streamsConfigs.length; i++) {
                if (options.streamsConfigs[i].camera == TrroOptions.CAMERA_TYPE_EXTERNAL) {
                    return i;
                }
            }
        }
        // Also returned when no stream is external or before init, so external data then goes to
        // stream 0.
        return 0;
    }

    @Override
    public int externalVideoData(int codec, byte[] pData, int iLen, int width, int height) {
        return GatewayNative.nativeSendExternalVideoData(externalStreamIndex(), pData, iLen, width, height);
    }

    @Override
    public int externalEncodeVideoData(int codec, byte[] pData, int iLen, int ts, int frameType) {
        // The codec argument goes to the engine; frameType is not passed on.
        return GatewayNative.nativeSendExternalEncodeVideoData(externalStreamIndex(), pData, iLen, ts, codec);
    }

    @Override
    public int externalAudioData(byte[] pcm, int ts, int len) {
        // The engine takes length before timestamp, the reverse of this method's arguments.
        return GatewayNative.nativeSendExternalAudioData(pcm, len, ts);
    }

    @Override
    public int testNetworkQuality(int[] quality_array, int array_len, int testMode) {
        return GatewayNative.nativeTestNetworkQuality(quality_array, array_len, testMode);
    }

    /**
     * AudioEngine's frames go to the engine as external audio.
     */
    @Override
    public void onFrame(RawFrame frame) {
        // The timestamp is cast to int, so values beyond the int range wrap.
        GatewayNative.nativeSendExternalAudioData(frame.data, frame.data.length, (int) frame.timestamp);
    }

    // The engine's callbacks, handed on to the app's listener and dropped while it has none.

    @Override
    public void onError(int code, String msg) {
        // The field is read once into a local so a listener swapped or cleared by another thread
        // between the check and the call cannot cause a null call.
        TrroFieldListener l = listener;
        if (l != null) {
            l.onError(code, msg);
        }
    }

    @Override
    public void onSignalState(int runningCode) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onSignalState(runningCode);
        }
    }

    @Override
    public void onState(int runningCode, int code) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onState(runningCode, code);
        }
    }

    @Override
    public void onOperationPermissionRequest(String userId, int operation) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onOperationPermissionRequest(userId, operation);
        }
    }

    @Override
    public void onMediaState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                             long videoInputBytes, long videoOutputBytes, int totalPackLoss) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onMediaState(streamIndex, code, videoStatusIn, videoStatusOut, videoInputBytes,
                    videoOutputBytes, totalPackLoss);
        }
    }

    @Override
    public void onAudioState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                             long videoInputBytes, long videoOutputBytes, int totalPackLoss) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onAudioState(streamIndex, code, videoStatusIn, videoStatusOut, videoInputBytes,
                    videoOutputBytes, totalPackLoss);
        }
    }

    @Override
    public void onLatencyReport(int streamIndex, int bpsOutVideo) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onLatencyReport(streamIndex, bpsOutVideo);
        }
    }

    @Override
    public void onControlData(String controllerId, String msg, int len, int timestamp) {
        TrroFieldListener l = listener;
        if (l != null) {
            l.onControlData(controllerId, msg, len, timestamp);
        }
    }

    @Override
    public void onEncodeFrameInfo(int streamIndex, int width, int height) {
        // Only logged; this event is not passed on to the listener.
        TXLogger.d(TAG, "onEncodeFrameInfo: " + streamIndex + "," + width + "x" + height);
    }
}
