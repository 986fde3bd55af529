/*
 * Runs the gateway screen against a LinePeer server on 127.0.0.1. enterPrivateMode fills the
 * settings screen in private mode, with both URLs set to the peer, and takes the intent it starts.
 * startGateway launches the gateway screen from that intent and answers its permission request.
 * signIn then waits for the first line over the link. The tests read lines from the peer and
 * toasts from the screen: sign-in fields, the greeting, echoed control data, silence while paused,
 * a single session, link close on destroy and denied permissions. tearDown waits for the screen's
 * worker threads, destroys the screen unless a test already did, and closes the peer.
 */
package com.tencent.trro.gateway.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.tencent.trro.LinePeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Set;

/**
 * The gateway screen, started as the settings screen starts it in private mode, linked through the
 * engine stand-in to a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrroGatewayActivityTest {
    /**
     * The permission result arrays below follow this order: camera, then audio.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Opened in a field initialiser, so the peer's port is known before any test runs.
     */
    private final LinePeer server = new LinePeer();
    private ActivityController<TrroGatewayActivity> gateway;

    /**
     * Declares IOException because the field initialisers run as part of this constructor and can
     * throw it.
     */
    public TrroGatewayActivityTest() throws IOException {
    }

    /**
     * Fields start in textual order, so this snapshot is taken after the peer opens and before the
     * activity exists. Threads missing from it belong to the screen.
     */
    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    /** Lets the screen's own worker threads (init and start, send) end. */
    private void joinWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with Java's default "Thread-N" names are awaited, which leaves
            // named framework threads alone.
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each join is capped at five seconds, so a stuck worker slows teardown but cannot
                // hang it.
                thread.join(5000);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        joinWorkers();
        // destroyClosesTheLink has already destroyed the screen, and this guard stops a second
        // destroy.
        if (!gateway.get().isDestroyed()) {
            gateway.pause().stop().destroy();
        }
        server.close();
    }

    private Intent enterPrivateMode() {
        GatewayEnterActivity enter = Robolectric.buildActivity(GatewayEnterActivity.class).setup().get();
        enter.onOptionsItemSelected(shadowOf(enter).getOptionsMenu().getItem(1));
        // Both the server URL and the RTC URL point at the single peer.
        String address = "127.0.0.1:" + server.port();
        ((EditText) enter.findViewById(R.id.et_input_deviceid)).setText("gw-42");
        ((EditText) enter.findViewById(R.id.et_input_server_url)).setText(address);
        ((EditText) enter.findViewById(R.id.et_input_rtc_url)).setText(address);
        ((Spinner) enter.findViewById(R.id.spinner_video_resolution)).setSelection(1);
        ((Spinner) enter.findViewById(R.id.spinner_fec)).setSelection(2);
        // Lets the spinner selections reach the screen before enter is clicked.
        idle();
        enter.findViewById(R.id.btn_enter_room).performClick();
        return shadowOf(enter).getNextStartedActivity();
    }

    /** Starts the gateway screen and answers its permission request. */
    private void startGateway(boolean grant) {
        gateway = Robolectric.buildActivity(TrroGatewayActivity.class, enterPrivateMode()).setup();
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The shadow application holds the permissions only when they are granted, so later checks
        // by the screen agree with the result passed in.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // Delivers the result straight to the screen with its own request code, since no dialog
        // appears here.
        gateway.get().onRequestPermissionsResult(TRTCBaseActivity.REQ_PERMISSION_CODE, PERMISSIONS,
                new int[] {result, result});
    }

    private String signIn() throws IOException {
        startGateway(true);
        // Waits up to ten seconds; a null line means the gateway never connected.
        String line = server.accept(10000);
        assertTrue("the gateway never linked", line != null);
        return line;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoLine() throws IOException {
        try {
            // A SocketTimeoutException within one second means nothing arrived; any line that does
            // arrive fails the test.
            fail("unexpected line: " + server.readLine(1000));
        } catch (SocketTimeoutException expected) {
            // nothing came
        }
    }

    @Test
    public void signsInWithTheTypedSettings() throws IOException {
        String line = signIn();

        assertTrue(line, line.contains("\"device_id\":\"gw-42\""));
        assertTrue(line, line.contains("\"cloud_mode\":\"private\""));
        // Resolution position 1 becomes 360 by 640.
        assertTrue(line, line.contains("\"width\":360"));
        assertTrue(line, line.contains("\"height\":640"));
        // FEC position 2 turns FEC on with a down rate of 20.
        assertTrue(line, line.contains("\"fec_enable\":1"));
        assertTrue(line, line.contains("\"down_fec_rate\":20"));
        assertTrue(line, line.contains("\"protocol\":\"outenc\""));
    }

    @Test
    public void sendButtonSendsTheGreeting() throws IOException {
        signIn();

        gateway.get().findViewById(R.id.btn_send_msg).performClick();

        // The greeting is matched exactly, including its double space.
        assertEquals("Hi  I am gateway", server.readLine(10000));
    }

    @Test
    public void controlDataIsToastedAndEchoed() throws IOException {
        signIn();

        server.send("turn left");

        // The line comes straight back over the link. The toast names the controller by the peer's
        // address and gives the length, 9 for "turn left".
        assertEquals("turn left", server.readLine(10000));
        idle();
        assertEquals("controller_id:127.0.0.1:" + server.port() + " msg:turn left len:9",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedScreenGetsNoControlData() throws IOException {
        signIn();
        gateway.pause();

        server.send("while paused");

        // While paused, nothing is echoed and no toast is shown; after resume, echoing starts
        // again.
        assertNoLine();
        idle();
        assertNull(ShadowToast.getLatestToast());

        gateway.resume();
        server.send("after resume");
        assertEquals("after resume", server.readLine(10000));
    }

    @Test
    public void resumeAfterThePermissionDialogStartsNoSecondSession() throws Exception {
        signIn();

        // A pause and resume, like returning from the permission dialog, must not log a second
        // "Gateway start".
        gateway.pause().resume();
        joinWorkers();

        assertEquals(1, ShadowLog.getLogsForTag("GatewayActivity").stream()
                .filter(log -> log.msg.startsWith("Gateway start")).count());
    }

    @Test
    public void destroyClosesTheLink() throws IOException {
        signIn();

        gateway.pause().stop().destroy();

        // A null line means the link closed when the screen was destroyed.
        assertNull(server.readLine(10000));
    }

    @Test
    public void deniedPermissionsToastAndLinkNothing() throws IOException {
        startGateway(false);

        // A denied request brings the permission toast, and no connection arrives within two
        // seconds.
        assertEquals("权限异常", ShadowToast.getTextOfLatestToast());
        assertNull(server.accept(2000));
    }
}
