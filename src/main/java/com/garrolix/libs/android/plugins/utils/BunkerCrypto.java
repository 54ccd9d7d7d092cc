/*
 * Stateless static wrappers over Bunker: string inputs are trimmed before being handed on, and
 * byte results are turned into a String with TextUtils2.bytesToUtf8String. init passes the
 * Application to Bunker.ii.
 */
package com.garrolix.libs.android.plugins.utils;

import android.app.Application;

import app.util.TextUtils2;

/**
 * 字符串加密工具类
 */
public abstract class BunkerCrypto
{
    public static byte[] encryptBytes(String str)
    {
        return Bunker.b6tb(str.trim());
    }

    public static String encryptToBase64(String str)
    {
        return TextUtils2.bytesToUtf8String(encryptBytes(str));
    }

    public static byte[] decryptBytes(String str)
    {
        return Bunker.xtdcbs(str.trim());
    }

    public static byte[] encryptBytesWithKey(String data,String key)
    {
        return Bunker.xtdcbs2(data.trim(),key);
    }

    public static String decryptToBase64(String str)
    {
        return TextUtils2.bytesToUtf8String(decryptBytes(str));
    }

    public static String decryptString(String decryptString)
    {
        // Unlike the other String entry points, this one does not trim its input; the text goes
        // through TextUtils2.toUtf8Bytes and then to bytesToString.
        byte[] bytes = TextUtils2.toUtf8Bytes(decryptString);
        return bytesToString(bytes);
    }

    public static String bytesToString(byte[] bytes)
    {
        return Bunker.xtecbs(bytes);
    }

    public static String bytesToStringWithKey(byte[] bytes,String key)
    {
        return Bunker.xtecbs2(bytes,key);
    }

    public static void init(Application application)
    {
        Bunker.ii(application);
    }
}
