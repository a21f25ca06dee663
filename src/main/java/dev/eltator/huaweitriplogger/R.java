package dev.eltator.huaweitriplogger;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050002;
        public static int purple_200 = 0x7f050012;
        public static int purple_500 = 0x7f050013;
        public static int purple_700 = 0x7f050014;
        public static int teal_200 = 0x7f050015;
        public static int teal_700 = 0x7f050016;
        public static int white = 0x7f050019;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f070001;
        public static int ic_launcher_background = 0x7f070020;
        public static int ic_launcher_foreground = 0x7f070021;
        public static int triplogger_wordmark = 0x7f070042;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;

        private string() {}
    }

    public static final class style {
        public static int Theme_TripLogger = 0x7f0d000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;

        private xml() {}
    }
}
