/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and hands it, chunk by chunk, to a weakly
 * held FrameListener. startLocalAudio builds or reuses an AudioRecord, starts it and launches an
 * AudioRecordThread that reads from the shared audioRecord field until stopLocalAudio clears its
 * running flag, joins it and releases the recorder. setAudioRoute works apart from capture and
 * only changes the system audio mode and the speakerphone.
 */
package com.tencent.trro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.tencent.trro.util.TXLogger;

import java.lang.ref.WeakReference;

public class AudioEngine {

    private static final String TAG = "AudioEngine";
    public final int audioSource, audioFormat;

    public int channelConfig;

    public int sampleRate;

    public AudioRecord audioRecord;

    public AudioRecordThread recordThread;

    /**
     * Held weakly, so the engine does not keep the listener alive; once it is collected, frames
     * are read and dropped.
     */
    public WeakReference<FrameListener> listenerRef;


    public AudioEngine(FrameListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        // pcm format
        this.audioSource = MediaRecorder.AudioSource.MIC;
        this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.sampleRate = 16000;
    }

    public final void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void setAudioRoute(Context context, AudioRoute route) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Any route other than TXAudioRouteSpeakerphone turns the speakerphone off.
        audioManager.setSpeakerphoneOn(route == AudioRoute.TXAudioRouteSpeakerphone);
    }

    public boolean startLocalAudio() {
        TXLogger.i(TAG, "startLocalAudio");
        // Returns true at once while a reader is running, so repeated calls never start a second
        // thread on the same recorder.
        if (recordThread != null && recordThread.isRunning()) {
            return true;
        }
        // An existing recorder is reused here; stopLocalAudio and a failed start release it.
        if (audioRecord == null) {
            int minBufferSize = AudioRecord.getMinBufferSize(
                    sampleRate, channelConfig, audioFormat);
            audioRecord = new AudioRecord(
                    audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            releaseRecord();
            return false;
        }
        // A recorder that started without throwing can still report another state; both failures
        // release it and return false.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            releaseRecord();
            return false;
        }
        recordThread = new AudioRecordThread();
        recordThread.start();
        return true;
    }

    public void stopLocalAudio() {
        TXLogger.i(TAG, "stopLocalAudio");
        if (recordThread != null) {
            recordThread.stopRunning();
            // Waits up to 2 seconds for the loop to end; on timeout it only logs and still
            // releases the recorder below.
            if (!ThreadJoiner.joinWithTimeout(recordThread, 2000L)) {
                TXLogger.e(TAG, "Join of AudioRecordJavaThread timed out");
            }
        }
        recordThread = null;
        releaseRecord();
    }

    public class AudioRecordThread extends Thread {
        public volatile boolean running = true;

        public boolean isRunning() {
            return running;
        }

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            RawFrame frame = new RawFrame();
            while (running) {
                int bytesRead;
                // 320 bytes of 16-bit mono samples is 160 samples, or 10 ms at 16000 Hz; a fresh
                // array per read keeps each frame's data separate, while the RawFrame object
                // itself is reused for every callback.
                byte[] data = new byte[320];
                bytesRead = audioRecord.read(data, 0, data.length);
                // Negative results are error codes and are skipped without ending the loop.
                if (bytesRead >= 0) {
                    // width carries the sample rate and height the channel count, 1 for
                    // CHANNEL_IN_MONO and 2 otherwise.
                    frame.width = sampleRate;
                    frame.height = channelConfig == AudioFormat.CHANNEL_IN_MONO
                            ? 1 : 2;
                    frame.timestamp = System.currentTimeMillis();
                    frame.data = data;
                    FrameListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onFrame(frame);
                    }
                }
            }
            // The recorder is stopped on this thread once the loop ends; an IllegalStateException
            // here is ignored so the thread still finishes.
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                // Do nothing.
            }
        }
    }
}
