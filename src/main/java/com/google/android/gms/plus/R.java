package com.google.android.gms.plus;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130772298;
        public static final int circleCrop = 2130772213;
        public static final int colorScheme = 2130772299;
        public static final int imageAspectRatio = 2130772212;
        public static final int imageAspectRatioAdjust = 2130772211;
        public static final int scopeUris = 2130772300;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131689503;
        public static final int common_google_signin_btn_text_dark = 2131689618;
        public static final int common_google_signin_btn_text_dark_default = 2131689504;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689505;
        public static final int common_google_signin_btn_text_dark_focused = 2131689506;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689507;
        public static final int common_google_signin_btn_text_light = 2131689619;
        public static final int common_google_signin_btn_text_light_default = 2131689508;
        public static final int common_google_signin_btn_text_light_disabled = 2131689509;
        public static final int common_google_signin_btn_text_light_focused = 2131689510;
        public static final int common_google_signin_btn_text_light_pressed = 2131689511;
        public static final int common_plus_signin_btn_text_dark = 2131689620;
        public static final int common_plus_signin_btn_text_dark_default = 2131689512;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131689513;
        public static final int common_plus_signin_btn_text_dark_focused = 2131689514;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131689515;
        public static final int common_plus_signin_btn_text_light = 2131689621;
        public static final int common_plus_signin_btn_text_light_default = 2131689516;
        public static final int common_plus_signin_btn_text_light_disabled = 2131689517;
        public static final int common_plus_signin_btn_text_light_focused = 2131689518;
        public static final int common_plus_signin_btn_text_light_pressed = 2131689519;
    }

    public static final class dimen {}

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837599;
        public static final int common_google_signin_btn_icon_dark = 2130837600;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837601;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837602;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837603;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837604;
        public static final int common_google_signin_btn_icon_light = 2130837605;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837606;
        public static final int common_google_signin_btn_icon_light_focused = 2130837607;
        public static final int common_google_signin_btn_icon_light_normal = 2130837608;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837609;
        public static final int common_google_signin_btn_text_dark = 2130837610;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837611;
        public static final int common_google_signin_btn_text_dark_focused = 2130837612;
        public static final int common_google_signin_btn_text_dark_normal = 2130837613;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837614;
        public static final int common_google_signin_btn_text_light = 2130837615;
        public static final int common_google_signin_btn_text_light_disabled = 2130837616;
        public static final int common_google_signin_btn_text_light_focused = 2130837617;
        public static final int common_google_signin_btn_text_light_normal = 2130837618;
        public static final int common_google_signin_btn_text_light_pressed = 2130837619;
        public static final int common_ic_googleplayservices = 2130837620;
        public static final int common_plus_signin_btn_icon_dark = 2130837622;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837623;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837624;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837625;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837626;
        public static final int common_plus_signin_btn_icon_light = 2130837627;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837628;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837629;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837630;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837631;
        public static final int common_plus_signin_btn_text_dark = 2130837632;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837633;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837634;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837635;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837636;
        public static final int common_plus_signin_btn_text_light = 2130837637;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837638;
        public static final int common_plus_signin_btn_text_light_focused = 2130837639;
        public static final int common_plus_signin_btn_text_light_normal = 2130837640;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837641;
        public static final int ic_plusone_medium_off_client = 2130837694;
        public static final int ic_plusone_small_off_client = 2130837695;
        public static final int ic_plusone_standard_off_client = 2130837696;
        public static final int ic_plusone_tall_off_client = 2130837697;
    }

    public static final class id {
        public static final int adjust_height = 2131755065;
        public static final int adjust_width = 2131755066;
        public static final int auto = 2131755044;
        public static final int dark = 2131755078;
        public static final int icon_only = 2131755075;
        public static final int light = 2131755079;
        public static final int none = 2131755027;
        public static final int normal = 2131755023;
        public static final int standard = 2131755076;
        public static final int wide = 2131755077;
        public static final int wrap_content = 2131755043;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623942;
    }

    public static final class layout {}

    public static final class raw {}

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131296768;
        public static final int auth_google_play_services_client_google_display_name = 2131296769;
        public static final int common_google_play_services_api_unavailable_text = 2131296275;
        public static final int common_google_play_services_enable_button = 2131296276;
        public static final int common_google_play_services_enable_text = 2131296277;
        public static final int common_google_play_services_enable_title = 2131296278;
        public static final int common_google_play_services_install_button = 2131296279;
        public static final int common_google_play_services_install_text_phone = 2131296280;
        public static final int common_google_play_services_install_text_tablet = 2131296281;
        public static final int common_google_play_services_install_title = 2131296282;
        public static final int common_google_play_services_invalid_account_text = 2131296283;
        public static final int common_google_play_services_invalid_account_title = 2131296284;
        public static final int common_google_play_services_network_error_text = 2131296285;
        public static final int common_google_play_services_network_error_title = 2131296286;
        public static final int common_google_play_services_notification_ticker = 2131296287;
        public static final int common_google_play_services_restricted_profile_text = 2131296288;
        public static final int common_google_play_services_restricted_profile_title = 2131296289;
        public static final int common_google_play_services_sign_in_failed_text = 2131296290;
        public static final int common_google_play_services_sign_in_failed_title = 2131296291;
        public static final int common_google_play_services_unknown_issue = 2131296292;
        public static final int common_google_play_services_unsupported_text = 2131296293;
        public static final int common_google_play_services_unsupported_title = 2131296294;
        public static final int common_google_play_services_update_button = 2131296295;
        public static final int common_google_play_services_update_text = 2131296296;
        public static final int common_google_play_services_update_title = 2131296297;
        public static final int common_google_play_services_updating_text = 2131296298;
        public static final int common_google_play_services_updating_title = 2131296299;
        public static final int common_google_play_services_wear_update_text = 2131296300;
        public static final int common_open_on_phone = 2131296301;
        public static final int common_signin_button_text = 2131296302;
        public static final int common_signin_button_text_long = 2131296303;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772211, 2130772212, 2130772213};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772298, 2130772299, 2130772300};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {}
}
