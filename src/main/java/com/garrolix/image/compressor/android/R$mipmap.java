/*
 * Holds the int IDs of the app's mipmap image resources. Code passes these compile-time constants
 * to resource lookups to load an icon or picture. The values share the upper bytes 0x7f10 and run
 * without gaps from 0x7f100000 to 0x7f10004c, in name order, one per field. No state is shared and
 * no call order is needed.
 */
package com.garrolix.image.compressor.android;

/**
 * Every field is a static final int set from a literal, so Java inlines the value into any code
 * that reads it. A changed ID therefore reaches callers only after they are compiled again.
 */
public final class R$mipmap {
  /**
   * The IDs follow the platform's package-type-entry layout: 0x7f100000 splits into package byte
   * 0x7f, type byte 0x10 (shared by every mipmap here) and entry index 0x0000.
   */
  public static final int carousel_1 = 0x7f100000;

  public static final int carousel_2 = 0x7f100001;

  public static final int carousel_3 = 0x7f100002;

  public static final int dialog_close_icon = 0x7f100003;

  /**
   * ic_launcher sits at entry 4, so its ID is 0x7f100000 + 4 = 0x7f100004; each field differs from
   * its neighbor by exactly one.
   */
  public static final int ic_launcher = 0x7f100004;

  public static final int ic_launcher_360 = 0x7f100005;

  public static final int ic_launcher_foreground = 0x7f100006;

  public static final int ic_launcher_round = 0x7f100007;

  public static final int icon_arrow_right = 0x7f100008;

  public static final int icon_avatar = 0x7f100009;

  public static final int icon_compress = 0x7f10000a;

  public static final int icon_conversion = 0x7f10000b;

  public static final int icon_crop = 0x7f10000c;

  public static final int icon_delete_down = 0x7f10000d;

  public static final int icon_delete_up = 0x7f10000e;

  public static final int icon_download = 0x7f10000f;

  public static final int icon_file_unknown = 0x7f100010;

  public static final int icon_files = 0x7f100011;

  public static final int icon_fix = 0x7f100012;

  public static final int icon_flip_horizontal = 0x7f100013;

  public static final int icon_id_photo_compress = 0x7f100014;

  public static final int icon_left_90 = 0x7f100015;

  public static final int icon_media_down = 0x7f100016;

  public static final int icon_media_up = 0x7f100017;

  public static final int icon_mirror = 0x7f100018;

  public static final int icon_more = 0x7f100019;

  public static final int icon_play_down = 0x7f10001a;

  public static final int icon_play_up = 0x7f10001b;

  public static final int icon_right_90 = 0x7f10001c;

  public static final int icon_rotation = 0x7f10001d;

  public static final int icon_send_down = 0x7f10001e;

  public static final int icon_send_up = 0x7f10001f;

  public static final int icon_tutorial = 0x7f100020;

  public static final int icon_vip = 0x7f100021;

  public static final int icon_vip_mark = 0x7f100022;

  /**
   * The lib_common_ entries start here and take indices 0x23 through 0x39 within the same type
   * range, so they cannot collide with the icons above.
   */
  public static final int lib_common_bg_pic_frame = 0x7f100023;

  public static final int lib_common_dialog_color_alphacheckered = 0x7f100024;

  public static final int lib_common_dialog_color_arrow_down = 0x7f100025;

  public static final int lib_common_dialog_color_arrow_right = 0x7f100026;

  public static final int lib_common_dialog_color_cursor = 0x7f100027;

  public static final int lib_common_dialog_color_hue = 0x7f100028;

  public static final int lib_common_dialog_color_right = 0x7f100029;

  public static final int lib_common_dialog_color_target = 0x7f10002a;

  public static final int lib_common_ic_corner_arrow = 0x7f10002b;

  public static final int lib_common_icon_disk = 0x7f10002c;

  public static final int lib_common_icon_download = 0x7f10002d;

  public static final int lib_common_icon_folder = 0x7f10002e;

  public static final int lib_common_icon_folder_back = 0x7f10002f;

  public static final int lib_common_icon_input_clear = 0x7f100030;

  public static final int lib_common_icon_movie = 0x7f100031;

  public static final int lib_common_icon_music = 0x7f100032;

  public static final int lib_common_icon_pdf = 0x7f100033;

  public static final int lib_common_icon_phone = 0x7f100034;

  public static final int lib_common_icon_ppt = 0x7f100035;

  public static final int lib_common_icon_txt = 0x7f100036;

  public static final int lib_common_icon_unknown_file = 0x7f100037;

  public static final int lib_common_icon_word = 0x7f100038;

  public static final int lib_common_icon_xls = 0x7f100039;

  /**
   * The lib_plugins_ group continues the sequence from 0x3a to 0x48, before the remaining
   * unprefixed and pc_ entries.
   */
  public static final int lib_plugins_avatar = 0x7f10003a;

  public static final int lib_plugins_brand_kefu = 0x7f10003b;

  public static final int lib_plugins_icon_alipay = 0x7f10003c;

  public static final int lib_plugins_icon_anonymous = 0x7f10003d;

  public static final int lib_plugins_icon_check = 0x7f10003e;

  public static final int lib_plugins_icon_douyin = 0x7f10003f;

  public static final int lib_plugins_icon_facebook = 0x7f100040;

  public static final int lib_plugins_icon_goods_gif = 0x7f100041;

  public static final int lib_plugins_icon_google = 0x7f100042;

  public static final int lib_plugins_icon_money = 0x7f100043;

  public static final int lib_plugins_icon_noad = 0x7f100044;

  public static final int lib_plugins_icon_qq = 0x7f100045;

  public static final int lib_plugins_icon_send = 0x7f100046;

  public static final int lib_plugins_icon_vip_active = 0x7f100047;

  public static final int lib_plugins_icon_weixin = 0x7f100048;

  public static final int logo = 0x7f100049;

  public static final int pc_icon_dewatermark = 0x7f10004a;

  public static final int pc_icon_image_unselected = 0x7f10004b;

  /**
   * This is the highest entry, index 0x4c, which gives 77 mipmap IDs in total, from 0x00 to 0x4c.
   */
  public static final int pc_icon_recommend_mark = 0x7f10004c;

  /**
   * Private so the class cannot be instantiated; all access goes through the static fields.
   */
  private R$mipmap() {}
}
