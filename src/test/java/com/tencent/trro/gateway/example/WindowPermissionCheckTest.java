/*
 * Tests, under Robolectric, the overlay-permission helper in two steps: the check either passes
 * quietly or shows a toast and opens the overlay settings screen for a result, and the result
 * handler reports the outcome to a listener. ShadowSettings is switched before each call to choose
 * the branch.
 */
package com.tencent.trro.gateway.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WindowPermissionCheckTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void overlayCheckAsksForTheSettingOnlyWhenMissing() {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(WindowPermissionCheck.checkPermission(activity));
        // With overlays allowed, nothing may be started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(WindowPermissionCheck.checkPermission(activity));
        assertEquals("\u5f53\u524d\u65e0\u6743\u9650\uff0c\u8bf7\u6388\u6743", ShadowToast.getTextOfLatestToast());
        // Request code 0 here is the code the result handler is later fed in the second test.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
    }

    @Test
    public void settingsResultReportsTheAnswerToTheListener() {
        // An array lets the anonymous listener count calls, since captured locals must be
        // effectively final; slot 0 counts successes, slot 1 failures.
        int[] answers = new int[2];
        WindowPermissionCheck.OnWindowPermissionListener listener = new WindowPermissionCheck.OnWindowPermissionListener() {
            @Override
            public void onSuccess() {
                answers[0]++;
            }

            @Override
            public void onFailure() {
                answers[1]++;
            }
        };

        ShadowSettings.setCanDrawOverlays(false);
        WindowPermissionCheck.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null, listener);
        assertEquals("\u6388\u6743\u5931\u8d25", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers[1]);

        ShadowSettings.setCanDrawOverlays(true);
        WindowPermissionCheck.onActivityResult(activity, 0, Activity.RESULT_OK, null, listener);
        assertEquals("\u6388\u6743\u6210\u529f", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers[0]);

        // Request code 1 does not match the 0 used by the check, so both counters stay at 1.
        WindowPermissionCheck.onActivityResult(activity, 1, Activity.RESULT_OK, null, listener);
        assertEquals(1, answers[0]);
        assertEquals(1, answers[1]);
    }
}
