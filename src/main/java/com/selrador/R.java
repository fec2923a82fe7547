package com.selrador;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771992;
        public static int pulse_animation = 2130771994;

        private anim() {
        }
    }

    public static final class drawable {
        public static int gradient_background = 2131165292;
        public static int icon = 2131165293;
        public static int pulse_circle = 2131165306;

        private drawable() {
        }
    }

    public static final class id {
        public static int loading = 2131230828;
        public static int loadingOverlay = 2131230829;
        public static int webview = 2131230912;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class raw {
        public static int loading = 2131492865;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131558447;
        public static int google_api_key = 2131558448;
        public static int google_app_id = 2131558449;
        public static int google_crash_reporting_api_key = 2131558450;
        public static int google_storage_bucket = 2131558451;
        public static int project_id = 2131558452;

        private string() {
        }
    }
}
