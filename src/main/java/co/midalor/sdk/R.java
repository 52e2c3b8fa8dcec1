package co.midalor.sdk;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772057;
        public static final int adSizes = 2130772058;
        public static final int adUnitId = 2130772059;
        public static final int buttonSize = 2130772312;
        public static final int circleCrop = 2130772265;
        public static final int colorScheme = 2130772313;
        public static final int imageAspectRatio = 2130772264;
        public static final int imageAspectRatioAdjust = 2130772263;
        public static final int scopeUris = 2130772314;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558574;
        public static final int common_google_signin_btn_text_dark_default = 2131558401;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558402;
        public static final int common_google_signin_btn_text_dark_focused = 2131558403;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558404;
        public static final int common_google_signin_btn_text_light = 2131558575;
        public static final int common_google_signin_btn_text_light_default = 2131558405;
        public static final int common_google_signin_btn_text_light_disabled = 2131558406;
        public static final int common_google_signin_btn_text_light_focused = 2131558407;
        public static final int common_google_signin_btn_text_light_pressed = 2131558408;
        public static final int common_google_signin_btn_tint = 2131558576;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837622;
        public static final int common_google_signin_btn_icon_dark = 2130837623;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837624;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837625;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837626;
        public static final int common_google_signin_btn_icon_disabled = 2130837627;
        public static final int common_google_signin_btn_icon_light = 2130837628;
        public static final int common_google_signin_btn_icon_light_focused = 2130837629;
        public static final int common_google_signin_btn_icon_light_normal = 2130837630;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837631;
        public static final int common_google_signin_btn_text_dark = 2130837632;
        public static final int common_google_signin_btn_text_dark_focused = 2130837633;
        public static final int common_google_signin_btn_text_dark_normal = 2130837634;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837635;
        public static final int common_google_signin_btn_text_disabled = 2130837636;
        public static final int common_google_signin_btn_text_light = 2130837637;
        public static final int common_google_signin_btn_text_light_focused = 2130837638;
        public static final int common_google_signin_btn_text_light_normal = 2130837639;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837640;
        public static final int googleg_disabled_color_18 = 2130837661;
        public static final int googleg_standard_color_18 = 2130837662;
        public static final int ic_launcher = 2130837685;
        public static final int ic_plusone_medium_off_client = 2130837689;
        public static final int ic_plusone_small_off_client = 2130837690;
        public static final int ic_plusone_standard_off_client = 2130837691;
        public static final int ic_plusone_tall_off_client = 2130837692;
    }
    public static final class id {
        public static final int adjust_height = 2131689561;
        public static final int adjust_width = 2131689562;
        public static final int auto = 2131689537;
        public static final int button = 2131689585;
        public static final int center = 2131689539;
        public static final int css_attribute = 2131689476;
        public static final int dark = 2131689577;
        public static final int icon_only = 2131689574;
        public static final int light = 2131689578;
        public static final int none = 2131689514;
        public static final int normal = 2131689516;
        public static final int radio = 2131689619;
        public static final int scene_fragment_content = 2131689492;
        public static final int standard = 2131689575;
        public static final int text = 2131689494;
        public static final int text2 = 2131689495;
        public static final int wide = 2131689576;
        public static final int wrap_content = 2131689536;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131492871;
    }
    public static final class string {
        public static final int app_name = 2131230911;
        public static final int common_google_play_services_enable_button = 2131230756;
        public static final int common_google_play_services_enable_text = 2131230757;
        public static final int common_google_play_services_enable_title = 2131230758;
        public static final int common_google_play_services_install_button = 2131230759;
        public static final int common_google_play_services_install_text = 2131230760;
        public static final int common_google_play_services_install_title = 2131230761;
        public static final int common_google_play_services_notification_ticker = 2131230762;
        public static final int common_google_play_services_unknown_issue = 2131230763;
        public static final int common_google_play_services_unsupported_text = 2131230764;
        public static final int common_google_play_services_update_button = 2131230765;
        public static final int common_google_play_services_update_text = 2131230766;
        public static final int common_google_play_services_update_title = 2131230767;
        public static final int common_google_play_services_updating_text = 2131230768;
        public static final int common_google_play_services_wear_update_text = 2131230769;
        public static final int common_open_on_phone = 2131230770;
        public static final int common_signin_button_text = 2131230771;
        public static final int common_signin_button_text_long = 2131230772;
        public static final int downloading_new_skin_for_application = 2131230931;
        public static final int error_no_network_dialog_message = 2131230932;
        public static final int fcm_fallback_notification_channel_label = 2131230773;
        public static final int s1 = 2131230776;
        public static final int s2 = 2131230777;
        public static final int s3 = 2131230778;
        public static final int s4 = 2131230779;
        public static final int s5 = 2131230780;
        public static final int s6 = 2131230781;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361973;
        public static final int GGTheme = 2131362025;
        public static final int Theme_IAPTheme = 2131362124;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = new int[] {2130772057, 2130772058, 2130772059};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[] {2130772263, 2130772264, 2130772265};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[] {2130772312, 2130772313, 2130772314};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
