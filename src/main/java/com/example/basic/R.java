package com.example.basic;

public final class R {
    private R() {}

    public static final class color {
        public static final int common_edit_solid = 0x7f06002e;
        public static final int common_edit_stroke = 0x7f06002f;
        public static final int common_green_bg = 0x7f060030;
        public static final int common_radio_select = 0x7f060031;
        public static final int common_raido_select_off = 0x7f060032;
        private color() {}
    }

    public static final class drawable {
        public static final int common_button_bg = 0x7f070082;
        public static final int common_edit_bg = 0x7f070083;
        public static final int common_seekbar_style = 0x7f070084;
        public static final int common_seekbar_thumb = 0x7f070085;
        public static final int common_selector_radio_bg = 0x7f070086;
        private drawable() {}
    }

    public static final class mipmap {
        public static final int common_ic_back = 0x7f090000;
        public static final int common_user_portrait = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static final int common_please_input_roomid_and_userid = 0x7f0b0029;
        private string() {}
    }
}
