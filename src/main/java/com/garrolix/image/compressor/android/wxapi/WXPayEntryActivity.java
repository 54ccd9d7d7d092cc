/*
 * Empty subclass exposing WxPayEntryBaseActivity's inherited behaviour under this package name.
 */
package com.garrolix.image.compressor.android.wxapi;

import app.agreement.WxPayEntryBaseActivity;

public class WXPayEntryActivity extends WxPayEntryBaseActivity {
}
