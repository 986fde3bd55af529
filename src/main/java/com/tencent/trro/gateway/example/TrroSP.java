/*
 * Stores gateway settings in one private SharedPreferences file under fixed keys. Each field has a
 * static setter and getter pair, and every call opens the same "trro_sp" file with MODE_PRIVATE,
 * so values written by any caller are seen by all others in the app. Setters use apply(), which
 * updates the in-memory copy at once and writes to disk in the background without reporting
 * failure. Getters return a fixed default when the key was never set. The gateway activity reads
 * the audio and hardware-encoder switches from here when it builds its session options.
 */
package com.tencent.trro.gateway.example;

import android.content.Context;
import android.content.SharedPreferences;

public class TrroSP {
    /**
     * Keys within the shared file; renaming one makes earlier saved values unreachable, because
     * getters fall back to their defaults.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_CAMERA = "camera";
    private static final String KEY_FEC = "fec";
    private static final String KEY_GATEWAY_ID = "gateway_id";
    private static final String KEY_AUDIO_SWITCH = "audio_switch";
    private static final String KEY_HARDWARE_ENCODER_SWITCH = "hardware_encoder_switch";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_RTC_URL = "rtc_url";
    /**
     * The single preference file name shared by every accessor.
     */
    private static final String TRRO_SP_NAME = "trro_sp";

    public static void setDeviceId(Context context, String deviceId) {
        // apply() returns without waiting for the disk write, so a value is readable from any
        // getter right after the call.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.apply();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no device id was saved.
        return preferences.getString(KEY_DEVICE_ID, "");
    }

    public static void setGWId(Context context, String gwId) {
        // Stored under its own key, separate from the device id.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GATEWAY_ID, gwId);
        editor.apply();
    }

    public static String getGWId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no id was saved under this key.
        return preferences.getString(KEY_GATEWAY_ID, "");
    }

    public static void setProjectId(Context context, String projectId) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PROJECT_ID, projectId);
        editor.apply();
    }

    public static String getProjectId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no project id was saved.
        return preferences.getString(KEY_PROJECT_ID, "");
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }

    public static String getPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no password was saved.
        return preferences.getString(KEY_PASSWORD, "");
    }

    public static void setResolution(Context context, int resolution) {
        // Stored as an int index, the same kind of index the gateway activity switches on to pick
        // a stream size.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_RESOLUTION, resolution);
        editor.apply();
    }

    public static int getResolution(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // When unset this gives 3, which the activity's size switch sends to its default branch of
        // 720x1280.
        return preferences.getInt(KEY_RESOLUTION, 3);//默认720P
    }

    public static void setCamera(Context context, int camera) {
        // Stored as a plain int index with no range check.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_CAMERA, camera);
        editor.apply();
    }
    public static int getCamera(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // When unset this gives 0.
        return preferences.getInt(KEY_CAMERA, 0);
    }

    public static void setFec(Context context, int fec) {
        // Stored as an int; the activity enables FEC only when its rate is above 0.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_FEC, fec);
        editor.apply();
    }
    public static int getFec(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // With this default the FEC rate is 0, which means FEC is turned off in the activity's
        // options.
        return preferences.getInt(KEY_FEC, 0);//默认0
    }

    public static void setServerUrl(Context context, String serverUrl) {
        // Kept as one "host:port" string; the activity splits it on ':' when it uses an address.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SERVER_URL, serverUrl);
        editor.apply();
    }

    public static String getServerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no server address was saved.
        return preferences.getString(KEY_SERVER_URL, "");
    }

    public static void setRTCUrl(Context context, String rtcUrl) {
        // Kept in the same "host:port" form as the server address.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_RTC_URL, rtcUrl);
        editor.apply();
    }

    public static String getRTCUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Gives an empty string when no RTC address was saved.
        return preferences.getString(KEY_RTC_URL, "");
    }

    public static void setAudioSwitch(Context context, boolean isEnabled) {
        // One flag that the activity applies to audio enable, external audio and audio receive
        // together.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_AUDIO_SWITCH, isEnabled);
        editor.apply();
    }

    public static boolean getAudioSwitch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Audio stays off until it is turned on explicitly.
        return preferences.getBoolean(KEY_AUDIO_SWITCH, false);
    }

    public static void setHardwareEncoderSwitch(Context context, boolean isEnabled) {
        // Decides between the hardware and software encoder protocol for the stream.
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HARDWARE_ENCODER_SWITCH, isEnabled);
        editor.apply();
    }

    public static boolean getHardwareEncoderSwitch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRRO_SP_NAME, Context.MODE_PRIVATE);
        // Unlike the audio switch, this one defaults to true, so the hardware encoder protocol is
        // used when it was never set.
        return preferences.getBoolean(KEY_HARDWARE_ENCODER_SWITCH, true);
    }
}
