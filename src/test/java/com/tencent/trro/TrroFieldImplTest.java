/*
 * Tests drive the field from TrroField.getInstance() against a LinePeer bound to a free loopback
 * port. Each test inits the field from options or JSON, starts it, and then checks return codes,
 * the sign-in line the peer reads and the lines the peer sends back. The listener turns onError
 * and onControlData into strings in a blocking queue, and next() waits on that queue. tearDown
 * stops the field and closes the peer after every test, so no link carries over into the next one.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK session through the engine stand-in, linked to a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrroFieldImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TrroField field = TrroField.getInstance();
    /**
     * LinePeer binds its socket in its constructor, which is why the test's constructor has to
     * declare IOException.
     */
    private final LinePeer server = new LinePeer();
    /**
     * Holds listener events as strings in arrival order, so a test can wait for one that arrives
     * after the call that caused it has returned.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private final TrroFieldListener listener = new TrroFieldListener() {
        @Override
        public void onError(int code, String msg) {
            // Recorded as "error <code>", so a test can compare it directly against an ErrorCode
            // value.
            heard.add("error " + code);
        }

        @Override
        public void onSignalState(int runningCode) {
        }

        @Override
        public void onState(int runningCode, int code) {
        }

        @Override
        public void onOperationPermissionRequest(String userId, int operation) {
        }

        @Override
        public void onMediaState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                                 long videoInputBytes, long videoOutputBytes, int totalPackLoss) {
        }

        @Override
        public void onAudioState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                                 long videoInputBytes, long videoOutputBytes, int totalPackLoss) {
        }

        @Override
        public void onLatencyReport(int streamIndex, int bpsOutVideo) {
        }

        @Override
        public void onControlData(String controllerId, String msg, int len, int timestamp) {
            heard.add(controllerId + " " + msg + " " + len);
        }
    };

    public TrroFieldImplTest() throws IOException {
    }

    @After
    public void tearDown() throws IOException {
        // The field is stopped before the peer closes, so the field's own stop ends the link
        // rather than the peer dropping it.
        field.stop();
        server.close();
    }

    private TrroOptions serverOptions(String deviceId, int port) {
        return new TrroOptions.Builder().deviceId(deviceId).cloudMode(TrroOptions.CLOUD_MOD_PRIVATE)
                .serverIp("127.0.0.1").serverPort(port).build();
    }

    private String next() throws InterruptedException {
        // Returns null once ten seconds pass with nothing heard, so an assertEquals fails with a
        // null value instead of hanging.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void initWithJsonSignsInWithThoseOptions() throws IOException {
        String json = "{\"device_id\":\"gw-json\",\"server_ip\":\"127.0.0.1\",\"server_port\":" + server.port()
                + ",\"streams_config\":[{\"camera\":2,\"protocol\":\"outside\"}]}";
        assertEquals(0, field.initWithJson(context, json));
        assertEquals(0, field.start());

        String signIn = server.accept(10000);
        assertTrue(signIn, signIn.contains("\"device_id\":\"gw-json\""));
        assertTrue(signIn, signIn.contains("\"streams_config\":[{"));
        String files = context.getFilesDir().getAbsolutePath() + "/";
        // The sign-in must carry the app's files directory, with a trailing slash, in two places:
        // as the folder of device.pem and as output_path.
        assertTrue(signIn, signIn.contains("\"certificate\":\"" + files + "device.pem\""));
        assertTrue(signIn, signIn.contains("\"output_path\":\"" + files + "\""));
    }

    @Test
    public void licensedInitIsRefusedAndNothingStarts() throws IOException {
        String json = "{\"device_id\":\"gw-licence\",\"server_ip\":\"127.0.0.1\",\"server_port\":" + server.port() + "}";
        // This first init has no device id, and initNeedsOptionsWithADeviceId shows that such
        // options are refused.
        field.initWithOptions(context, new TrroOptions.Builder().build());

        // The three-argument initWithJson, given a licence JSON, must return a negative code.
        // After that, start must also fail, and the peer must see no link within one second.
        assertTrue(field.initWithJson(context, json, "{\"licence\":\"none\"}") < 0);
        assertTrue(field.start() < 0);
        assertNull(server.accept(1000));
    }

    @Test
    public void initNeedsOptionsWithADeviceId() {
        // Null options and options without a device id both give INVALID_INIT_OPTIONS. A device id
        // alone is enough for 0, and no server is needed.
        assertEquals(ErrorCode.INVALID_INIT_OPTIONS.getValue(), field.initWithOptions(context, null));
        assertEquals(ErrorCode.INVALID_INIT_OPTIONS.getValue(),
                field.initWithOptions(context, new TrroOptions.Builder().build()));
        assertEquals(0, field.initWithOptions(context, new TrroOptions.Builder().deviceId("gw-1").build()));
    }

    @Test
    public void callbacksReachTheListenerOnlyWhileOneIsSet() throws Exception {
        // The field reports the peer's address as the controller id.
        String from = "127.0.0.1:" + server.port();
        field.setListener(listener);
        field.initWithOptions(context, serverOptions("gw-2", server.port()));
        assertEquals(0, field.start());
        server.accept(10000);

        server.send("forward");
        assertEquals(from + " forward 7", next());

        // With the listener cleared, the line "dropped" must leave the queue empty for a whole
        // second. Setting the listener again must bring delivery back.
        field.setListener(null);
        server.send("dropped");
        assertNull(heard.poll(1, TimeUnit.SECONDS));
        field.setListener(listener);
        server.send("back");
        assertEquals(from + " back 4", next());

        // Once the peer is closed, nothing listens on that port. A fresh start must then return a
        // negative code and report CONNETCT_TIME_OUT to the listener.
        field.stop();
        server.close();
        field.initWithOptions(context, serverOptions("gw-2", server.port()));
        assertTrue(field.start() < 0);
        assertEquals("error " + ErrorCode.CONNETCT_TIME_OUT.getValue(), next());
    }

    @Test
    public void callsPassOnToTheEngine() throws IOException {
        // Null and empty control data are refused before any init has happened.
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), field.sendControlData(null));
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), field.sendControlData(""));
        // Before a valid init, permission changes and external audio return negative codes.
        field.initWithOptions(context, new TrroOptions.Builder().build());
        assertTrue(field.setOperationPermission("controller", TrroOptions.TrroPermission.kPermissionMaster) < 0);
        assertTrue(field.externalAudioData(new byte[320], 0, 320) < 0);

        field.initWithOptions(context, serverOptions("gw-3", server.port()));
        // After a valid init, permission and mute calls succeed even though start has not been
        // called yet.
        assertEquals(0, field.setOperationPermission("controller", TrroOptions.TrroPermission.kPermissionMaster));
        assertEquals(0, field.audioMute("controller", true));
        assertEquals(0, field.start());
        server.accept(10000);
        // Non-ASCII control data must reach the peer as a single UTF-8 line.
        assertEquals(0, field.sendControlData("控制"));
        assertEquals("控制", server.readLine(10000));
        assertEquals(0, field.externalAudioData(new byte[320], 0, 320));
        assertEquals(0, field.externalVideoData(0, new byte[6], 6, 2, 2));
        assertTrue(field.externalEncodeVideoData(TrroOptions.CODEC_H264, new byte[4], 5, 0, 1) < 0);
        assertTrue(field.testNetworkQuality(new int[4], 4, 1000) < 0);
    }

    @Test
    public void stopClosesTheLinkAndStartLinksAgain() throws IOException {
        field.initWithOptions(context, serverOptions("gw-4", server.port()));
        assertEquals(0, field.start());
        // A second start while already started still returns 0, and the peer accepts only one
        // link.
        assertEquals(0, field.start());
        server.accept(10000);

        field.stop();
        // A null line means the peer saw the link close within ten seconds of stop.
        assertNull(server.readLine(10000));

        // Start works again after stop without a new init, and it signs in with the same device
        // id.
        assertEquals(0, field.start());
        String signIn = server.accept(10000);
        assertTrue(signIn, signIn.contains("\"device_id\":\"gw-4\""));
    }
}
