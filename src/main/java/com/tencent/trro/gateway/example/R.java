package com.tencent.trro.gateway.example;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int camera = 0x7f030000;
        public static final int fec = 0x7f030001;// FEC
        public static final int resolution = 0x7f030002;// 分辨率

        private array() {
        }
    }

    public static final class color {
        public static final int black = 0x7f060021;
        public static final int purple_200 = 0x7f0602dc;
        public static final int purple_500 = 0x7f0602dd;
        public static final int purple_700 = 0x7f0602de;
        public static final int rl_main_bg = 0x7f0602e1;
        public static final int teal_200 = 0x7f0602ec;
        public static final int teal_700 = 0x7f0602ed;
        public static final int videocall_green_bg = 0x7f0602f0;
        public static final int videocall_title_bg = 0x7f0602f1;
        public static final int white = 0x7f0602f2;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f080090;
        public static final int ic_launcher_foreground = 0x7f080091;

        public static final int selector_thumb = 0x7f0800e1;
        public static final int selector_track = 0x7f0800e2;

        private drawable() {
        }
    }

    public static final class id {
        public static final int audio_switch = 0x7f090053;
        public static final int btn_enter_room = 0x7f090063;
        public static final int btn_send_msg = 0x7f090064;
        public static final int et_input_deviceid = 0x7f0900b5;// 输入设备ID
        public static final int et_input_password = 0x7f0900b6;// 输入项目密码
        public static final int et_input_project_id = 0x7f0900b7;// 输入项目id
        public static final int et_input_rtc_url = 0x7f0900b8;
        public static final int et_input_server_url = 0x7f0900b9;
        public static final int hardware_encoder_switch = 0x7f0900d6;
        public static final int iv_back = 0x7f0900eb;
        public static final int ll_camera = 0x7f0900f8;
        public static final int ll_deviceid_info = 0x7f0900f9;
        public static final int ll_fec = 0x7f0900fa;// FEC
        public static final int ll_password_info = 0x7f0900fb;
        public static final int ll_project_info = 0x7f0900fc;
        public static final int ll_resolution = 0x7f0900fd;// 分辨率
        public static final int ll_rtc_url_info = 0x7f0900fe;
        public static final int ll_url_info = 0x7f0900ff;
        public static final int rl_entrance_main = 0x7f09016d;
        public static final int spinner_camera = 0x7f0901a6;// 摄像头
        public static final int spinner_fec = 0x7f0901a7;// FEC
        public static final int spinner_video_resolution = 0x7f0901a8;// 分辨率
        public static final int txcvv_main = 0x7f0901ec;
        public static final int videocall_title = 0x7f0901f3;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f0c001c;
        public static final int gateway_activity_enter = 0x7f0c002d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0002;
        public static final int ic_launcher_round = 0x7f0e0003;
        public static final int videocall_float_logo = 0x7f0e0004;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f10001c;
        public static final int audio_switch = 0x7f10001e;// 音频开关
        public static final int hardware_encoder_switch = 0x7f10002f;
        public static final int videocall_audio_item = 0x7f1000a2;
        public static final int videocall_close_camera = 0x7f1000a3;
        public static final int videocall_close_encode_mirror = 0x7f1000a4;
        public static final int videocall_close_encode_rotate = 0x7f1000a5;
        public static final int videocall_close_mirror = 0x7f1000a6;
        public static final int videocall_close_mute_audio = 0x7f1000a7;
        public static final int videocall_close_rotate = 0x7f1000a8;
        public static final int videocall_close_screen_capturer = 0x7f1000a9;
        public static final int videocall_enter_room = 0x7f1000aa;
        public static final int videocall_mute_audio = 0x7f1000ab;
        public static final int videocall_open_camera = 0x7f1000ac;
        public static final int videocall_open_encode_mirror = 0x7f1000ad;// 开始编码镜像
        public static final int videocall_open_encode_rotate = 0x7f1000ae;
        public static final int videocall_open_mirror = 0x7f1000af;// 开始镜像
        public static final int videocall_open_rotate = 0x7f1000b0;// 开启旋转
        public static final int videocall_open_screen_capturer = 0x7f1000b1;
        public static final int videocall_please_input_camera = 0x7f1000b2;// 请输入摄像头
        public static final int videocall_please_input_fec = 0x7f1000b3;// 请输入FEC
        public static final int videocall_please_input_gatewayid = 0x7f1000b4;
        public static final int videocall_please_input_password = 0x7f1000b5;// 请输入密码
        public static final int videocall_please_input_projectid = 0x7f1000b6;// 请输入项目ID
        public static final int videocall_please_input_resolutioon = 0x7f1000b7;// 请输入分辨率
        public static final int videocall_please_input_roomid = 0x7f1000b8;
        public static final int videocall_please_input_rtr_server_url = 0x7f1000b9;
        public static final int videocall_please_input_server_url = 0x7f1000ba;// 请输入服务器URL
        public static final int videocall_please_input_userid = 0x7f1000bb;
        public static final int videocall_room_input_error_tip = 0x7f1000bc;
        public static final int videocall_roomid = 0x7f1000bd;
        public static final int videocall_title = 0x7f1000be;
        public static final int videocall_use_receiver = 0x7f1000bf;
        public static final int videocall_use_speaker = 0x7f1000c0;
        public static final int videocall_user_back_camera = 0x7f1000c1;
        public static final int videocall_user_front_camera = 0x7f1000c2;
        public static final int videocall_video_item = 0x7f1000c3;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_TRROGateway = 0x7f110268;

        private style() {
        }
    }
}
