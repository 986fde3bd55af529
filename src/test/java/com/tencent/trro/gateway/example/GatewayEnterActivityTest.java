/*
 * Drives the settings screen through its widget ids. Values stored in TrroSP fill the fields and
 * spinners at launch. The switches save their state as soon as they are toggled. Options-menu item
 * 1 selects private mode and item 0 selects public mode, and each mode shows its own set of rows.
 * A click on enter with missing input shows a toast and starts nothing. A complete entry saves
 * every value and starts TrroGatewayActivity with them as intent extras.
 */
package com.tencent.trro.gateway.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayEnterActivityTest {
    /**
     * The application context the tests use to read and write TrroSP values.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private GatewayEnterActivity launch() {
        // setup runs the activity through to visible, so the layout and the options menu both
        // exist before a test touches them.
        return Robolectric.buildActivity(GatewayEnterActivity.class).setup().get();
    }

    private static void type(GatewayEnterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(GatewayEnterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickMode(GatewayEnterActivity activity, int item) {
        // The options menu as Robolectric recorded it; item 0 is public mode and item 1 is private
        // mode.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.getItem(item));
    }

    private static void select(GatewayEnterActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Spinner selections reach their listener through the main looper, so draining it lets the
        // activity see the new position.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int selected(GatewayEnterActivity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void savedValuesFillTheFieldsAndSpinners() {
        TrroSP.setDeviceId(context, "gw-7");
        TrroSP.setProjectId(context, "project-1");
        TrroSP.setPassword(context, "secret");
        TrroSP.setServerUrl(context, "10.1.1.1:9000");
        TrroSP.setRTCUrl(context, "10.1.1.1:9001");
        // Spinner positions 1, 1 and 2 are stored, and the spinners must show those same
        // positions.
        TrroSP.setResolution(context, 1);
        TrroSP.setCamera(context, 1);
        TrroSP.setFec(context, 2);

        GatewayEnterActivity activity = launch();

        assertEquals("gw-7", text(activity, R.id.et_input_deviceid));
        assertEquals("project-1", text(activity, R.id.et_input_project_id));
        assertEquals("secret", text(activity, R.id.et_input_password));
        assertEquals("10.1.1.1:9000", text(activity, R.id.et_input_server_url));
        assertEquals("10.1.1.1:9001", text(activity, R.id.et_input_rtc_url));
        assertEquals(1, selected(activity, R.id.spinner_video_resolution));
        assertEquals(1, selected(activity, R.id.spinner_camera));
        assertEquals(2, selected(activity, R.id.spinner_fec));
    }

    @Test
    public void switchesStoreTheirState() {
        GatewayEnterActivity activity = launch();
        Switch audio = activity.findViewById(R.id.audio_switch);
        Switch hardware = activity.findViewById(R.id.hardware_encoder_switch);
        // The defaults: audio is off and the hardware encoder is on.
        assertFalse(audio.isChecked());
        assertTrue(hardware.isChecked());

        // Toggling alone stores the new state; nothing else is pressed.
        audio.setChecked(true);
        hardware.setChecked(false);

        assertTrue(TrroSP.getAudioSwitch(context));
        assertFalse(TrroSP.getHardwareEncoderSwitch(context));
    }

    @Test
    public void menuModesChangeTheTitleAndTheRows() {
        GatewayEnterActivity activity = launch();

        // Private mode hides the project and password rows and shows the server and RTC URL rows.
        // Public mode reverses this, and each mode sets its own title.
        pickMode(activity, 1);
        assertEquals("TRRO网关端示例（Private）", text(activity, R.id.videocall_title));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_project_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_password_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_url_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_rtc_url_info).getVisibility());

        pickMode(activity, 0);
        assertEquals("TRRO网关端示例（Public）", text(activity, R.id.videocall_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_project_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_password_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_url_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_rtc_url_info).getVisibility());
    }

    @Test
    public void enterWithMissingInputToastsAndStartsNothing() {
        GatewayEnterActivity activity = launch();
        View enter = activity.findViewById(R.id.btn_enter_room);

        // With every field empty, the first check, on the device id, produces the toast.
        enter.performClick();
        assertEquals("设备ID不能为空", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_input_deviceid, "gw-1");
        type(activity, R.id.et_input_project_id, "project-1");
        enter.performClick();
        // A device id and project id without a password still fail, with the project or password
        // toast.
        assertEquals("project id或password不能为空", ShadowToast.getTextOfLatestToast());

        // In private mode only the server URL is filled, so the toast names both URLs.
        pickMode(activity, 1);
        type(activity, R.id.et_input_server_url, "127.0.0.1:9000");
        enter.performClick();
        assertEquals("服务器URL和RTC服务器URL不能为空", ShadowToast.getTextOfLatestToast());

        // None of the three failed attempts started an activity or saved the device id.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", TrroSP.getDeviceId(context));
    }

    @Test
    public void goodEntrySavesEveryFieldAndStartsTheGateway() {
        GatewayEnterActivity activity = launch();
        // Surrounding spaces must be trimmed: " gw-1 " arrives and is stored as "gw-1".
        type(activity, R.id.et_input_deviceid, " gw-1 ");
        type(activity, R.id.et_input_project_id, "project-1");
        type(activity, R.id.et_input_password, "secret");
        type(activity, R.id.et_input_server_url, "127.0.0.1:9000");
        type(activity, R.id.et_input_rtc_url, "127.0.0.1:9001");
        // Positions 4, 1 and 3 for resolution, camera and FEC.
        select(activity, R.id.spinner_video_resolution, 4);
        select(activity, R.id.spinner_camera, 1);
        select(activity, R.id.spinner_fec, 3);

        activity.findViewById(R.id.btn_enter_room).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrroGatewayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gw-1", intent.getStringExtra(Constant.DEVICE_ID));
        assertEquals("project-1", intent.getStringExtra(Constant.PROJECT_ID));
        assertEquals("secret", intent.getStringExtra(Constant.PASSWORD));
        assertEquals("127.0.0.1:9000", intent.getStringExtra(Constant.SERVER_URL));
        assertEquals("127.0.0.1:9001", intent.getStringExtra(Constant.RTC_URL));
        // Public mode, because no menu item was picked.
        assertEquals(Constant.PUBLIC_MODE, intent.getStringExtra(Constant.CLOUD_MODE));
        assertEquals(4, intent.getIntExtra(Constant.RESOLUTION, -1));
        assertEquals(1, intent.getIntExtra(Constant.CAMERA, -1));
        // FEC position 3 arrives in the intent as 30, while the resolution and camera extras pass
        // their positions unchanged.
        assertEquals(30, intent.getIntExtra(Constant.FEC, -1));

        assertEquals("gw-1", TrroSP.getDeviceId(context));
        assertEquals("project-1", TrroSP.getProjectId(context));
        assertEquals("secret", TrroSP.getPassword(context));
        assertEquals("127.0.0.1:9000", TrroSP.getServerUrl(context));
        assertEquals("127.0.0.1:9001", TrroSP.getRTCUrl(context));
        assertEquals(4, TrroSP.getResolution(context));
        assertEquals(1, TrroSP.getCamera(context));
        // The store keeps the FEC position 3, not the 30 sent in the intent.
        assertEquals(3, TrroSP.getFec(context));
    }

    @Test
    public void backControlFinishes() {
        GatewayEnterActivity activity = launch();
        // The back icon only finishes the screen.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
