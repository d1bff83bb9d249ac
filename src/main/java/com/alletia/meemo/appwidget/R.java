package com.alletia.meemo.appwidget;

public final class R {
  private R() {}

  public static final class color {
    public static final int friend_name_txt_color_black = 0x7f06006a;

    public static final int color_card_grey = 0x7f06004b;

    public static final int color_card_inner = 0x7f06004c;

    public static final int color_entrance_bg = 0x7f06004d;

    public static final int color_place_holder = 0x7f06004e;

    public static final int error_large_cover_bg = 0x7f060067;

    public static final int gaming_status_icon_color = 0x7f06006b;

    public static final int gaming_status_txt_color = 0x7f06006c;

    public static final int large_widget_offline_status_color = 0x7f06006f;

    public static final int list_bg = 0x7f060070;

    public static final int loading_card_inner_bg = 0x7f060072;

    public static final int offline_status_icon_color = 0x7f0600bb;

    public static final int online_status_icon_color = 0x7f0600bc;

    public static final int online_status_txt_color = 0x7f0600bd;

    public static final int reward_color = 0x7f0600cb;

    public static final int reward_status_color = 0x7f0600cc;

    public static final int small_widget_offline_color = 0x7f0600d4;

    public static final int white = 0x7f0600e3;

    public static final int widget_activity_txt = 0x7f0600e4;

    public static final int widget_retry_btn_bg = 0x7f0600e5;

    public static final int widget_retry_btn_txt = 0x7f0600e6;

    private color() {}
  }

  public static final class dimen {
    public static final int friend_head_size = 0x7f070096;

    public static final int friend_title_text_size = 0x7f070097;

    public static final int large_widget_height = 0x7f0700a4;

    public static final int large_widget_width = 0x7f0700a5;

    public static final int list_corner_radius = 0x7f0700a6;

    public static final int list_margin = 0x7f0700a7;

    public static final int online_status_icon_size = 0x7f070147;

    public static final int vs_user_header_radius = 0x7f070162;

    public static final int widget_empty_width = 0x7f070163;

    public static final int widget_error_btn_margin_top = 0x7f070164;

    public static final int widget_error_hint_txt = 0x7f070165;

    public static final int widget_error_img_margin_top = 0x7f070166;

    public static final int widget_error_width = 0x7f070167;

    private dimen() {}
  }

  public static final class drawable {
    public static final int bg_cover_vs = 0x7f08005b;

    public static final int bg_empty_list = 0x7f08005c;

    public static final int bg_perm_hint = 0x7f08005d;

    public static final int bg_r_12_place_holder = 0x7f08005e;

    public static final int bg_r_4_place_holder = 0x7f08005f;

    public static final int bg_r_8_place_holder = 0x7f080060;

    public static final int bg_vs = 0x7f080061;

    public static final int bg_vs_avatar_circle = 0x7f080062;

    public static final int bg_vs_gift = 0x7f080063;

    public static final int bg_vs_preview = 0x7f080064;

    public static final int bg_widget_entrances_area = 0x7f080065;

    public static final int bg_widget_entrances_area_mini = 0x7f080066;

    public static final int bg_widget_r_16_default_grey = 0x7f080067;

    public static final int bg_widget_r_20_default_grey = 0x7f080068;

    public static final int btn_txt_drawable = 0x7f080071;

    public static final int circle_txt = 0x7f080072;

    public static final int ic_bros = 0x7f080088;

    public static final int ic_checkbox = 0x7f08008b;

    public static final int ic_close = 0x7f08008c;

    public static final int ic_error_pubg = 0x7f08008f;

    public static final int ic_female_bfs = 0x7f080090;

    public static final int ic_gaming = 0x7f080091;

    public static final int ic_head_load_error = 0x7f080092;

    public static final int ic_hot = 0x7f080093;

    public static final int ic_large_widget_refresh = 0x7f080094;

    public static final int ic_list_bg_blur = 0x7f080096;

    public static final int ic_lover = 0x7f080097;

    public static final int ic_male_bfs = 0x7f080098;

    public static final int ic_no_network = 0x7f08009c;

    public static final int ic_online = 0x7f08009e;

    public static final int ic_page_down_disable = 0x7f08009f;

    public static final int ic_page_down_enable = 0x7f0800a0;

    public static final int ic_page_up_disable = 0x7f0800a1;

    public static final int ic_page_up_enable = 0x7f0800a2;

    public static final int ic_progress_blue = 0x7f0800a3;

    public static final int ic_progress_red = 0x7f0800a4;

    public static final int ic_refresh_grey = 0x7f0800a5;

    public static final int ic_refresh_white = 0x7f0800a6;

    public static final int ic_small_widget_refresh = 0x7f0800a7;

    public static final int ic_vs_button = 0x7f0800a8;

    public static final int ic_vs_countdown = 0x7f0800a9;

    public static final int ic_vs_normal = 0x7f0800aa;

    public static final int ic_vs_title = 0x7f0800ab;

    public static final int ic_warning = 0x7f0800ac;

    public static final int ic_widget_gift = 0x7f0800ad;

    public static final int ic_widget_launch = 0x7f0800ae;

    public static final int ic_widget_pubg = 0x7f0800af;

    public static final int ic_widget_refresh_lolm = 0x7f0800b0;

    public static final int img_circle_bg = 0x7f0800b2;

    public static final int item_small_bg = 0x7f0800b3;

    public static final int large_error_cover_bg = 0x7f0800b4;

    public static final int meemo_widget_large_bg = 0x7f0800b8;

    public static final int meemo_widget_preview_large = 0x7f0800b9;

    public static final int meemo_widget_preview_small = 0x7f0800ba;

    public static final int progress_drawable = 0x7f080104;

    public static final int reward_bg = 0x7f080117;

    public static final int status_gaming = 0x7f08011e;

    public static final int status_offline = 0x7f08011f;

    public static final int status_online = 0x7f080120;

    public static final int vs_refresh = 0x7f08012b;

    public static final int widget_small_bg = 0x7f08012e;

    private drawable() {}
  }

  public static final class id {
    public static final int activity_icon = 0x7f090041;

    public static final int anchor = 0x7f090046;

    public static final int bg = 0x7f090057;

    public static final int bgLoadingPageImageView = 0x7f090058;

    public static final int bg_vs_gift = 0x7f090059;

    public static final int blue_name = 0x7f09005b;

    public static final int blue_val_txt = 0x7f09005c;

    public static final int close_img = 0x7f09007b;

    public static final int countdown_layout = 0x7f090085;

    public static final int countdown_txt = 0x7f090086;

    public static final int divder = 0x7f090097;

    public static final int divider = 0x7f090098;

    public static final int friend_header = 0x7f0900b0;

    public static final int friend_large_parent = 0x7f0900b1;

    public static final int gift_icon = 0x7f0900b4;

    public static final int head_layout = 0x7f0900b9;

    public static final int hint_txt = 0x7f0900ba;

    public static final int ic_vs = 0x7f0900bf;

    public static final int img_blue_head = 0x7f0900c5;

    public static final int img_intimacy = 0x7f0900c6;

    public static final int img_more = 0x7f0900c7;

    public static final int img_red_head = 0x7f0900c9;

    public static final int img_register_bg = 0x7f0900ca;

    public static final int img_vs_bg = 0x7f0900cb;

    public static final int item_large = 0x7f0900cf;

    public static final int item_small = 0x7f0900d0;

    public static final int launch_game_layout = 0x7f0900d7;

    public static final int layout_countdown = 0x7f0900d8;

    public static final int layout_pk = 0x7f0900db;

    public static final int layout_pk_blue = 0x7f0900dc;

    public static final int layout_pk_red = 0x7f0900dd;

    public static final int layout_register_btn = 0x7f0900de;

    public static final int line1 = 0x7f0900e0;

    public static final int line3 = 0x7f0900e1;

    public static final int line4 = 0x7f0900e2;

    public static final int list_bg = 0x7f0900e4;

    public static final int list_empty_layout = 0x7f0900e5;

    public static final int list_empty_txt = 0x7f0900e6;

    public static final int loading = 0x7f0900e9;

    public static final int loading_layout = 0x7f0900ea;

    public static final int logo = 0x7f0900ec;

    public static final int main = 0x7f0900ee;

    public static final int miniBgLoadingPageImageView = 0x7f0900fa;

    public static final int miniLine1 = 0x7f0900fb;

    public static final int miniLine2 = 0x7f0900fc;

    public static final int miniLine3 = 0x7f0900fd;

    public static final int miniOval1 = 0x7f0900fe;

    public static final int net_error_layout = 0x7f09013e;

    public static final int net_error_refresh_widget_btn = 0x7f09013f;

    public static final int new_activity_cnt = 0x7f090141;

    public static final int nick_name = 0x7f090142;

    public static final int no_net_hint = 0x7f090143;

    public static final int no_role_hint = 0x7f090144;

    public static final int no_role_layout = 0x7f090145;

    public static final int normal_countdown_layout = 0x7f090148;

    public static final int normal_countdown_txt = 0x7f090149;

    public static final int online_friends_txt = 0x7f09014f;

    public static final int online_layout = 0x7f090150;

    public static final int online_lv = 0x7f090151;

    public static final int online_status = 0x7f090152;

    public static final int open_game_tips = 0x7f090154;

    public static final int oval1 = 0x7f090159;

    public static final int page_down_click_area = 0x7f09015b;

    public static final int page_down_img = 0x7f09015c;

    public static final int page_up_click_area = 0x7f09015d;

    public static final int page_up_img = 0x7f09015e;

    public static final int permission_hint = 0x7f090165;

    public static final int pk_progress = 0x7f090168;

    public static final int pk_user_list = 0x7f090169;

    public static final int pk_userinfo_layout = 0x7f09016a;

    public static final int placeholder_bg = 0x7f09016b;

    public static final int pubg_icon = 0x7f090173;

    public static final int red_name = 0x7f09017f;

    public static final int red_val_txt = 0x7f090180;

    public static final int refresh_widget_btn = 0x7f090182;

    public static final int refresh_widget_btn_for_lolm = 0x7f090183;

    public static final int register_btn_disable_layout = 0x7f090184;

    public static final int register_vs = 0x7f090185;

    public static final int reward_bg = 0x7f090189;

    public static final int reward_info = 0x7f09018a;

    public static final int reward_layout = 0x7f09018b;

    public static final int reward_status = 0x7f09018c;

    public static final int reward_txt_layout = 0x7f09018d;

    public static final int round_info_txt = 0x7f090191;

    public static final int selected_img = 0x7f0901ab;

    public static final int sign_in_game = 0x7f0901b6;

    public static final int support_avatar_img = 0x7f0901ce;

    public static final int support_nick_txt = 0x7f0901cf;

    public static final int title_img = 0x7f0901eb;

    public static final int title_layout = 0x7f0901ec;

    public static final int vivo_pageable_widget = 0x7f09021a;

    public static final int vs_4_info = 0x7f09021b;

    public static final int vs_4_layout = 0x7f09021c;

    public static final int vs_4_title = 0x7f09021d;

    public static final int widget_content_layout = 0x7f090223;

    public static final int widget_loading_layout = 0x7f090224;

    public static final int widget_permission_hint = 0x7f090225;

    public static final int widget_vs_layout = 0x7f090226;

    public static final int widget_vs_register = 0x7f090227;

    private id() {}
  }

  public static final class layout {
    public static final int activity_pk_config = 0x7f0c0021;

    public static final int layout_widget_default_loading = 0x7f0c0044;

    public static final int layout_widget_friend_empty_view = 0x7f0c0045;

    public static final int layout_widget_loading_small = 0x7f0c0046;

    public static final int online_friend_item_large = 0x7f0c0065;

    public static final int online_friend_item_loading = 0x7f0c0066;

    public static final int online_friend_item_small = 0x7f0c0067;

    public static final int support_list_item = 0x7f0c0071;

    public static final int widget_layout_friend_info_small_content = 0x7f0c0078;

    public static final int widget_layout_friend_large = 0x7f0c0079;

    public static final int widget_layout_friend_large_content = 0x7f0c007a;

    public static final int widget_layout_friend_small = 0x7f0c007b;

    public static final int widget_layout_vs_content = 0x7f0c007c;

    public static final int widget_layout_vs_content_normal = 0x7f0c007d;

    public static final int widget_layout_vs_content_register = 0x7f0c007e;

    public static final int widget_layout_vs_large = 0x7f0c007f;

    public static final int widget_net_error_layout_large = 0x7f0c0080;

    public static final int widget_net_error_layout_small = 0x7f0c0081;

    public static final int widget_no_role_layout_large = 0x7f0c0082;

    public static final int widget_no_role_layout_small = 0x7f0c0083;

    public static final int widget_permission_hint = 0x7f0c0084;

    private layout() {}
  }

  public static final class string {
    public static final int activity = 0x7f100025;

    public static final int friend_list_title = 0x7f100058;

    public static final int friend_list_title_lolm = 0x7f100059;

    public static final int friend_widget_name = 0x7f10005a;

    public static final int large_friend_widget_name = 0x7f100069;

    public static final int login = 0x7f100074;

    public static final int no_friends = 0x7f1000ae;

    public static final int no_network_tips = 0x7f1000af;

    public static final int no_role_tips = 0x7f1000b0;

    public static final int permission_hint = 0x7f1000ba;

    public static final int pop_vs_preview_desc = 0x7f1000c0;

    public static final int pop_vs_title = 0x7f1000c1;

    public static final int register_vs = 0x7f1000cd;

    public static final int retry = 0x7f1000d2;

    public static final int reward_info = 0x7f1000d3;

    public static final int reward_status = 0x7f1000d4;

    public static final int staus_gaming = 0x7f1000e9;

    public static final int staus_lobyy_idle = 0x7f1000ea;

    public static final int staus_online_d = 0x7f1000eb;

    public static final int staus_online_h = 0x7f1000ec;

    public static final int staus_online_m = 0x7f1000ed;

    public static final int team_vs_title = 0x7f1000f2;

    public static final int view_player = 0x7f1000f6;

    public static final int view_player_desc = 0x7f1000f7;

    public static final int vs_countdown_day = 0x7f1000f8;

    public static final int vs_countdown_hour = 0x7f1000f9;

    public static final int vs_countdown_sec = 0x7f1000fa;

    public static final int vs_round = 0x7f1000fb;

    public static final int widget_added = 0x7f1000fc;

    public static final int widget_desc = 0x7f1000fd;

    public static final int widget_title = 0x7f1000fe;

    private string() {}
  }

  public static final class style {
    public static final int config_dialog = 0x7f11021e;

    public static final int friend_battle_status = 0x7f110220;

    public static final int friend_item_name = 0x7f110221;

    public static final int friend_offline_status = 0x7f110222;

    public static final int friend_online_status = 0x7f110223;

    public static final int friend_txt = 0x7f110224;

    public static final int refresh_progress = 0x7f110229;

    public static final int small_friend_title_txt = 0x7f11022a;

    public static final int transparent = 0x7f11022b;

    public static final int vs_countdown_txt = 0x7f11022e;

    public static final int vs_val_txt = 0x7f11022f;

    private style() {}
  }

  public static final class xml {
    public static final int widget_friend_info_large = 0x7f130009;

    public static final int widget_friend_info_small = 0x7f13000a;

    public static final int widget_info_large = 0x7f13000b;

    public static final int widget_info_small = 0x7f13000c;

    public static final int widget_vs_large = 0x7f13000d;

    private xml() {}
  }
}
