package edu.nornedor.birds.lichen;

/**
 * R文件
 */
public final class R {
  private R() {}

  /**  Attribute资源 */
  public static final class attr {
    private attr() {}

    /**  自定义属性 */
    public static int lichen_colorControlWeak = 0x7f04034b;
    public static int lichen_colorSecondaryOutline = 0x7f04034c;
  }

  /**  颜色资源 */
  public static final class color {
    private color() {}

    /**  自定义颜色 */
    public static int base_color_critical_default = 0x7f060026;
    public static int base_color_critical_weak = 0x7f060027;
    public static int base_color_icon_critical = 0x7f060028;
    public static int base_color_icon_default = 0x7f060029;
    public static int base_color_icon_hint = 0x7f06002a;
    public static int base_color_icon_info = 0x7f06002b;
    public static int base_color_icon_warning = 0x7f06002c;
    public static int base_color_icon_weak = 0x7f06002d;
    public static int base_color_info_default = 0x7f06002e;
    public static int base_color_info_electric = 0x7f06002f;
    public static int base_color_info_strong = 0x7f060030;
    public static int base_color_info_weak = 0x7f060031;
    public static int base_color_interactive_on_primary_active = 0x7f060032;
    public static int base_color_interactive_on_primary_default = 0x7f060033;
    public static int base_color_interactive_on_primary_disabled = 0x7f060034;
    public static int base_color_interactive_on_primary_weak = 0x7f060035;
    public static int base_color_interactive_on_secondary_active = 0x7f060036;
    public static int base_color_interactive_on_secondary_default = 0x7f060037;
    public static int base_color_interactive_on_secondary_disabled = 0x7f060038;
    public static int base_color_interactive_on_secondary_weak = 0x7f060039;
    public static int base_color_interactive_on_tertiary_active = 0x7f06003a;
    public static int base_color_interactive_on_tertiary_default = 0x7f06003b;
    public static int base_color_interactive_on_tertiary_disabled = 0x7f06003c;
    public static int base_color_interactive_on_tertiary_weak = 0x7f06003d;
    public static int base_color_interactive_primary_active = 0x7f06003e;
    public static int base_color_interactive_primary_default = 0x7f06003f;
    public static int base_color_interactive_primary_disabled = 0x7f060040;
    public static int base_color_interactive_secondary_active = 0x7f060041;
    public static int base_color_interactive_secondary_default = 0x7f060042;
    public static int base_color_interactive_secondary_disabled = 0x7f060043;
    public static int base_color_interactive_secondary_outline_active = 0x7f060044;
    public static int base_color_interactive_secondary_outline_default = 0x7f060045;
    public static int base_color_interactive_secondary_outline_disabled = 0x7f060046;
    public static int base_color_interactive_tertiary_active = 0x7f060047;
    public static int base_color_interactive_tertiary_default = 0x7f060048;
    public static int base_color_interactive_tertiary_disabled = 0x7f060049;
    public static int base_color_neutral_default = 0x7f06004a;
    public static int base_color_neutral_weak = 0x7f06004b;
    public static int base_color_on_critical_default = 0x7f06004c;
    public static int base_color_on_critical_weak = 0x7f06004d;
    public static int base_color_on_info_default = 0x7f06004e;
    public static int base_color_on_info_weak = 0x7f06004f;
    public static int base_color_on_neutral_default = 0x7f060050;
    public static int base_color_on_neutral_weak = 0x7f060051;
    public static int base_color_on_primary_default = 0x7f060052;
    public static int base_color_on_primary_weak = 0x7f060053;
    public static int base_color_on_warning_default = 0x7f060054;
    public static int base_color_on_warning_weak = 0x7f060055;
    public static int base_color_outline_dark = 0x7f060056;
    public static int base_color_outline_darkest = 0x7f060057;
    public static int base_color_outline_default = 0x7f060058;
    public static int base_color_outline_hint = 0x7f060059;
    public static int base_color_outline_weak = 0x7f06005a;
    public static int base_color_primary_default = 0x7f06005b;
    public static int base_color_primary_weak = 0x7f06005c;
    public static int base_color_surface_container_critical = 0x7f06005d;
    public static int base_color_surface_container_default = 0x7f06005e;
    public static int base_color_surface_container_hint = 0x7f06005f;
    public static int base_color_surface_container_info = 0x7f060060;
    public static int base_color_surface_container_scrim = 0x7f060061;
    public static int base_color_surface_container_warning = 0x7f060062;
    public static int base_color_surface_container_weak = 0x7f060063;
    public static int base_color_surface_default = 0x7f060064;
    public static int base_color_text_critical = 0x7f060065;
    public static int base_color_text_default = 0x7f060066;
    public static int base_color_text_hint = 0x7f060067;
    public static int base_color_text_info = 0x7f060068;
    public static int base_color_text_warning = 0x7f060069;
    public static int base_color_text_weak = 0x7f06006a;
    public static int base_color_warning_default = 0x7f06006b;
    public static int base_color_warning_weak = 0x7f06006c;
    public static int elem_color_textfield_default_bg = 0x7f0600c8;
    public static int elem_color_textfield_default_icon = 0x7f0600c9;
    public static int elem_color_textfield_default_text = 0x7f0600ca;
    public static int elem_color_textfield_default_text_hint = 0x7f0600cb;
    public static int elem_color_textfield_disabled_bg = 0x7f0600cc;
    public static int elem_color_textfield_disabled_icon = 0x7f0600cd;
    public static int elem_color_textfield_disabled_text = 0x7f0600ce;
    public static int elem_color_textfield_focused_bg = 0x7f0600cf;
    public static int elem_color_textfield_pressed_bg = 0x7f0600d0;
    public static int lichen_bottom_navigation_item_icon_color = 0x7f0601d7;
    public static int lichen_bottom_navigation_item_text_color = 0x7f0601d8;
    public static int lichen_segmented_button_background_color_selector = 0x7f0601d9;
    public static int lichen_segmented_button_foreground_color_selector = 0x7f0601da;
    public static int lichen_text_color_selector = 0x7f0601db;
    public static int lichen_timepicker_ampm_background_color = 0x7f0601dc;
    public static int lichen_timepicker_ampm_text_color = 0x7f0601dd;
    public static int lichen_timepicker_display_text_color = 0x7f0601de;
  }

  /**  尺寸资源 */
  public static final class dimen {
    private dimen() {}

    /**  自定义尺寸 */
    public static int base_font_body_large_bold_font_size = 0x7f07005c;
    public static int base_font_body_large_bold_line_height = 0x7f07005d;
    public static int base_font_body_large_bold_paragraph_indent = 0x7f07005e;
    public static int base_font_body_large_bold_paragraph_spacing = 0x7f07005f;
    public static int base_font_body_large_heading_font_size = 0x7f070060;
    public static int base_font_body_large_heading_line_height = 0x7f070061;
    public static int base_font_body_large_heading_paragraph_indent = 0x7f070062;
    public static int base_font_body_large_heading_paragraph_spacing = 0x7f070063;
    public static int base_font_body_large_italic_font_size = 0x7f070064;
    public static int base_font_body_large_italic_line_height = 0x7f070065;
    public static int base_font_body_large_italic_paragraph_indent = 0x7f070066;
    public static int base_font_body_large_italic_paragraph_spacing = 0x7f070067;
    public static int base_font_body_large_regular_font_size = 0x7f070068;
    public static int base_font_body_large_regular_line_height = 0x7f070069;
    public static int base_font_body_large_regular_paragraph_indent = 0x7f07006a;
    public static int base_font_body_large_regular_paragraph_spacing = 0x7f07006b;
    public static int base_font_body_medium_bold_font_size = 0x7f07006c;
    public static int base_font_body_medium_bold_line_height = 0x7f07006d;
    public static int base_font_body_medium_bold_paragraph_indent = 0x7f07006e;
    public static int base_font_body_medium_bold_paragraph_spacing = 0x7f07006f;
    public static int base_font_body_medium_italic_font_size = 0x7f070070;
    public static int base_font_body_medium_italic_line_height = 0x7f070071;
    public static int base_font_body_medium_italic_paragraph_indent = 0x7f070072;
    public static int base_font_body_medium_italic_paragraph_spacing = 0x7f070073;
    public static int base_font_body_medium_regular_font_size = 0x7f070074;
    public static int base_font_body_medium_regular_line_height = 0x7f070075;
    public static int base_font_body_medium_regular_paragraph_indent = 0x7f070076;
    public static int base_font_body_medium_regular_paragraph_spacing = 0x7f070077;
    public static int base_font_body_small_bold_font_size = 0x7f070078;
    public static int base_font_body_small_bold_line_height = 0x7f070079;
    public static int base_font_body_small_bold_paragraph_indent = 0x7f07007a;
    public static int base_font_body_small_bold_paragraph_spacing = 0x7f07007b;
    public static int base_font_body_small_italic_font_size = 0x7f07007c;
    public static int base_font_body_small_italic_line_height = 0x7f07007d;
    public static int base_font_body_small_italic_paragraph_indent = 0x7f07007e;
    public static int base_font_body_small_italic_paragraph_spacing = 0x7f07007f;
    public static int base_font_body_small_regular_font_size = 0x7f070080;
    public static int base_font_body_small_regular_line_height = 0x7f070081;
    public static int base_font_body_small_regular_paragraph_indent = 0x7f070082;
    public static int base_font_body_small_regular_paragraph_spacing = 0x7f070083;
    public static int base_font_headline_font_size = 0x7f070084;
    public static int base_font_headline_large_font_size = 0x7f070085;
    public static int base_font_headline_large_line_height = 0x7f070086;
    public static int base_font_headline_large_paragraph_indent = 0x7f070087;
    public static int base_font_headline_large_paragraph_spacing = 0x7f070088;
    public static int base_font_headline_line_height = 0x7f070089;
    public static int base_font_headline_paragraph_indent = 0x7f07008a;
    public static int base_font_headline_paragraph_spacing = 0x7f07008b;
    public static int base_font_label_large_font_size = 0x7f07008c;
    public static int base_font_label_large_line_height = 0x7f07008d;
    public static int base_font_label_large_paragraph_indent = 0x7f07008e;
    public static int base_font_label_large_paragraph_spacing = 0x7f07008f;
    public static int base_font_label_medium_font_size = 0x7f070090;
    public static int base_font_label_medium_line_height = 0x7f070091;
    public static int base_font_label_medium_paragraph_indent = 0x7f070092;
    public static int base_font_label_medium_paragraph_spacing = 0x7f070093;
    public static int base_font_label_small_font_size = 0x7f070094;
    public static int base_font_label_small_line_height = 0x7f070095;
    public static int base_font_label_small_paragraph_indent = 0x7f070096;
    public static int base_font_label_small_paragraph_spacing = 0x7f070097;
    public static int base_font_title_font_size = 0x7f070098;
    public static int base_font_title_line_height = 0x7f070099;
    public static int base_font_title_paragraph_indent = 0x7f07009a;
    public static int base_font_title_paragraph_spacing = 0x7f07009b;
    public static int lichen_bottom_nav_min_height = 0x7f07011a;
    public static int lichen_divider_thickness = 0x7f07011b;
    public static int mtrl_calendar_header_height = 0x7f0703f0;
    public static int mtrl_calendar_selection_text_baseline_to_top = 0x7f070400;
    public static int space_lg = 0x7f0704bd;
    public static int space_lg_75 = 0x7f0704be;
    public static int space_md = 0x7f0704bf;
    public static int space_md_75 = 0x7f0704c0;
    public static int space_sm = 0x7f0704c1;
    public static int space_xl = 0x7f0704c2;
    public static int space_xs = 0x7f0704c3;
    public static int space_xxl = 0x7f0704c4;
    public static int space_xxs = 0x7f0704c5;
  }

  /**  Drawable资源 */
  public static final class drawable {
    private drawable() {}

    /**  通用自定义Drawable */
    public static int lichen_ic = 0x7f0801f0;
    public static int lichen_ic_access_time = 0x7f0801f1;
    public static int lichen_ic_arrow_left = 0x7f0801f2;
    public static int lichen_ic_bell = 0x7f0801f3;
    public static int lichen_ic_bell_fill = 0x7f0801f4;
    public static int lichen_ic_calendar = 0x7f0801f5;
    public static int lichen_ic_calendar_16 = 0x7f0801f6;
    public static int lichen_ic_calendar_fill = 0x7f0801f7;
    public static int lichen_ic_camera = 0x7f0801f8;
    public static int lichen_ic_camera_fill = 0x7f0801f9;
    public static int lichen_ic_chat = 0x7f0801fa;
    public static int lichen_ic_chat_fill = 0x7f0801fb;
    public static int lichen_ic_check = 0x7f0801fc;
    public static int lichen_ic_checklist = 0x7f0801fd;
    public static int lichen_ic_checklist_fill = 0x7f0801fe;
    public static int lichen_ic_chevron_down = 0x7f0801ff;
    public static int lichen_ic_chevron_left = 0x7f080200;
    public static int lichen_ic_chevron_right = 0x7f080201;
    public static int lichen_ic_chevron_up = 0x7f080202;
    public static int lichen_ic_circle_check = 0x7f080203;
    public static int lichen_ic_circle_check_16 = 0x7f080204;
    public static int lichen_ic_circle_check_fill = 0x7f080205;
    public static int lichen_ic_circle_check_fill_16 = 0x7f080206;
    public static int lichen_ic_circle_info = 0x7f080207;
    public static int lichen_ic_circle_info_fiil = 0x7f080208;
    public static int lichen_ic_circle_pause = 0x7f080209;
    public static int lichen_ic_circle_pause_fill = 0x7f08020a;
    public static int lichen_ic_circle_play = 0x7f08020b;
    public static int lichen_ic_circle_play_fill = 0x7f08020c;
    public static int lichen_ic_circle_question = 0x7f08020d;
    public static int lichen_ic_circle_question_fill = 0x7f08020e;
    public static int lichen_ic_circle_stop = 0x7f08020f;
    public static int lichen_ic_circle_stop_fill = 0x7f080210;
    public static int lichen_ic_clear = 0x7f080211;
    public static int lichen_ic_clear_fill = 0x7f080212;
    public static int lichen_ic_clock = 0x7f080213;
    public static int lichen_ic_close = 0x7f080214;
    public static int lichen_ic_close_16 = 0x7f080215;
    public static int lichen_ic_close_16_weak = 0x7f080216;
    public static int lichen_ic_cog = 0x7f080217;
    public static int lichen_ic_cog_fill = 0x7f080218;
    public static int lichen_ic_delete = 0x7f080219;
    public static int lichen_ic_delete_fill = 0x7f08021a;
    public static int lichen_ic_directions = 0x7f08021b;
    public static int lichen_ic_download = 0x7f08021c;
    public static int lichen_ic_download_fill = 0x7f08021d;
    public static int lichen_ic_edit = 0x7f08021e;
    public static int lichen_ic_edit_fill = 0x7f08021f;
    public static int lichen_ic_ellipsis = 0x7f080220;
    public static int lichen_ic_ellipsis_fill = 0x7f080221;
    public static int lichen_ic_expand = 0x7f080222;
    public static int lichen_ic_expand_exit = 0x7f080223;
    public static int lichen_ic_favorite = 0x7f080224;
    public static int lichen_ic_favorite_fill = 0x7f080225;
    public static int lichen_ic_filter = 0x7f080226;
    public static int lichen_ic_filter_fill = 0x7f080227;
    public static int lichen_ic_filter_indicator = 0x7f080228;
    public static int lichen_ic_freq_rare = 0x7f080229;
    public static int lichen_ic_freq_rare_16 = 0x7f08022a;
    public static int lichen_ic_freq_uncommon = 0x7f08022b;
    public static int lichen_ic_freq_uncommon_16 = 0x7f08022c;
    public static int lichen_ic_keyboard = 0x7f08022d;
    public static int lichen_ic_language = 0x7f08022e;
    public static int lichen_ic_language_fill = 0x7f08022f;
    public static int lichen_ic_list = 0x7f080230;
    public static int lichen_ic_location = 0x7f080231;
    public static int lichen_ic_map = 0x7f080232;
    public static int lichen_ic_map_fill = 0x7f080233;
    public static int lichen_ic_map_layers = 0x7f080234;
    public static int lichen_ic_map_layers_fill = 0x7f080235;
    public static int lichen_ic_marker = 0x7f080236;
    public static int lichen_ic_marker_16 = 0x7f080237;
    public static int lichen_ic_marker_fill = 0x7f080238;
    public static int lichen_ic_marker_fill_48 = 0x7f080239;
    public static int lichen_ic_marker_new = 0x7f08023a;
    public static int lichen_ic_marker_new_fill = 0x7f08023b;
    public static int lichen_ic_marker_new_fill_48 = 0x7f08023c;
    public static int lichen_ic_menu = 0x7f08023d;
    public static int lichen_ic_minus = 0x7f08023e;
    public static int lichen_ic_muted = 0x7f08023f;
    public static int lichen_ic_my_location = 0x7f080240;
    public static int lichen_ic_my_location_disabled = 0x7f080241;
    public static int lichen_ic_my_location_disabled_fill = 0x7f080242;
    public static int lichen_ic_my_location_fill = 0x7f080243;
    public static int lichen_ic_people = 0x7f080244;
    public static int lichen_ic_person_add = 0x7f080245;
    public static int lichen_ic_placeholder = 0x7f080246;
    public static int lichen_ic_plus = 0x7f080247;
    public static int lichen_ic_portal = 0x7f080248;
    public static int lichen_ic_record = 0x7f08024b;
    public static int lichen_ic_record_fill = 0x7f08024c;
    public static int lichen_ic_region = 0x7f08024d;
    public static int lichen_ic_region_fill = 0x7f08024e;
    public static int lichen_ic_search = 0x7f08024f;
    public static int lichen_ic_search_16 = 0x7f080250;
    public static int lichen_ic_search_16_weak = 0x7f080251;
    public static int lichen_ic_search_weak = 0x7f080252;
    public static int lichen_ic_share = 0x7f080253;
    public static int lichen_ic_share_fill = 0x7f080254;
    public static int lichen_ic_sort = 0x7f080255;
    public static int lichen_ic_sound = 0x7f080256;
    public static int lichen_ic_sound_16 = 0x7f080257;
    public static int lichen_ic_sound_fill = 0x7f080258;
    public static int lichen_ic_species = 0x7f080259;
    public static int lichen_ic_species_fill = 0x7f08025a;
    public static int lichen_ic_submit = 0x7f08025b;
    public static int lichen_ic_submit_fill = 0x7f08025c;
    public static int lichen_ic_target = 0x7f08025d;
    public static int lichen_ic_user = 0x7f08025e;
    public static int lichen_ic_user_16 = 0x7f08025f;
    public static int lichen_ic_user_fill = 0x7f080260;
    public static int lichen_ic_video = 0x7f080261;
    public static int lichen_ic_video_fill = 0x7f080262;
    public static int lichen_ic_view_detail = 0x7f080263;
    public static int lichen_ic_view_detail_fill = 0x7f080264;
    public static int lichen_ic_view_grid = 0x7f080265;
    public static int lichen_ic_view_grid_fill = 0x7f080266;
    public static int lichen_ic_view_rows = 0x7f080267;
    public static int lichen_ic_view_rows_fill = 0x7f080268;
    public static int lichen_ic_warning = 0x7f080269;
    public static int lichen_ic_warning_16 = 0x7f08026a;
    public static int lichen_ic_warning_fill = 0x7f08026b;
    public static int lichen_round_corners = 0x7f08026c;
  }

  /**  字符串资源 */
  public static final class string {
    private string() {}

    /**  自定义字符串 */
    public static int lichen_search_view_hint = 0x7f140286;
  }

  /**  样式资源 */
  public static final class style {
    private style() {}

    public static int Base_Theme_Lichen = 0x7f15005b;
    public static int Lichen_MenuItem_TextAppearance = 0x7f15014b;
    public static int Lichen_Menu_OverflowButton = 0x7f15014a;
    public static int Lichen_Widget_MaterialTimePicker = 0x7f15014c;
    public static int Lichen_Widget_MaterialTimePicker_AmPm = 0x7f15014d;
    public static int Lichen_Widget_MaterialTimePicker_Chip = 0x7f15014e;
    public static int MaterialCalendar_HeaderLayout1 = 0x7f150169;
    public static int ShapeAppearance_Lichen_ExtendedFloatingActionButton = 0x7f1501c2;
    public static int ShapeAppearance_Lichen_FloatingActionButton_Rectangular = 0x7f1501c3;
    public static int ShapeAppearance_Lichen_RoundedMedium = 0x7f1501c4;
    public static int ShapeAppearance_Lichen_RoundedSmall = 0x7f1501c5;
    public static int TextAppearance_Lichen_BodyLarge = 0x7f150277;
    public static int TextAppearance_Lichen_BodyLarge_Heading = 0x7f150278;
    public static int TextAppearance_Lichen_BodyMedium = 0x7f15027a;
    public static int TextAppearance_Lichen_BodySmall = 0x7f15027b;
    public static int TextAppearance_Lichen_Headline = 0x7f15027c;
    public static int TextAppearance_Lichen_HeadlineLarge = 0x7f15027e;
    public static int TextAppearance_Lichen_LabelLarge = 0x7f15027f;
    public static int TextAppearance_Lichen_LabelMedium = 0x7f150280;
    public static int TextAppearance_Lichen_LabelSmall = 0x7f150281;
    public static int TextAppearance_Lichen_Title = 0x7f150282;
    public static int TextButton_Dialog1 = 0x7f1502da;
    public static int ThemeOverlay_Lichen_BottomSheetDialog = 0x7f150350;
    public static int ThemeOverlay_Lichen_Button = 0x7f150351;
    public static int ThemeOverlay_Lichen_CheckBox = 0x7f150352;
    public static int ThemeOverlay_Lichen_CircularProgressIndicator = 0x7f150353;
    public static int ThemeOverlay_Lichen_DatePicker = 0x7f150354;
    public static int ThemeOverlay_Lichen_Fab = 0x7f150355;
    public static int ThemeOverlay_Lichen_LinearProgressIndicator = 0x7f150356;
    public static int ThemeOverlay_Lichen_MaterialAlertDialog = 0x7f150357;
    public static int ThemeOverlay_Lichen_MaterialTimePicker = 0x7f150358;
    public static int ThemeOverlay_Lichen_OutlinedButton = 0x7f150359;
    public static int ThemeOverlay_Lichen_RadioButton = 0x7f15035a;
    public static int ThemeOverlay_Lichen_SearchView = 0x7f15035b;
    public static int ThemeOverlay_Lichen_SegmentedButton = 0x7f15035c;
    public static int ThemeOverlay_Lichen_Snackbar = 0x7f15035d;
    public static int ThemeOverlay_Lichen_Switch = 0x7f15035e;
    public static int Widget_Lichen_BottomNavigation = 0x7f15042f;
    public static int Widget_Lichen_BottomSheet_Modal = 0x7f150430;
    public static int Widget_Lichen_Button = 0x7f150431;
    public static int Widget_Lichen_Button_IconOnly = 0x7f150432;
    public static int Widget_Lichen_Button_OutlinedButton = 0x7f150433;
    public static int Widget_Lichen_Button_OutlinedButton_Wide = 0x7f150434;
    public static int Widget_Lichen_Button_Secondary = 0x7f150435;
    public static int Widget_Lichen_Button_TextButton = 0x7f150436;
    public static int Widget_Lichen_Button_Wide = 0x7f150437;
    public static int Widget_Lichen_Button_Wrap = 0x7f150438;
    public static int Widget_Lichen_CheckBox = 0x7f150439;
    public static int Widget_Lichen_CircularProgressIndicator = 0x7f15043a;
    public static int Widget_Lichen_Dialog_Body_Text = 0x7f15043b;
    public static int Widget_Lichen_Dialog_Title_Text = 0x7f15043c;
    public static int Widget_Lichen_ExtendedFab = 0x7f15043d;
    public static int Widget_Lichen_Fab = 0x7f15043e;
    public static int Widget_Lichen_Fab_Rectangular = 0x7f15043f;
    public static int Widget_Lichen_LinearProgressIndicator = 0x7f150440;
    public static int Widget_Lichen_MaterialDivider = 0x7f150441;
    public static int Widget_Lichen_RadioButton = 0x7f150442;
    public static int Widget_Lichen_SearchView = 0x7f150443;
    public static int Widget_Lichen_SegmentedButton = 0x7f150444;
    public static int Widget_Lichen_SegmentedButton_HighDensity = 0x7f150445;
    public static int Widget_Lichen_Snackbar = 0x7f150446;
    public static int Widget_Lichen_SnackbarButton = 0x7f150447;
    public static int Widget_Lichen_SnackbarTextView = 0x7f150448;
    public static int Widget_Lichen_Switch = 0x7f150449;
    public static int Widget_Lichen_Toolbar = 0x7f15044a;
  }
}
