package com.chat;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int black_overlay = 0x7f050022;

    public static final int blue = 0x7f050023;

    public static final int gray = 0x7f05005e;

    public static final int green = 0x7f05005f;

    public static final int light_blue_600 = 0x7f050062;

    public static final int light_blue_900 = 0x7f050063;

    public static final int light_blue_A200 = 0x7f050064;

    public static final int light_blue_A400 = 0x7f050065;

    public static final int lowGreen = 0x7f050066;

    public static final int pink = 0x7f0502d8;

    public static final int purple_200 = 0x7f0502e1;

    public static final int purple_500 = 0x7f0502e2;

    public static final int purple_700 = 0x7f0502e3;

    public static final int red = 0x7f0502e4;

    public static final int teal_200 = 0x7f0502f1;

    public static final int teal_700 = 0x7f0502f2;

    public static final int transparent = 0x7f0502f5;

    public static final int white = 0x7f0502f6;

    public static final int yellow = 0x7f0502f7;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f07008b;

    public static final int ic_launcher_foreground = 0x7f07008c;

    public static final int radius_blue = 0x7f0700dc;

    public static final int radius_config_bg = 0x7f0700dd;

    public static final int radius_green = 0x7f0700de;

    public static final int radius_orange = 0x7f0700df;

    public static final int radius_pink = 0x7f0700e0;

    public static final int radius_purple = 0x7f0700e1;

    public static final int radius_red = 0x7f0700e2;

    public static final int radius_white = 0x7f0700e3;

    public static final int radius_yellow = 0x7f0700e4;

    public static final int sqrt_red = 0x7f0700e5;

    private drawable() {}
  }

  public static final class id {
    public static final int bot_say = 0x7f08005d;

    public static final int chat_avatar_user = 0x7f080070;

    public static final int chat_title = 0x7f080071;

    public static final int child_layout_custom_vps = 0x7f080074;

    public static final int child_layout_vits_model = 0x7f080075;

    public static final int config = 0x7f08007f;

    public static final int config_custom_vps = 0x7f080080;

    public static final int config_history = 0x7f080081;

    public static final int config_key = 0x7f080082;

    public static final int config_max_token = 0x7f080083;

    public static final int config_model = 0x7f080084;

    public static final int config_stream = 0x7f080085;

    public static final int config_temperature = 0x7f080086;

    public static final int config_timeout = 0x7f080087;

    public static final int config_turn_on_vits = 0x7f080088;

    public static final int config_useVps = 0x7f080089;

    public static final int config_vits_model = 0x7f08008a;

    public static final int connect = 0x7f08008c;

    public static final int del_history = 0x7f0800a0;

    public static final int help = 0x7f0800e2;

    public static final int input = 0x7f0800f2;

    public static final int result = 0x7f08016b;

    public static final int start = 0x7f0801b3;

    public static final int text_bot_in = 0x7f0801d3;

    public static final int text_user_in = 0x7f0801d7;

    public static final int user_say = 0x7f0801f3;

    private id() {}
  }

  public static final class layout {
    public static final int activity_chat = 0x7f0b001c;

    public static final int activity_main = 0x7f0b001d;

    public static final int chatview_bot = 0x7f0b001e;

    public static final int chatview_user = 0x7f0b001f;

    public static final int item_dropdown = 0x7f0b0030;

    public static final int item_select = 0x7f0b0031;

    public static final int layout_config = 0x7f0b0032;

    public static final int layout_help = 0x7f0b0033;

    private layout() {}
  }

  public static final class mipmap {
    public static final int app_icon = 0x7f0d0000;

    public static final int app_icon2 = 0x7f0d0001;

    public static final int bot_icon = 0x7f0d0002;

    public static final int config = 0x7f0d0003;

    public static final int connect_vps = 0x7f0d0004;

    public static final int delete_history = 0x7f0d0005;

    public static final int help = 0x7f0d0006;

    public static final int ic_launcher = 0x7f0d0007;

    public static final int ic_launcher_round = 0x7f0d0008;

    public static final int say = 0x7f0d0009;

    public static final int say_ex = 0x7f0d000a;

    public static final int send_msg = 0x7f0d000b;

    public static final int user_icon = 0x7f0d000c;

    private mipmap() {}
  }

  public static final class string {
    public static final int FAQ = 0x7f0f0000;

    public static final int app_name = 0x7f0f001d;

    public static final int chat = 0x7f0f0028;

    public static final int github_link = 0x7f0f002f;

    public static final int input_text = 0x7f0f0032;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Chat = 0x7f100218;

    public static final int XSpinnerStyle = 0x7f10044e;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
