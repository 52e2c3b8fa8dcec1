package co.midalor.sdk.internal.gplusplugin;

public final class R
{

  public static final class style
  {

    public static final int AppBaseTheme = 0x7f0a000c;
    public static final int AppTheme = 0x7f0a00b5;
    public static final int GGTheme = 0x7f0a00e9;

    public static final int Theme_IAPTheme = 0x7f0a014c;
  }

  public static final class string
  {

    public static final int app_name = 0x7f0800bf;
    public static final int common_google_play_services_enable_button = 0x7f080024;
    public static final int common_google_play_services_enable_text = 0x7f080025;
    public static final int common_google_play_services_enable_title = 0x7f080026;
    public static final int common_google_play_services_install_button = 0x7f080027;
    public static final int common_google_play_services_install_text = 0x7f080028;
    public static final int common_google_play_services_install_title = 0x7f080029;
    public static final int common_google_play_services_notification_ticker = 0x7f08002a;
    public static final int common_google_play_services_unknown_issue = 0x7f08002b;
    public static final int common_google_play_services_unsupported_text = 0x7f08002c;
    public static final int common_google_play_services_update_button = 0x7f08002d;
    public static final int common_google_play_services_update_text = 0x7f08002e;
    public static final int common_google_play_services_update_title = 0x7f08002f;
    public static final int common_google_play_services_updating_text = 0x7f080030;
    public static final int common_google_play_services_wear_update_text = 0x7f080031;
    public static final int common_open_on_phone = 0x7f080032;
    public static final int common_signin_button_text = 0x7f080033;
    public static final int common_signin_button_text_long = 0x7f080034;
    public static final int downloading_new_skin_for_application = 0x7f0800d3;
    public static final int error_no_network_dialog_message = 0x7f0800d4;
    public static final int fcm_fallback_notification_channel_label = 0x7f080035;
     public static final int s1 = 0x7f080038;
    public static final int s2 = 0x7f080039;
    public static final int s3 = 0x7f08003a;
    public static final int s4 = 0x7f08003b;
    public static final int s5 = 0x7f08003c;
    public static final int s6 = 0x7f08003d;
  }

  public static final class integer
  {

    public static final int google_play_services_version = 0x7f0c0007;
  }

  public static final class id
  {

    public static final int adjust_height = 0x7f0f0059;
    public static final int adjust_width = 0x7f0f005a;
    public static final int auto = 0x7f0f0041;
    public static final int button = 0x7f0f0071;
    public static final int center = 0x7f0f0043;
    public static final int css_attribute = 0x7f0f0004;
    public static final int dark = 0x7f0f0069;
    public static final int icon_only = 0x7f0f0066;
    public static final int light = 0x7f0f006a;
    public static final int none = 0x7f0f002a;
    public static final int normal = 0x7f0f002c;
    public static final int standard = 0x7f0f0067;
    public static final int radio = 0x7f0f0093;
    public static final int wide = 0x7f0f0068;
    public static final int wrap_content = 0x7f0f0040;

    public static final int scene_fragment_content = 0x7f0f0014;

    public static final int text = 0x7f0f0016;
    public static final int text2 = 0x7f0f0017;
  }

  public static final class drawable
  {

    public static final int common_full_open_on_phone = 0x7f020076;
    public static final int common_google_signin_btn_icon_dark = 0x7f020077;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f020078;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f020079;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f02007a;
    public static final int common_google_signin_btn_icon_disabled = 0x7f02007b;
    public static final int common_google_signin_btn_icon_light = 0x7f02007c;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f02007d;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f02007e;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f02007f;
    public static final int common_google_signin_btn_text_dark = 0x7f020080;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f020081;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f020082;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f020083;
    public static final int common_google_signin_btn_text_disabled = 0x7f020084;
    public static final int common_google_signin_btn_text_light = 0x7f020085;
    public static final int common_google_signin_btn_text_light_focused = 0x7f020086;
    public static final int common_google_signin_btn_text_light_normal = 0x7f020087;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f020088;
    public static final int googleg_disabled_color_18 = 0x7f02009d;
    public static final int googleg_standard_color_18 = 0x7f02009e;

    public static final int ic_launcher = 0x7f0200b5;

    public static final int ic_plusone_medium_off_client = 0x7f0200b9;
    public static final int ic_plusone_small_off_client = 0x7f0200ba;
    public static final int ic_plusone_standard_off_client = 0x7f0200bb;
    public static final int ic_plusone_tall_off_client = 0x7f0200bc;
  }

  public static final class color
  {

    public static final int common_google_signin_btn_text_dark = 0x7f0d00ae;
    public static final int common_google_signin_btn_text_dark_default = 0x7f0d0001;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f0d0002;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0d0003;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f0d0004;
    public static final int common_google_signin_btn_text_light = 0x7f0d00af;
    public static final int common_google_signin_btn_text_light_default = 0x7f0d0005;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f0d0006;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0d0007;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f0d0008;
    public static final int common_google_signin_btn_tint = 0x7f0d00b0;
  }

  public static final class attr
  {

    public static final int adSize = 0x7f010059;
    public static final int adSizes = 0x7f01005a;
    public static final int adUnitId = 0x7f01005b;

    public static final int buttonSize = 0x7f010158;

    public static final int circleCrop = 0x7f010129;
    public static final int imageAspectRatio = 0x7f010128;
    public static final int imageAspectRatioAdjust = 0x7f010127;
    public static final int colorScheme = 0x7f010159;
    public static final int scopeUris = 0x7f01015a;
  }

  public static final class styleable
  {

    public static final int AdsAttrs_adSize = 0x00000000;
    public static final int AdsAttrs_adSizes = 0x00000001;
    public static final int AdsAttrs_adUnitId = 0x00000002;
     public static final int LoadingImageView_circleCrop = 0x00000002;
    public static final int LoadingImageView_imageAspectRatio = 0x00000001;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
    public static final int SignInButton_buttonSize = 0x00000000;
    public static final int SignInButton_colorScheme = 0x00000001;
    public static final int SignInButton_scopeUris = 0x00000002;

    public static final int[] AdsAttrs = {
        0x7f010059, 0x7f01005a, 0x7f01005b
    };

    public static final int[] LoadingImageView = {
        0x7f010127, 0x7f010128, 0x7f010129
    };
    public static final int[] SignInButton = {
        0x7f010158, 0x7f010159, 0x7f01015a
    };

  }

}
