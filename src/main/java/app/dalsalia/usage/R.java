package app.dalsalia.usage;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_lime = 2131034156;
        public static int fill_end = 2131034259;
        public static int fill_mid = 2131034260;
        public static int fill_start = 2131034261;
        public static int glow_none = 2131034270;
        public static int glow_pink = 2131034271;
        public static int ink_900 = 2131034284;
        public static int picker_check_off = 2131035164;
        public static int picker_faint = 2131035165;
        public static int picker_ink = 2131035166;
        public static int picker_line = 2131035167;
        public static int picker_muted = 2131035168;
        public static int picker_press = 2131035169;
        public static int picker_scrim = 2131035170;
        public static int picker_soft = 2131035171;
        public static int picker_surface = 2131035172;
        public static int shield_ink = 2131035199;
        public static int shield_muted = 2131035200;
        public static int shield_page = 2131035201;
        public static int shield_press = 2131035202;
        public static int shield_soft = 2131035203;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int picker_check_off = 2131165443;
        public static int picker_check_on = 2131165444;
        public static int picker_handle = 2131165445;
        public static int picker_search = 2131165446;
        public static int picker_search_icon = 2131165447;
        public static int picker_sheet = 2131165448;
        public static int picker_soft_pill = 2131165449;
        public static int picker_step = 2131165450;
        public static int picker_tick = 2131165451;
        public static int shield_button_close = 2131165456;
        public static int shield_button_window = 2131165457;
        public static int shield_glow = 2131165458;
    }

    public static final class font {
        private font() {
        }

        public static int plus_jakarta_sans = 2131230720;
        public static int plus_jakarta_sans_bold = 2131230721;
        public static int plus_jakarta_sans_extrabold = 2131230722;
        public static int plus_jakarta_sans_medium = 2131230723;
        public static int plus_jakarta_sans_regular = 2131230724;
        public static int plus_jakarta_sans_semibold = 2131230725;
    }

    public static final class id {
        private id() {
        }

        public static int feed_back = 2131296474;
        public static int feed_close = 2131296475;
        public static int feed_subtitle = 2131296476;
        public static int feed_title = 2131296477;
        public static int help_app_info = 2131296507;
        public static int help_body = 2131296508;
        public static int help_note = 2131296509;
        public static int help_scrim = 2131296510;
        public static int help_step1 = 2131296511;
        public static int help_step2 = 2131296512;
        public static int help_step3 = 2131296513;
        public static int help_title = 2131296514;
        public static int help_usage = 2131296515;
        public static int lock_close = 2131296557;
        public static int lock_extra = 2131296558;
        public static int lock_subtitle = 2131296559;
        public static int lock_title = 2131296560;
        public static int picker_app_check = 2131296677;
        public static int picker_app_icon = 2131296678;
        public static int picker_app_label = 2131296679;
        public static int picker_cancel = 2131296680;
        public static int picker_count = 2131296681;
        public static int picker_done = 2131296682;
        public static int picker_empty = 2131296683;
        public static int picker_list = 2131296684;
        public static int picker_root = 2131296685;
        public static int picker_scrim = 2131296686;
        public static int picker_search = 2131296687;
        public static int picker_sheet = 2131296688;
        public static int picker_title = 2131296689;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_access_help = 2131492892;
        public static int activity_feed_blocked = 2131492893;
        public static int activity_lock = 2131492894;
        public static int activity_picker = 2131492895;
        public static int item_picker_app = 2131492918;
    }

    public static final class string {
        private string() {
        }

        public static int alert_limit_body = 2131820572;
        public static int alert_limit_body_priced = 2131820573;
        public static int alert_limit_title = 2131820574;
        public static int alert_lock_ended_body = 2131820575;
        public static int alert_lock_ended_title = 2131820576;
        public static int alert_lock_ended_title_many = 2131820577;
        public static int alert_over_body = 2131820578;
        public static int alert_over_body_rate = 2131820579;
        public static int alert_over_title = 2131820580;
        public static int alert_warn80_body = 2131820581;
        public static int alert_warn80_title = 2131820582;
        public static int alerts_channel = 2131820583;
        public static int enforcement_channel = 2131820660;
        public static int enforcement_text = 2131820661;
        public static int enforcement_title = 2131820662;
        public static int feed_back = 2131820669;
        public static int feed_close = 2131820670;
        public static int feed_service_description = 2131820671;
        public static int feed_service_summary = 2131820672;
        public static int feed_subtitle = 2131820673;
        public static int feed_title = 2131820674;
        public static int feed_title_singular = 2131820675;
        public static int help_a11y_body = 2131820683;
        public static int help_a11y_note = 2131820684;
        public static int help_a11y_step3 = 2131820685;
        public static int help_a11y_title = 2131820686;
        public static int help_body = 2131820687;
        public static int help_note = 2131820688;
        public static int help_open_accessibility = 2131820689;
        public static int help_open_app_info = 2131820690;
        public static int help_open_usage = 2131820691;
        public static int help_step1 = 2131820692;
        public static int help_step2 = 2131820693;
        public static int help_step3 = 2131820694;
        public static int help_title = 2131820695;
        public static int lock_close = 2131820702;
        public static int lock_end = 2131820703;
        public static int lock_extra_free = 2131820704;
        public static int lock_extra_priced = 2131820705;
        public static int lock_subtitle_bedtime = 2131820706;
        public static int lock_subtitle_capped = 2131820707;
        public static int lock_subtitle_hard = 2131820708;
        public static int lock_subtitle_no_rate = 2131820709;
        public static int lock_subtitle_priced = 2131820710;
        public static int lock_subtitle_soft = 2131820711;
        public static int lock_title_bedtime = 2131820712;
        public static int lock_title_limit = 2131820713;
        public static int lock_title_lock = 2131820714;
        public static int picker_cancel = 2131820830;
        public static int picker_done = 2131820831;
        public static int picker_done_count = 2131820832;
        public static int picker_empty = 2131820833;
        public static int picker_search = 2131820834;
        public static int picker_selected = 2131820835;
        public static int picker_state_off = 2131820836;
        public static int picker_state_on = 2131820837;
        public static int picker_title = 2131820838;
    }

    public static final class style {
        private style() {
        }

        public static int DalsaLiaHelpStep = 2131886438;
        public static int DalsaLiaPicker = 2131886439;
    }

    public static final class xml {
        private xml() {
        }

        public static int feed_block_service = 2132017152;
    }
}
