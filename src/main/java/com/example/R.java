package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;

    public static int purple_200 = 0x7f03001b;

    public static int purple_500 = 0x7f03001c;

    public static int purple_700 = 0x7f03001d;

    public static int teal_200 = 0x7f03001f;

    public static int teal_700 = 0x7f030020;

    public static int white = 0x7f030023;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f05006d;

    public static int ic_launcher_fish = 0x7f05006e;

    public static int ic_launcher_foreground = 0x7f05006f;

    public static int wooden_fish = 0x7f05007d;
  }

  public static final class layout {
    private layout() {}

    public static int view_player_texture = 0x7f09001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class raw {
    private raw() {}

    public static int muyu1 = 0x7f0c0002;

    public static int muyu2 = 0x7f0c0003;

    public static int muyu3 = 0x7f0c0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0e002e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    public static int network_security_config = 0x7f100003;
  }
}
