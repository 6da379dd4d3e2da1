package com.zalvera.nativeservices.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int com_crashlytics_android_build_id = 2131755064;
        public static final int default_web_client_id = 2131755124;
        public static final int gcm_defaultSenderId = 2131755133;
        public static final int google_api_key = 2131755134;
        public static final int google_app_id = 2131755135;
        public static final int google_crash_reporting_api_key = 2131755136;
        public static final int google_storage_bucket = 2131755137;
        public static final int project_id = 2131755190;
    }
}
