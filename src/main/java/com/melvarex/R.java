package com.melvarex;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int r_policy_url = 0x7f030000;
        public static int r_policy_url_desc = 0x7f030001;
        public static int r_refresh = 0x7f030002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040001;
        public static int app_restrictions = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f010003;
        public static int ic_launcher_fg = 0x7f010004;
        public static int logo = 0x7f010007;
        public static int ic_back = 0x7f010000;
        public static int ic_forward = 0x7f010001;
        public static int ic_refresh = 0x7f010005;
        public static int ic_home = 0x7f010002;
        public static int ic_shield = 0x7f010006;
    }
}
