/*
 * Empty subclass exposing WxEntryBaseActivity's inherited behaviour under this package name.
 */
package com.garrolix.image.compressor.android.wxapi;

import app.agreement.WxEntryBaseActivity;

public class WXEntryActivity extends WxEntryBaseActivity {
}
