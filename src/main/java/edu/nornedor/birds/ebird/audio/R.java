package edu.nornedor.birds.ebird.audio;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130968630;

    public static int font = 2130969188;

    public static int fontProviderAuthority = 2130969190;

    public static int fontProviderCerts = 2130969191;

    public static int fontProviderFallbackQuery = 2130969192;

    public static int fontProviderFetchStrategy = 2130969193;

    public static int fontProviderFetchTimeout = 2130969194;

    public static int fontProviderPackage = 2130969195;

    public static int fontProviderQuery = 2130969196;

    public static int fontProviderSystemFontFamily = 2130969197;

    public static int fontStyle = 2130969198;

    public static int fontVariationSettings = 2130969199;

    public static int fontWeight = 2130969200;

    public static int lStar = 2130969320;

    public static int nestedScrollViewStyle = 2130969608;

    public static int queryPatterns = 2130969729;

    public static int shortcutMatchRequired = 2130969825;

    public static int ttcIndex = 2130970145;

    private attr() {}
  }

  public static final class color {
    public static int androidx_core_ripple_material_light = 2131099679;

    public static int androidx_core_secondary_text_default_material_light = 2131099680;

    public static int call_notification_answer_color = 2131099776;

    public static int call_notification_decline_color = 2131099777;

    public static int notification_action_color_filter = 2131100963;

    public static int notification_icon_bg_color = 2131100964;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165351;

    public static int compat_button_inset_vertical_material = 2131165352;

    public static int compat_button_padding_horizontal_material = 2131165353;

    public static int compat_button_padding_vertical_material = 2131165354;

    public static int compat_control_corner_material = 2131165355;

    public static int compat_notification_large_icon_max_height = 2131165356;

    public static int compat_notification_large_icon_max_width = 2131165357;

    public static int notification_action_icon_size = 2131166333;

    public static int notification_action_text_size = 2131166334;

    public static int notification_big_circle_margin = 2131166335;

    public static int notification_content_margin_start = 2131166336;

    public static int notification_large_icon_height = 2131166337;

    public static int notification_large_icon_width = 2131166338;

    public static int notification_main_column_padding_top = 2131166339;

    public static int notification_media_narrow_margin = 2131166340;

    public static int notification_right_icon_size = 2131166341;

    public static int notification_right_side_padding_top = 2131166342;

    public static int notification_small_icon_background_padding = 2131166343;

    public static int notification_small_icon_size_as_large = 2131166344;

    public static int notification_subtext_size = 2131166345;

    public static int notification_top_pad = 2131166346;

    public static int notification_top_pad_large_text = 2131166347;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_call_answer = 2131231003;

    public static int ic_call_answer_low = 2131231004;

    public static int ic_call_answer_video = 2131231005;

    public static int ic_call_answer_video_low = 2131231006;

    public static int ic_call_decline = 2131231007;

    public static int ic_call_decline_low = 2131231008;

    public static int notification_action_background = 2131231431;

    public static int notification_bg = 2131231432;

    public static int notification_bg_low = 2131231433;

    public static int notification_bg_low_normal = 2131231434;

    public static int notification_bg_low_pressed = 2131231435;

    public static int notification_bg_normal = 2131231436;

    public static int notification_bg_normal_pressed = 2131231437;

    public static int notification_icon_background = 2131231438;

    public static int notification_oversize_large_icon_bg = 2131231439;

    public static int notification_template_icon_bg = 2131231440;

    public static int notification_template_icon_low_bg = 2131231441;

    public static int notification_tile_bg = 2131231442;

    public static int notify_panel_notification_icon_bg = 2131231443;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131427366;

    public static int accessibility_custom_action_0 = 2131427367;

    public static int accessibility_custom_action_1 = 2131427368;

    public static int accessibility_custom_action_10 = 2131427369;

    public static int accessibility_custom_action_11 = 2131427370;

    public static int accessibility_custom_action_12 = 2131427371;

    public static int accessibility_custom_action_13 = 2131427372;

    public static int accessibility_custom_action_14 = 2131427373;

    public static int accessibility_custom_action_15 = 2131427374;

    public static int accessibility_custom_action_16 = 2131427375;

    public static int accessibility_custom_action_17 = 2131427376;

    public static int accessibility_custom_action_18 = 2131427377;

    public static int accessibility_custom_action_19 = 2131427378;

    public static int accessibility_custom_action_2 = 2131427379;

    public static int accessibility_custom_action_20 = 2131427380;

    public static int accessibility_custom_action_21 = 2131427381;

    public static int accessibility_custom_action_22 = 2131427382;

    public static int accessibility_custom_action_23 = 2131427383;

    public static int accessibility_custom_action_24 = 2131427384;

    public static int accessibility_custom_action_25 = 2131427385;

    public static int accessibility_custom_action_26 = 2131427386;

    public static int accessibility_custom_action_27 = 2131427387;

    public static int accessibility_custom_action_28 = 2131427388;

    public static int accessibility_custom_action_29 = 2131427389;

    public static int accessibility_custom_action_3 = 2131427390;

    public static int accessibility_custom_action_30 = 2131427391;

    public static int accessibility_custom_action_31 = 2131427392;

    public static int accessibility_custom_action_4 = 2131427393;

    public static int accessibility_custom_action_5 = 2131427394;

    public static int accessibility_custom_action_6 = 2131427395;

    public static int accessibility_custom_action_7 = 2131427396;

    public static int accessibility_custom_action_8 = 2131427397;

    public static int accessibility_custom_action_9 = 2131427398;

    public static int action_container = 2131427416;

    public static int action_divider = 2131427418;

    public static int action_image = 2131427419;

    public static int action_text = 2131427428;

    public static int actions = 2131427435;

    public static int async = 2131427478;

    public static int blocking = 2131427546;

    public static int chronometer = 2131427653;

    public static int dialog_button = 2131427792;

    public static int edit_text_id = 2131427870;

    public static int forever = 2131428117;

    public static int hide_ime_id = 2131428184;

    public static int icon = 2131428221;

    public static int icon_group = 2131428224;

    public static int info = 2131428257;

    public static int italic = 2131428274;

    public static int line1 = 2131428320;

    public static int line3 = 2131428321;

    public static int normal = 2131428577;

    public static int notification_background = 2131428586;

    public static int notification_main_column = 2131428587;

    public static int notification_main_column_container = 2131428588;

    public static int right_icon = 2131428957;

    public static int right_side = 2131428958;

    public static int tag_accessibility_actions = 2131429184;

    public static int tag_accessibility_clickable_spans = 2131429185;

    public static int tag_accessibility_heading = 2131429186;

    public static int tag_accessibility_pane_title = 2131429187;

    public static int tag_compat_insets_dispatch = 2131429188;

    public static int tag_on_apply_window_listener = 2131429189;

    public static int tag_on_receive_content_listener = 2131429190;

    public static int tag_on_receive_content_mime_types = 2131429191;

    public static int tag_screen_reader_focusable = 2131429192;

    public static int tag_state_description = 2131429193;

    public static int tag_system_bar_state_monitor = 2131429194;

    public static int tag_transition_group = 2131429195;

    public static int tag_unhandled_key_event_manager = 2131429196;

    public static int tag_unhandled_key_listeners = 2131429197;

    public static int tag_window_insets_animation_callback = 2131429198;

    public static int text = 2131429217;

    public static int text2 = 2131429218;

    public static int time = 2131429264;

    public static int title = 2131429267;

    public static int view_tree_disjoint_parent = 2131429364;

    public static int view_tree_lifecycle_owner = 2131429365;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131492938;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131624010;

    public static int ime_base_split_test_activity = 2131624087;

    public static int ime_secondary_split_test_activity = 2131624088;

    public static int notification_action = 2131624183;

    public static int notification_action_tombstone = 2131624184;

    public static int notification_template_custom_big = 2131624191;

    public static int notification_template_icon_group = 2131624192;

    public static int notification_template_part_chronometer = 2131624196;

    public static int notification_template_part_time = 2131624197;

    private layout() {}
  }

  public static final class string {
    public static int call_notification_answer_action = 2132017414;

    public static int call_notification_answer_video_action = 2132017415;

    public static int call_notification_decline_action = 2132017416;

    public static int call_notification_hang_up_action = 2132017417;

    public static int call_notification_incoming_text = 2132017418;

    public static int call_notification_ongoing_text = 2132017419;

    public static int call_notification_screening_text = 2132017420;

    public static int exo_download_completed = 2132017648;

    public static int exo_download_description = 2132017649;

    public static int exo_download_downloading = 2132017650;

    public static int exo_download_failed = 2132017651;

    public static int exo_download_notification_channel_name = 2132017652;

    public static int exo_download_paused = 2132017653;

    public static int exo_download_paused_for_network = 2132017654;

    public static int exo_download_paused_for_wifi = 2132017655;

    public static int exo_download_removing = 2132017656;

    public static int status_bar_notification_info_overflow = 2132018534;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2132083282;

    public static int TextAppearance_Compat_Notification_Info = 2132083283;

    public static int TextAppearance_Compat_Notification_Line2 = 2132083285;

    public static int TextAppearance_Compat_Notification_Time = 2132083288;

    public static int TextAppearance_Compat_Notification_Title = 2132083290;

    public static int Widget_Compat_NotificationActionContainer = 2132083745;

    public static int Widget_Compat_NotificationActionText = 2132083746;

    private style() {}
  }

  public static final class styleable {
    public static int Capability_queryPatterns;

    public static int Capability_shortcutMatchRequired = 1;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamilyProviderFallback_fontProviderQuery = 0;

    public static int FontFamilyProviderFallback_fontProviderSystemFontFamily = 1;

    public static int FontFamilyProviderFallback_fontVariationSettings = 2;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] Capability = {
      2130969729, 2130969825
    };

    public static int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968630, 2130969320
    };

    public static int[] FontFamily = {
      2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197
    };

    public static int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969188, 2130969198, 2130969199, 2130969200, 2130970145
    };

    public static int[] FontFamilyProviderFallback = {
      2130969196, 2130969197, 2130969199
    };

    public static int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int[] GradientColorItem = {
      16843173, 16844052
    };

    private styleable() {}
  }
}
