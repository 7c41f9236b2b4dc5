package com.syvaria.family.miui.mms;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int download_later=0x7f060003;
        public static final int dl_failure_notification=0x7f06000a;
        public static final int invalid_destination=0x7f060004;
        public static final int message_queued=0x7f060002;
        public static final int no_subject=0x7f060008;
        public static final int service_message_not_found=0x7f060006;
        public static final int service_network_problem=0x7f060005;
        public static final int service_not_activated=0x7f060007;
        public static final int unknown_sender=0x7f060009;
        public static final int wap_push_title=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int mms_config=0x7f040000;
    }
}
