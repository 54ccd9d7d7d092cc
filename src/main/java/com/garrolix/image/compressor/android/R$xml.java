/*
 * Holds the int IDs of four XML resources, all with type byte 0x15 and entry indices 0 through 3.
 */
package com.garrolix.image.compressor.android;

public final class R$xml {
  public static final int gma_ad_services_config = 0x7f150000;

  public static final int network_security_config = 0x7f150001;

  public static final int plugins_locales_config = 0x7f150002;

  public static final int share_file_paths = 0x7f150003;

  private R$xml() {}
}
