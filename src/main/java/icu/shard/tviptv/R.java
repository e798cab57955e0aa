package icu.shard.tviptv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131034112;
        public static int ic_launcher_background = 2131034198;
        public static int ic_launcher_foreground = 2131034199;
    }

    public static final class id {
        private id() {
        }

        public static int info_bar = 2131165292;
        public static int info_logo = 2131165293;
        public static int info_name = 2131165294;
        public static int info_speed = 2131165295;
        public static int list_container = 2131165301;
        public static int list_overlay = 2131165302;
        public static int list_scroll = 2131165303;
        public static int loading_overlay = 2131165304;
        public static int loading_text = 2131165305;
        public static int message_hint = 2131165308;
        public static int message_overlay = 2131165309;
        public static int message_title = 2131165310;
        public static int player_view = 2131165319;
        public static int unstable_badge = 2131165344;
        public static int update_hint = 2131165345;
        public static int update_overlay = 2131165346;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131296256;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492865;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131558400;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131689472;
    }
}
