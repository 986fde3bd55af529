/*
 * Configuration for a device and its video streams. Gson annotations tie each exposed field to a
 * snake_case JSON key, so a Gson instance that honors @Expose can map this object to and from
 * JSON. Builder fills in top-level defaults, and StreamsConfig.Builder does the same for each
 * stream, which then goes into the streamsConfigs array. Most integer flags take the 0/1 constants
 * declared at the top, and codec values become Android MIME types through codec2MimeType.
 */
package com.tencent.trro.api;

import android.media.MediaFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrroOptions {

    // 设备视频编码格式
    public static final int CODEC_H264 = 0;
    public static final int CODEC_H265 = 1;
    public static final int CODEC_AV1 = 2;
    // 设备音频控制
    public static final int AUDIO_DISABLE = 0;
    public static final int AUDIO_ENABLE = 1;
    // 设备摄像头
    public static final int CAMERA_TYPE_FRONT = 0;
    public static final int CAMERA_TYPE_BACK = 1;
    // SDK 云端连接类型
    public static final String CLOUD_MOD_PUBLIC = "public";
    public static final String CLOUD_MOD_PRIVATE = "private";
    // SDK 编码控制
    public static final String PROTOCOL_SOFTWARE_ENCODER = "outside";   // 软件编码
    /**
     * Values for StreamsConfig.protocol; StreamsConfig.Builder starts with the hardware value.
     */
    public static final String PROTOCOL_HARDWARE_ENCODER = "outenc";    // 硬件编码
    /**
     * Values for fecEnable; both the field initializer and Builder start with FEC_DISABLE.
     */
    public static final int FEC_DISABLE = 0;
    public static final int FEC_ENABLE = 1;
    /**
     * A third value for StreamsConfig.camera, alongside CAMERA_TYPE_FRONT and CAMERA_TYPE_BACK.
     */
    public static final int CAMERA_TYPE_EXTERNAL = 2;    // 外部视频源

    /**
     * File name that initCertificate appends to a directory path and that getCertificateFileName
     * returns.
     */
    private static final String CER_NAME = "device.pem";

    /**
     * Expected to hold CLOUD_MOD_PUBLIC or CLOUD_MOD_PRIVATE, but nothing here checks it; Builder
     * sets the public value.
     */
    @Expose
    @SerializedName("cloud_mode")
    public String cloudMode;
    @Expose
    @SerializedName("device_id")
    public String deviceId;
    @Expose
    @SerializedName("device_name")
    public String deviceName;
    /**
     * Builder sets deviceStreams and maxStreams to 1, but a bare new TrroOptions(), or JSON
     * without these keys, leaves them at 0.
     */
    @Expose
    @SerializedName("device_streams")
    public int deviceStreams;
    @Expose
    @SerializedName("max_streams")
    public int maxStreams;                 // 最大推流数
    @Expose
    @SerializedName("password")
    public String password;
    @Expose
    @SerializedName("projectid")
    public String projectid;
    @Expose
    @SerializedName("sdk_mode")
    public String sdkMode;
    /**
     * Builder never sets a default here, so it stays null unless streamConfigs is called; the
     * array reference is stored as given.
     */
    @Expose
    @SerializedName("streams_config")
    public StreamsConfig[] streamsConfigs;

    /**
     * Normally filled by initCertificate rather than set directly.
     */
    @Expose
    @SerializedName("certificate")
    public String certificate;
    @Expose
    @SerializedName("log_enable")
    public int logEnable;                  // 日志开关
    /**
     * Only this initializer sets the field, since Builder has no setter for it; JSON can still
     * override it.
     */
    @Expose
    @SerializedName("use_local_conf")
    public int useLocalConf = 1;
    /**
     * Set through initOutputPath.
     */
    @Expose
    @SerializedName("output_path")
    public String outputPath;

    /**
     * Builder sets the RTC and server endpoints explicitly to null and 0.
     */
    @Expose
    @SerializedName("rtc_server_ip")
    public String rtcServerIp;             // RTC SERVER IP
    @Expose
    @SerializedName("rtc_server_port")
    public int rtcServerPort;              // RTC SERVER 端口号

    @Expose
    @SerializedName("server_ip")
    public String serverIp;                // 服务器 IP
    @Expose
    @SerializedName("server_port")
    public int serverPort;                 // 服务器 端口号

    /**
     * isAudioEnable compares this to AUDIO_ENABLE, so any value other than 1, such as 2, reads as
     * disabled.
     */
    @Expose
    @SerializedName("audio_enable")
    public int audioEnable;    // 上行音频控制
    @Expose
    @SerializedName("audio_receive")
    public int audioReceive;    // 下行音频控制
    @Expose
    @SerializedName("audio_exteranl")
    public int audioExternal;    // 是否使用外部音频采集

    @Expose
    @SerializedName("fec_enable")
    public int fecEnable = 0;    // 是否开启FEC

    /**
     * The default of 30 is repeated in Builder, so a bare instance and a built one agree.
     */
    @Expose
    @SerializedName("down_fec_rate")
    public int downFecRate = 30;    // 下行FEC比率

    /**
     * The default label shares a branch with CODEC_H264, so an unknown code such as 5 returns the
     * AVC MIME type instead of failing.
     */
    public static String codec2MimeType(int codec) {
        switch (codec) {
            case CODEC_H264:
            default:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case CODEC_H265:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case CODEC_AV1:
                return MediaFormat.MIMETYPE_VIDEO_AV1;
        }
    }

    public static String getCertificateFileName() {
        return CER_NAME;
    }

    public String getCloudMode() {
        return cloudMode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceStreams() {
        return deviceStreams;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectid() {
        return projectid;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    public StreamsConfig[] getStreamsConfigs() {
        return streamsConfigs;
    }

    /**
     * The name is concatenated with no separator, so the path must end in one: "/data/files/"
     * gives "/data/files/device.pem", while "/data/files" gives "/data/filesdevice.pem".
     */
    public void initCertificate(String path) {
        certificate = path + CER_NAME;
    }

    public void initOutputPath(String path) {
        outputPath = path;
    }

    public boolean isAudioEnable() {
        return audioEnable == AUDIO_ENABLE;
    }

    /**
     * Returns the raw int flag, not a boolean.
     */
    public int isLogEnable() {
        return logEnable;
    }

    /**
     * Each Builder wraps one TrroOptions instance. build returns that same instance rather than a
     * copy, so calling a setter after build changes the object already returned, and calling build
     * twice yields one shared object.
     */
    public static class Builder {
        /**
         * Created in the constructor and mutated by every setter.
         */
        private TrroOptions mOptions;

        public Builder() {
            mOptions = new TrroOptions();
            mOptions.cloudMode = CLOUD_MOD_PUBLIC;
            // Default SDK mode string, overridden by setSdkMode.
            mOptions.sdkMode = "server2";
            mOptions.logEnable = 0;
            mOptions.deviceStreams = 1;
            mOptions.maxStreams = 1;
            mOptions.serverIp = null;
            mOptions.serverPort = 0;
            mOptions.rtcServerIp = null;
            mOptions.rtcServerPort = 0;
            mOptions.audioEnable = AUDIO_DISABLE;
            // By default the device does not send audio, receives audio and does not use external
            // audio capture.
            mOptions.audioReceive = AUDIO_ENABLE;
            mOptions.audioExternal = AUDIO_DISABLE;
            mOptions.fecEnable = FEC_DISABLE;
            mOptions.downFecRate = 30;
        }

        public Builder setMaxStreams(int maxStreams) {
            mOptions.maxStreams = maxStreams;
            return this;
        }

        public Builder deviceStreams(int deviceStreams) {
            mOptions.deviceStreams = deviceStreams;
            return this;
        }

        public Builder streamConfigs(StreamsConfig[] streamsConfigs) {
            mOptions.streamsConfigs = streamsConfigs;
            return this;
        }

        public Builder logEnable(int logEnable) {
            mOptions.logEnable = logEnable;
            return this;
        }

        public Builder serverIp(String serverIP) {
            mOptions.serverIp = serverIP;
            return this;
        }

        public Builder serverPort(int serverPort) {
            mOptions.serverPort = serverPort;
            return this;
        }

        public Builder rtcServerIp(String serverIP) {
            mOptions.rtcServerIp = serverIP;
            return this;
        }

        public Builder rtcServerPort(int serverPort) {
            mOptions.rtcServerPort = serverPort;
            return this;
        }

        public Builder deviceName(String deviceName) {
            mOptions.deviceName = deviceName;
            return this;
        }

        public Builder projectid(String projectId) {
            mOptions.projectid = projectId;
            return this;
        }

        public Builder cloudMode(String cloudMode) {
            mOptions.cloudMode = cloudMode;
            return this;
        }

        public Builder setSdkMode(String mode) {
            mOptions.sdkMode = mode;
            return this;
        }

        public Builder password(String password) {
            mOptions.password = password;
            return this;
        }

        public Builder deviceId(String deviceID) {
            mOptions.deviceId = deviceID;
            return this;
        }

        public Builder audioEnable(int enable) {
            mOptions.audioEnable = enable;
            return this;
        }

        public Builder audioReceive(int enable) {
            mOptions.audioReceive = enable;
            return this;
        }

        public Builder audioExternal(int enable) {
            mOptions.audioExternal = enable;
            return this;
        }

        public Builder fecEnable(int enable) {
            mOptions.fecEnable = enable;
            return this;
        }

        public Builder downFecRate(int rate) {
            mOptions.downFecRate = rate;
            return this;
        }

        public TrroOptions build() {
            return mOptions;
        }
    }

    /**
     * Settings for one video stream. codec takes the CODEC_* constants, camera takes the
     * CAMERA_TYPE_* constants and protocol takes the PROTOCOL_* strings.
     */
    public static class StreamsConfig {
        @Expose
        @SerializedName("fps")
        public int fps;
        @Expose
        @SerializedName("bps")
        public int bps;
        @Expose
        @SerializedName("codec")        // 视频编码 CODEC_H264/CODEC_H265/CODEC_AV1
        public int codec;
        @Expose
        @SerializedName("height")
        public int height;
        @Expose
        @SerializedName("width")
        public int width;
        @Expose
        @SerializedName("camera")
        public int camera;
        @Expose
        @SerializedName("protocol")
        public String protocol;
        @Expose
        @SerializedName("rotation")
        public int rotation;

        public int getBps() {
            return bps;
        }

        public int getCamera() {
            return camera;
        }

        public int getCodec() {
            return codec;
        }

        public int getFps() {
            return fps;
        }

        public int getHeight() {
            return height;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getRotation() {
            return rotation;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            // Prints six of the eight fields; codec and rotation are not included.
            return "StreamsConfig{" +
                    "fps=" + fps +
                    ", bps=" + bps +
                    ", width=" + width +
                    ", height=" + height +
                    ", camera=" + camera +
                    ", protocol=" + protocol +
                    '}';
        }

        /**
         * Like the outer Builder, it mutates and returns a single StreamsConfig, so setters called
         * after build still affect the built object.
         */
        public static class Builder {
            private StreamsConfig mConfig;

            public Builder() {
                mConfig = new StreamsConfig();
                // Defaults are hardware encoding, 15 fps, a 720x1280 frame (width smaller than
                // height), the front camera, no rotation and H.264. bps stays at 0 unless bps() is
                // called.
                mConfig.protocol = PROTOCOL_HARDWARE_ENCODER;
                mConfig.fps = 15;
                mConfig.width = 720;
                mConfig.height = 1280;
                mConfig.camera = CAMERA_TYPE_FRONT;
                mConfig.rotation = 0;
                mConfig.codec = CODEC_H264;
            }

            /**
             * Setters return this so calls can be chained before build.
             */
            public Builder bps(int bps) {
                mConfig.bps = bps;
                return this;
            }

            public StreamsConfig build() {
                return mConfig;
            }

            public Builder camera(int camera) {
                mConfig.camera = camera;
                return this;
            }

            public Builder codec(int codec) {
                mConfig.codec = codec;
                return this;
            }

            public Builder fps(int fps) {
                mConfig.fps = fps;
                return this;
            }

            public Builder height(int height) {
                mConfig.height = height;
                return this;
            }

            public Builder protocol(String protocol) {
                mConfig.protocol = protocol;
                return this;
            }

            public Builder rotation(int rotation) {
                mConfig.rotation = rotation;
                return this;
            }

            public Builder width(int width) {
                mConfig.width = width;
                return this;
            }
        }
    }

    /**
     * Permission levels as plain ints: 0 for guest and 1 for master.
     */
    public static class TrroPermission {
        public static int kPermissionGuest = 0;
        public static int kPermissionMaster = 1;
    }
}
