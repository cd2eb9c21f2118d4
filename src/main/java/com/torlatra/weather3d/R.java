package com.torlatra.weather3d;

/**
 * Manually filled resource ids.
 */
public final class R {
    public static final class array {
        public static int langTitles = 2131034112;
        public static int langValues = 2131034113;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static int app_icon = 2130837504;
        public static int wi_clear = 2130837505;
        public static int wi_fog = 2130837506;
        public static int wi_hi = 2130837507;
        public static int wi_hi_hail = 2130837508;
        public static int wi_hi_rain = 2130837509;
        public static int wi_hi_sleet = 2130837510;
        public static int wi_hi_snow = 2130837511;
        public static int wi_hi_storm = 2130837512;
        public static int wi_low = 2130837513;
        public static int wi_low_rain = 2130837514;
        public static int wi_low_sleet = 2130837515;
        public static int wi_low_snow = 2130837516;
        public static int wi_med = 2130837517;
        public static int wi_med_hail = 2130837518;
        public static int wi_med_rain = 2130837519;
        public static int wi_med_sleet = 2130837520;
        public static int wi_med_snow = 2130837521;
        public static int wi_med_storm = 2130837522;
        public static int wi_unknown = 2130837523;
    }

    public static final class id {
        public static int widget_image_view = 2131230721;
        public static int widget_layout = 2131230720;
    }

    public static final class layout {
        public static int widget = 2130903040;
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int label_default = 2131099649;
        public static int crash_notif_ticker_text = 2131099650;
        public static int crash_notif_title = 2131099651;
        public static int crash_notif_text = 2131099652;
        public static int crash_dialog_text = 2131099653;
        public static int crash_dialog_comment_prompt = 2131099654;
        public static int crash_dialog_ok_toast = 2131099655;
        public static int apsalar_statistics_suggestion = 2131099656;
        public static int log_collector_suggestion_to_install = 2131099657;
        public static int log_collector_instruction = 2131099658;
        public static int share_using = 2131099659;
        public static int prefs_category_update = 2131099660;
        public static int prefs_category_appearance = 2131099661;
        public static int prefs_category_utils = 2131099662;
        public static int prefs_category_about = 2131099663;
        public static int pref_update_launch_interval = 2131099664;
        public static int pref_30mins = 2131099665;
        public static int pref_1hour = 2131099666;
        public static int pref_Nhours = 2131099667;
        public static int pref_update_mode = 2131099668;
        public static int pref_update_mode_never = 2131099669;
        public static int pref_update_mode_wi_fi = 2131099670;
        public static int pref_update_mode_always = 2131099671;
        public static int pref_check_current_location_interval = 2131099672;
        public static int pref_apsalar_statistics_enabled = 2131099673;
        public static int pref_apsalar_statistics_enabled_summary = 2131099674;
        public static int pref_version = 2131099675;
        public static int pref_facebook = 2131099676;
        public static int pref_blog = 2131099677;
        public static int pro_only = 2131099678;
        public static int pref_weather_provider = 2131099679;
        public static int prefs_weather_providers = 2131099680;
        public static int message_make_translation = 2131099681;
        public static int pref_help_to_translate_title = 2131099682;
        public static int pref_help_to_translate_summary = 2131099683;
        public static int pref_lang_title = 2131099684;
        public static int pref_lang_dialog_title = 2131099685;
    }

    public static final class style {
        public static int AppTheme = 2131165184;
    }

    public static final class xml {
        public static int w3d_appwidget_info = 2130968576;
        public static int w3d_settings = 2130968577;
    }
}
