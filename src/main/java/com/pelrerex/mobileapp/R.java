package com.pelrerex.mobileapp;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f0600ae;
    public static int splashscreen_background = 0x7f0602e6;

    private color() {}
  }

  public static final class drawable {
    public static int apps_dive_assets_animations_illuminateglitter = 0x7f080055;
    public static int apps_dive_assets_images_brainbitspabanner = 0x7f080056;
    public static int apps_dive_assets_images_brainbitspalogo = 0x7f080057;
    public static int apps_dive_assets_images_braincode_icon = 0x7f080058;
    public static int apps_dive_assets_images_braincodebanner = 0x7f080059;
    public static int apps_dive_assets_images_callibrihatdevice = 0x7f08005a;
    public static int apps_dive_assets_images_congratsbg = 0x7f08005b;
    public static int apps_dive_assets_images_crowndevice = 0x7f08005c;
    public static int apps_dive_assets_images_divebanner = 0x7f08005d;
    public static int apps_dive_assets_images_diveicon = 0x7f08005e;
    public static int apps_dive_assets_images_divewelcomeimg = 0x7f08005f;
    public static int apps_dive_assets_images_icons_avatar = 0x7f080060;
    public static int apps_dive_assets_images_icons_carrot = 0x7f080061;
    public static int apps_dive_assets_images_icons_check = 0x7f080062;
    public static int apps_dive_assets_images_icons_external = 0x7f080063;
    public static int apps_dive_assets_images_icons_eyeactive = 0x7f080064;
    public static int apps_dive_assets_images_icons_eyeinactive = 0x7f080065;
    public static int apps_dive_assets_images_icons_menu = 0x7f080066;
    public static int apps_dive_assets_images_icons_menu_deadline = 0x7f080067;
    public static int apps_dive_assets_images_icons_menu_information = 0x7f080068;
    public static int apps_dive_assets_images_icons_menu_settings = 0x7f080069;
    public static int apps_dive_assets_images_icons_onlinebadge = 0x7f08006a;
    public static int apps_dive_assets_images_icons_questionnairecomplete = 0x7f08006b;
    public static int apps_dive_assets_images_icons_sessioncomplete = 0x7f08006c;
    public static int apps_dive_assets_images_icons_sessioninprogress = 0x7f08006d;
    public static int apps_dive_assets_images_kedrasbanner = 0x7f08006e;
    public static int apps_dive_assets_images_kedraslogo = 0x7f08006f;
    public static int apps_dive_assets_images_neurosity = 0x7f080070;
    public static int apps_dive_assets_images_neurosity_banner = 0x7f080071;
    public static int apps_dive_assets_images_resting = 0x7f080072;
    public static int apps_dive_assets_images_serena = 0x7f080073;
    public static int apps_dive_assets_images_symmetrybanner = 0x7f080074;
    public static int apps_dive_assets_images_symmetrylogo = 0x7f080075;
    public static int apps_dive_assets_images_terminal_flex = 0x7f080076;
    public static int apps_innerarmor_assets_congratsbg = 0x7f080077;
    public static int biofeedbacknative_assets_images_brainbitdevice = 0x7f08007b;
    public static int biofeedbacknative_assets_images_brainbitflexdevice = 0x7f08007c;
    public static int biofeedbacknative_assets_images_callibri = 0x7f08007d;
    public static int biofeedbacknative_assets_images_crowndevicecropped = 0x7f08007e;
    public static int biofeedbacknative_assets_images_ic_check = 0x7f08007f;
    public static int biofeedbacknative_assets_images_synchronidevice = 0x7f080080;
    public static int biofeedbacknative_assets_images_tpsdevice = 0x7f080081;
    public static int ic_notification = 0x7f08011a;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 0x7f080185;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 0x7f080186;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 0x7f080187;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_close = 0x7f080188;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 0x7f080189;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f08018a;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f08018b;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f08018c;
    public static int rn_edit_text_material = 0x7f08019d;
    public static int splashscreen = 0x7f08019e;
    public static int splashscreen_image = 0x7f08019f;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0036;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int android_app_src_main_assets_fonts_gothammedium = 0x7f110000;
    public static int android_app_src_main_assets_fonts_montserratmedium = 0x7f110001;
    public static int android_app_src_main_assets_fonts_opensansmedium = 0x7f110002;
    public static int android_app_src_main_assets_fonts_promptmedium = 0x7f110003;
    public static int apps_dive_assets_sounds_bonfire = 0x7f110004;
    public static int apps_dive_assets_sounds_chime = 0x7f110005;
    public static int apps_dive_assets_sounds_ding = 0x7f110006;
    public static int apps_dive_assets_sounds_gong = 0x7f110007;
    public static int apps_dive_assets_sounds_rain = 0x7f110008;
    public static int apps_dive_assets_sounds_soft_notification = 0x7f110009;
    public static int biofeedbacknative_assets_sounds_disconnect = 0x7f11000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f11000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110011;

    private raw() {}
  }

  public static final class string {
    public static int ANDROID_APPLICATION_ID = 0x7f120000;
    public static int BUNDLE_IDENTIFIER = 0x7f120007;
    public static int DEEP_LINKING = 0x7f120008;
    public static int DISPLAY_NAME = 0x7f12000a;
    public static int DIVERGENCE_API_CA = 0x7f12000b;
    public static int DIVERGENCE_API_EU = 0x7f12000c;
    public static int DIVERGENCE_API_US = 0x7f12000d;
    public static int DIVERGENCE_CHATBOT_API_CA = 0x7f12000e;
    public static int DIVERGENCE_CHATBOT_API_EU = 0x7f12000f;
    public static int DIVERGENCE_CHATBOT_API_US = 0x7f120010;
    public static int DIVERGENCE_WEBSOCKET_API_CA = 0x7f120011;
    public static int DIVERGENCE_WEBSOCKET_API_EU = 0x7f120012;
    public static int DIVERGENCE_WEBSOCKET_API_US = 0x7f120013;
    public static int INNER_ARMOR_DEV_API = 0x7f120014;
    public static int INNER_ARMOR_DEV_CLIENT = 0x7f120015;
    public static int INNER_ARMOR_DEV_POOL = 0x7f120016;
    public static int INNER_ARMOR_PROD_API = 0x7f120017;
    public static int INNER_ARMOR_PROD_CLIENT = 0x7f120018;
    public static int INNER_ARMOR_PROD_POOL = 0x7f120019;
    public static int IOS_PRODUCT_NAME = 0x7f12001a;
    public static int JS_BRAND_NAME = 0x7f12001b;
    public static int VERSION_NAME = 0x7f12001c;
    public static int app_name = 0x7f120042;
    public static int build_config_package = 0x7f12004d;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120075;
    public static int default_web_client_id = 0x7f12008f;
    public static int gcm_defaultSenderId = 0x7f1200fc;
    public static int google_api_key = 0x7f1200fd;
    public static int google_app_id = 0x7f1200fe;
    public static int google_crash_reporting_api_key = 0x7f1200ff;
    public static int google_storage_bucket = 0x7f120100;
    public static int project_id = 0x7f12016d;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f13000a;

    private style() {}
  }
}
