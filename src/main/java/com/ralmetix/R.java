package com.ralmetix;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int rc_launcher_icon = 0x7f040015;
        public static int ralmetix_splash = 0x7f040016;
        public static int ralmetix_splash_en = 0x7f040017;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {
        public static int transparent = 0x7f020006;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int custom_notification_channel_description = 0x7f090009;
        public static int custom_notification_channel_name = 0x7f09000a;
        public static int notification_channel_description = 0x7f09000b;
        public static int notification_channel_name = 0x7f09000c;

        private string() {}
    }

    public static final class style {
        public static int Theme_RalmeTix = 0x7f0a0005;

        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0c0000;

        private xml() {}
    }
}
