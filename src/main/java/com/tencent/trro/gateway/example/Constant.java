/*
 * Shared string constants: the two cloud-mode values that GatewayEnterActivity offers as menu
 * titles and keeps in mCloudMode, and the key names under which it puts the entered settings into
 * the Intent that starts TrroGatewayActivity.
 */
package com.tencent.trro.gateway.example;

/**
 * All fields are static final String literals, so the compiler inlines them into callers. Changing
 * a key's value changes the extra name GatewayEnterActivity writes, and whatever reads that extra
 * must use the same constant.
 */
public class Constant {
    // 云模式：私有云
    public static final String PRIVATE_MODE = "private";
    // 云模式：公有云
    public static final String PUBLIC_MODE = "public";

    // 网关ID
    public static final String GATEWAY_ID = "gateway_id";
    // 设备ID
    public static final String DEVICE_ID = "device_id";
    // 设备名称
    public static final String DEVICE_NAME = "device_name";

    // 项目ID
    public static final String PROJECT_ID = "project_id";
    // 密码
    public static final String PASSWORD = "password";

    // 服务器URL
    public static final String SERVER_URL = "server_url";
    // RTC服务器URL
    public static final String RTC_URL = "rtc_url";

    // 私有 或 公有 模式
    public static final String CLOUD_MODE = "cloud_mode";

    // 视频分辨率
    public static final String RESOLUTION = "resolution";
    // 摄像头
    public static final String CAMERA = "camera";
    // 音频开关
    public static final String AUDIO_SWITCH = "audio_switch";
    // 硬件编码开关
    public static final String HARDWARE_ENCODER_SWITCH = "hardware_encoder_switch";
    // FEC
    public static final String FEC = "fec";

    public static final String TRRO_SP = "trro_sp";
}
