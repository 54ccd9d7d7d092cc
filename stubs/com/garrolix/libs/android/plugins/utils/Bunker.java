/*
 * Stand-in for Bunker, the string transform behind BunkerCrypto. The original is native and hides
 * the app's strings (the packaged config, the API url, prefs keys and values, API bodies); it is
 * not part of this build. This stand-in is an identity transform: text goes to its UTF-8 bytes and
 * back, with or without a key, so what xtecbs/xtecbs2 encode, xtdcbs/xtdcbs2 decode again. It
 * decodes none of the original's hidden data. Only the members BunkerCrypto calls are here.
 */
package com.garrolix.libs.android.plugins.utils;

import android.app.Application;

import java.nio.charset.StandardCharsets;

public abstract class Bunker
{
    /**
     * The original loads its keys here. The identity transform has none, so there is nothing to
     * set up.
     */
    public static void ii(Application app)
    {
    }

    public static byte[] b6tb(String str)
    {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] xtdcbs(String str)
    {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key is not used by the identity transform.
     */
    public static byte[] xtdcbs2(String str, String key)
    {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String xtecbs(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The key is not used by the identity transform.
     */
    public static String xtecbs2(byte[] bytes, String key)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
