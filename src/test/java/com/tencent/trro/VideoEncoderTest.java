/*
 * Runs VideoEncoder against one AVC encoder registered in Robolectric's codec list. startEncoder
 * creates the codec, starts it and waits for onStarted. codecReports sends a fake codec event
 * through the codec's registered MediaCodec.Callback on the encoder's handler. The callback counts
 * down two latches, which let each test wait for onStarted or onStopped from the test thread. The
 * tests cover three cases: end of stream after stop, a codec error, and start and stop with no
 * codec created. In each case the encoder must report onStopped or let its thread end cleanly.
 */
package com.tencent.trro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The hardware encoder on Robolectric's codec; what the codec reports is handed to the encoder's
 * codec callback on the encoder thread, where MediaCodec delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    /**
     * A fresh encoder, and fresh latches, for every test, because JUnit builds a new instance of
     * the class per test method.
     */
    private final VideoEncoder encoder = new VideoEncoder();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Before
    public void setUp() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Gives the codec list an encoder for the AVC MIME type whose only colour format is
        // COLOR_FormatSurface, the input kind a texture-fed encoder uses.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // Only codecType is set, so size, rate and bitrate keep whatever EncodeParams holds by
        // default.
        EncodeParams params = new EncodeParams();
        params.codecType = MediaFormat.MIMETYPE_VIDEO_AVC;
        encoder.setEncodeParam(params);
        // Assigned straight to the callback field; onReady and onEvent are ignored, and only start
        // and stop are observed.
        encoder.callback = new VideoEncoder.EncoderCallback() {
            @Override
            public void onReady(VideoEncoder encoder) {
            }

            @Override
            public void onStarted(VideoEncoder encoder) {
                started.countDown();
            }

            @Override
            public void onStopped(VideoEncoder encoder) {
                stopped.countDown();
            }

            @Override
            public void onEvent(VideoEncoder encoder, int event) {
            }
        };
    }

    @After
    public void tearDown() {
        // Ends the encoder's looper thread after each test, so that a test which failed early
        // leaves no thread running.
        encoder.handlerThread.quit();
    }

    private void startEncoder() throws InterruptedException {
        encoder.createEncoder();
        encoder.start();
        // The five-second bound turns a missing onStarted into a failed assertion instead of a
        // hung test.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    private void codecReports(Consumer<MediaCodec.Callback> report) {
        // Reads MediaCodec's private mCallback by reflection and runs it on encoder.handler, the
        // same thread where the encoder receives real codec events.
        encoder.handler.post(() -> report.accept(ReflectionHelpers.getField(encoder.codec, "mCallback")));
    }

    @Test
    public void stopDeliversOnStoppedAtTheEndOfStream() throws InterruptedException {
        startEncoder();

        // Stop is called first, so the end-of-stream report below arrives the way it would after
        // the encoder asks the codec to drain.
        encoder.stop();
        MediaCodec.BufferInfo end = new MediaCodec.BufferInfo();
        // A zero-length buffer at offset 0 with time 0, carrying only BUFFER_FLAG_END_OF_STREAM.
        end.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        codecReports(callback -> callback.onOutputBufferAvailable(encoder.codec, 0, end));

        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // Joining with a timeout and then checking isAlive proves the encoder thread finishes once
        // it has stopped.
        encoder.handlerThread.join(5000);
        assertFalse(encoder.handlerThread.isAlive());
    }

    @Test
    public void codecErrorStopsTheEncoder() throws InterruptedException {
        startEncoder();

        // CodecException has no public constructor, so the test builds one by reflection, with
        // error code 0, action code 0 and message "lost".
        codecReports(callback -> callback.onError(encoder.codec, ReflectionHelpers.callConstructor(
                MediaCodec.CodecException.class, ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "lost"))));

        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // After the error the encoder no longer counts itself as started.
        assertFalse(encoder.started);
    }

    @Test
    public void startWithoutACodecLeavesTheEncoderThreadRunning() throws InterruptedException {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Any exception thrown on the encoder thread is captured here, so the assertion below can
        // see it.
        encoder.handlerThread.setUncaughtExceptionHandler((thread, e) -> crash.set(e));

        // No createEncoder call, so the encoder has no codec when it is started and stopped.
        encoder.start();
        encoder.stop();

        encoder.handlerThread.join(5000);
        assertNull(crash.get());
        assertFalse(encoder.handlerThread.isAlive());
    }
}
