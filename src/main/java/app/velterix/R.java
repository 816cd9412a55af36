package app.velterix;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2130771968;
        public static int accent_soft = 2130771969;
        public static int background = 2130771970;
        public static int border = 2130771971;
        public static int ink = 2130771972;
        public static int muted = 2130771973;
        public static int on_accent = 2130771974;
        public static int ripple_on_accent = 2130771975;
        public static int ripple_surface = 2130771976;
        public static int surface = 2130771977;
        private color() {}
    }

    public static final class drawable {
        public static int button_off = 2130837504;
        public static int button_on = 2130837505;
        public static int card = 2130837506;
        public static int dot_off = 2130837507;
        public static int dot_on = 2130837508;
        public static int ic_app = 2130837509;
        public static int ic_shield = 2130837510;
        public static int logo_badge = 2130837511;
        private drawable() {}
    }

    public static final class id {
        public static int auto_updates = 2130903040;
        public static int automatic = 2130903041;
        public static int explanation = 2130903042;
        public static int open_site = 2130903043;
        public static int power = 2130903044;
        public static int privacy = 2130903045;
        public static int root = 2130903046;
        public static int status = 2130903047;
        public static int status_light = 2130903048;
        public static int update_button = 2130903049;
        public static int update_card = 2130903050;
        public static int update_message = 2130903051;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2130968576;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131034113;
        public static int automatic_body = 2131034114;
        public static int explanation_error = 2131034115;
        public static int explanation_off = 2131034116;
        public static int explanation_on = 2131034117;
        public static int explanation_private_dns = 2131034118;
        public static int explanation_waiting = 2131034119;
        public static int hero = 2131034120;
        public static int notification_channel = 2131034121;
        public static int open_network_settings = 2131034122;
        public static int open_site = 2131034123;
        public static int open_site_unavailable = 2131034124;
        public static int privacy_body = 2131034125;
        public static int privacy_close = 2131034126;
        public static int privacy_link = 2131034127;
        public static int privacy_title = 2131034128;
        public static int status_connecting = 2131034129;
        public static int status_error = 2131034130;
        public static int status_off = 2131034131;
        public static int status_on = 2131034132;
        public static int status_private_dns = 2131034133;
        public static int status_waiting = 2131034134;
        public static int turn_off = 2131034135;
        public static int turn_on = 2131034136;
        public static int update_automatic = 2131034137;
        public static int update_available = 2131034138;
        public static int update_downloading = 2131034139;
        public static int update_install = 2131034140;
        public static int update_installing = 2131034141;
        public static int update_later = 2131034142;
        public static int update_permission_body = 2131034143;
        public static int update_permission_title = 2131034144;
        public static int update_privacy = 2131034145;
        public static int update_ready = 2131034146;
        public static int update_retry = 2131034147;
        public static int update_unavailable = 2131034148;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;
        public static int AppThemeBase = 2131099649;
        public static int PrivacyDialogTheme = 2131099650;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131165184;
        public static int locales_config = 2131165185;
        private xml() {}
    }

}
