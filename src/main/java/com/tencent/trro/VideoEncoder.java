/*
 * Hardware video encoder that takes frames drawn into the codec's input surface and hands
 * compressed frames to an EncodedDataListener. Public calls post numbered messages to a dedicated
 * handler thread, so codec creation, start, stop, bitrate changes and sync-frame requests run in
 * order there; the expected order is setEncodeParam, createEncoder, start, then stop.
 * encodeTexture draws through a TextureRenderer built by initRenderer, whose output surface is set
 * to the codec input surface at start. Codec output arrives through a MediaCodec callback, which
 * puts stored config data in front of key frames, and the end-of-stream buffer tears down the
 * codec and ends the handler thread.
 */
package com.tencent.trro;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.tencent.trro.gateway.TXDebugConfig;
import com.tencent.trro.util.TXLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder extends BaseEncoder implements Handler.Callback, TextureRenderer.RendererCallback {
    public HandlerThread handlerThread;
    public Handler handler;

    public MediaCodec codec;
    public Surface inputSurface;
    /**
     * Set from the buffer flagged as codec config and copied in front of each key frame.
     */
    public byte[] configData;
    public TextureRenderer renderer;

    public EncoderCallback callback;
    public EncodedDataListener dataCallback;

    public EncodeParams encodeParams;

    /**
     * Start from setEncodeParam, are replaced by onOutputFormatChanged, and are reported with
     * every encoded frame.
     */
    public int width;
    public int height;
    /**
     * In units of 1024 bits per second; setBitrate and applyBitrate compare against it to skip
     * repeated values.
     */
    public int bitrate;
    /**
     * Seconds between key frames, passed as the codec's I-frame interval.
     */
    public int iFrameInterval = 3;

    /**
     * Volatile because handleStart and the codec callbacks write it while other threads may read
     * it.
     */
    public volatile boolean started = false;

    public interface EncoderCallback{
        void onReady(VideoEncoder encoder);
        void onStarted(VideoEncoder encoder);
        void onStopped(VideoEncoder encoder);
        void onEvent(VideoEncoder encoder, int event);
    }

    public VideoEncoder(){
        // Each instance owns one thread, started here so messages can be posted at once and ended
        // only by releaseResources.
        handlerThread = new HandlerThread("video_encoder");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    @Override
    public void initRenderer(EGLContext shareContext) {
        // Must run before start, since configureRenderer skips a null renderer and the codec
        // surface would then get no frames.
        renderer = new TextureRenderer(shareContext);
    }

    @Override
    public void encodeTexture(int textureId, SurfaceTexture texture, int videoRotation) {
        // Draws on the caller's thread, not the handler thread.
        renderer.setVideoRotation(videoRotation);
        renderer.drawTexture(textureId, texture);
    }

    @Override
    public void setEncodeParam(EncodeParams encodeParams) {
        // Only stored; createCodec reads encodeParams later, so this must come before
        // createEncoder.
        width = encodeParams.width;
        height = encodeParams.height;
        bitrate = encodeParams.bitrate;
        this.encodeParams = encodeParams;
        TXLogger.i("VideoEncoder", "setEncodeParam: width=" + encodeParams.width + ",height=" + encodeParams.height + ",bps=" + encodeParams.bitrate +
                ",fps=" + encodeParams.frameRate + ",mimeType=" + encodeParams.codecType + ",rotation=" + encodeParams.rotation);
    }

    @Override
    public void setBitrate(int bitrate) {
        if (this.bitrate == bitrate) {
            return;
        }
        // The new bitrate travels in arg1 and is checked again on the handler thread, since
        // several changes may be queued.
        handler.obtainMessage(4, bitrate, 0).sendToTarget();
    }

    @Override
    public void setDataCallback(EncodedDataListener dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public void createEncoder() {
        handler.sendEmptyMessage(1);
    }

    public final void applyBitrate(int bitrate) {
        if (this.bitrate == bitrate) {
            return;
        }
        TXLogger.w("VideoEncoder", "update bps: " + this.bitrate + "->" + bitrate);
        this.bitrate = bitrate;
        // With no codec yet only the field changes.
        if (codec != null) {
            Bundle params = new Bundle();
            // Example: 2000 becomes 2,048,000 bits per second, the same scaling createCodec uses.
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate * 1024);
            codec.setParameters(params);
        }
    }

    @Override
    public void requestSyncFrame() {
        handler.sendEmptyMessage(5);
    }

    // 1: codec created, 2: encoder started, 3: encoder stopped, anything else is passed through
    public final void dispatchCallback(int event) {
        TXLogger.d("VideoEncoder", "notifyEncoderCallBack what:" + event);
        if (null == callback) {
            return;
        }

        switch (event) {
            case 1:
                callback.onReady(this);
                break;
            case 2:
                callback.onStarted(this);
                break;
            case 3:
                callback.onStopped(this);
                break;
            default:
                callback.onEvent(this, event);
                break;
        }
    }

    @Override
    public void start() {
        TXLogger.d("VideoEncoder", "start");
        handler.sendEmptyMessage(2);
    }

    @Override
    public void stop() {
        handler.sendEmptyMessage(3);
    }

    public final void configureRenderer() {
        if (renderer != null) {
            // Input and output both use the encode size, so the renderer does no scaling of its
            // own.
            renderer.setInputSize(encodeParams.width, encodeParams.height);
            renderer.setOutputSize(encodeParams.width, encodeParams.height);
            renderer.setEncodeRotation(encodeParams.rotation);
            renderer.setFrameRate(encodeParams.frameRate);
            renderer.setCallback(this);
            // Null if createCodec failed, as inputSurface is only set on success.
            renderer.setOutputSurface(getInputSurface());
        }
    }

    @Override
    public void onDestroy() {

    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public final void createCodec(){
        MediaFormat format = MediaFormat.createVideoFormat(encodeParams.codecType, encodeParams.width, encodeParams.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, encodeParams.bitrate * 1024);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, encodeParams.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        // Surface color format means frames come in through the input surface rather than through
        // input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        try {
            codec = MediaCodec.createEncoderByType(encodeParams.codecType);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start.
            inputSurface = codec.createInputSurface();
            TXLogger.i("VideoEncoder", "create codec:%s ", codec.getCodecInfo().getName());

        } catch (IOException e) {
            e.printStackTrace();
            TXLogger.e("VideoEncoder", e.getMessage(), e);
        }
        dispatchCallback(1);
    }


    // 1: create codec, 2: start, 3: stop, 4: update bitrate, 5: request sync frame
    @Override
    public boolean handleMessage(Message msg) {
        // Unknown message numbers are ignored but still reported as handled.
        switch (msg.what) {
            case 1:
                createCodec();
                break;
            case 2:
                 handleStart();
                break;
            case 3:
                 handleStop();
                break;
            case 4:
                applyBitrate(msg.arg1);
                break;
            case 5:
                requestSyncFrameNow();
                break;
        }
        return true;
    }

    public final void requestSyncFrameNow() {
        TXLogger.w("VideoEncoder", "handleRequestSyncFrame");
        if (codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    /**
     * A second start is ignored, and so is a start without a codec. The callback is registered
     * before codec.start so no output buffer comes before it.
     */
    public final void handleStart(){
        TXLogger.d("VideoEncoder", "handleStart");
        if (started) {
            TXLogger.w("VideoEncoder", "encoder had started...");
            return;
        }
        if (codec == null) {
            TXLogger.e("VideoEncoder", "no codec to start");
            return;
        }
        // Runs before codec.start so the renderer already draws into the codec's input surface.
        configureRenderer();
        setCodecCallback();
        codec.start();
        started = true;
        dispatchCallback(2);
    }

    /**
     * Only end of stream is signalled here on a started codec; the codec is stopped and released
     * and the looper let finish later, when the end-of-stream buffer reaches
     * onOutputBufferAvailable. An encoder that is not started lets its looper finish here.
     */
    public final void handleStop(){
        TXLogger.d("VideoEncoder", "handleStop");
        if (started) {
            // End of stream is signalled through the input surface, as frames enter the codec that
            // way.
            codec.signalEndOfInputStream();
        }
        if (renderer != null) {
            // The renderer is detached and released at once, even for a started encoder, so no
            // more frames are drawn while the codec drains.
            renderer.setCallback(null);
            renderer.release();
        }
        if (!started) {
            releaseResources();
        }
    }

    /**
     * Drops queued messages and lets the looper finish. Later calls to createEncoder or start
     * post to a quitting looper. The callback is cleared here, after onStopped.
     */
    public final void releaseResources() {
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        callback = null;
        started = false;
    }

    public final void setCodecCallback(){
        codec.setCallback(new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                TXLogger.d("VideoEncoder", "onInputBufferAvailable");
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    TXLogger.w("VideoEncoder", "Encoding end of stream");
                    started = false;
                    // Flush drops pending buffers, then stop and release free the codec; onStopped
                    // runs before releaseResources clears the callback.
                    VideoEncoder.this.codec.flush();
                    VideoEncoder.this.codec.stop();
                    VideoEncoder.this.codec.release();
                    dispatchCallback(3);
                    releaseResources();
                } else {
                    if (TXDebugConfig.printEncodePerformance) {
                        TXLogger.i("VideoEncoder", "encode-time-out:%d", info.presentationTimeUs);
                    }
                    // Bytes are copied out so the output buffer can go back to the codec below.
                    byte[] data = new byte[info.size];
                    ByteBuffer outDataBuf = codec.getOutputBuffer(index);
                    outDataBuf.get(data);
                    if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        configData = data;
                    } else if (info.flags== MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        // key frames are sent with the codec config data in front
                        byte[] keyFrame = new byte[info.size + configData.length];
                        System.arraycopy(configData, 0, keyFrame, 0, configData.length);
                        System.arraycopy(data, 0, keyFrame, configData.length, data.length);
                        if (dataCallback != null) {
                            dataCallback.onEncodedData(keyFrame, width, height, 1);
                        }
                    } else {
                        if (dataCallback != null) {
                            dataCallback.onEncodedData(data, width, height, 0);
                        }
                    }
                    // Every output buffer must be returned for the codec to keep producing; false
                    // because nothing is rendered to a surface.
                    codec.releaseOutputBuffer(index, false);
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                TXLogger.d("VideoEncoder", "onError");
                // After reset the codec is uninitialized; it is not reconfigured or started again
                // here, so the encoder reports itself stopped.
                VideoEncoder.this.codec.reset();
                started = false;
                dispatchCallback(3);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                int newWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                int newHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                TXLogger.d("VideoEncoder", "onOutputFormatChanged: " + newWidth + "," + newHeight);
                // Non-positive sizes are ignored and the previous width and height are kept.
                if (newWidth > 0 && newHeight > 0) {
                    width = newWidth;
                    height = newHeight;
                }
            }
        });
    }
}
