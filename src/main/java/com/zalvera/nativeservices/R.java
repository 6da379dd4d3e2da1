package com.zalvera.nativeservices;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static final int com_zalvera_nativeservices_notification_settings_title = 2131755089;
        public static final int com_zalvera_nativeservices_notifications_preference_block = 2131755090;
        public static final int com_zalvera_nativeservices_notifications_preference_importance = 2131755091;
        public static final int com_zalvera_nativeservices_notifications_preference_sound = 2131755092;
        public static final int com_zalvera_nativeservices_notifications_preference_vibrate = 2131755093;
        public static final int com_zalvera_nativeservices_priority_high = 2131755094;
        public static final int com_zalvera_nativeservices_priority_low = 2131755095;
        public static final int com_zalvera_nativeservices_priority_medium = 2131755096;
        public static final int com_zalvera_nativeservices_priority_urgent = 2131755097;
        public static final int com_zalvera_nativeservices_rta_dialog_cancel = 2131755098;
        public static final int com_zalvera_nativeservices_rta_dialog_message = 2131755099;
        public static final int com_zalvera_nativeservices_rta_dialog_no = 2131755100;
        public static final int com_zalvera_nativeservices_rta_dialog_ok = 2131755101;
        public static final int com_zalvera_nativeservices_rta_dialog_title = 2131755102;
        public static final int com_zalvera_nativeservices_loading = 2131755088;
        public static final int com_zalvera_nativeservices_send = 2131755103;
        public static final int com_zalvera_nativeservices_share = 2131755104;
    }

    public static final class layout {
        private layout() {}

        public static final int list_item_single_choice = 2131492927;
    }

}
