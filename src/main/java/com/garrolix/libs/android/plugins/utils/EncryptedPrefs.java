package com.garrolix.libs.android.plugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.TextUtils2;

/**
 * Preferences file named after the package with ".enc.dic" appended. Keys and values are both
 * passed through BunkerCrypto.decryptString before they are stored.
 */
public class EncryptedPrefs
{
    /**
     * The first call creates the instance from the application context. Later contexts are ignored
     * and no Activity is held.
     */
    private static EncryptedPrefs instance = null;
    private SharedPreferences prefs = null;

    private EncryptedPrefs(Context context)
    {
        prefs = context.getSharedPreferences(context.getPackageName()+".enc.dic", Context.MODE_PRIVATE);
    }

    public static EncryptedPrefs getInstance(Context context)
    {
        if(instance==null)
        {
            instance =  new EncryptedPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The key must be transformed exactly as in writeValue or the stored name will not match. An
     * empty key or an empty stored value gives null.
     */
    private String readValue(String key){
        if(TextUtils2.hasEmpty(key)){
            return null;
        }
        String str = BunkerCrypto.decryptString(key);
        str = prefs.getString(str,null);
        if(TextUtils2.hasEmpty(str)){
            return null;
        }
        str = BunkerCrypto.decryptToBase64(str);
        return str;
    }

    private void writeValue(String key,Object value,boolean apply){
        if(TextUtils2.hasEmpty(key)){
            return;
        }

        // A null value removes the entry instead of storing the text "null".
        if(value==null){
            removeWithMode(key,apply);
            return;
        }

        // Values are stored by toString. For example, Integer 42 is stored as the transform of
        // "42" and the getters parse it back.
        String str = BunkerCrypto.decryptString(value.toString());
        key = BunkerCrypto.decryptString(key);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key,str);
        if(apply){
            edit.apply();
        }else{
            edit.commit();
        }
    }

    /**
     * 获取保存的Boolean类型的键值对
     * @param key 键名
     * @param defaultValue 默认值
     * @return 键对应的值
     */
    public Boolean getBoolean(String key, Boolean defaultValue)
    {
        String str = readValue(key);
        if(TextUtils2.hasEmpty(str)){
            return defaultValue;
        }
        // Any text other than "true", in any case, reads as false.
        return Boolean.parseBoolean(str);
    }

    /**
     * 获取保存的Integer类型的键值对
     * @param key 键名
     * @param defaultValue 默认值
     * @return 键对应的值
     */
    public Integer getInteger(String key,Integer defaultValue)
    {
        String str = readValue(key);
        if(TextUtils2.hasEmpty(str)){
            return defaultValue;
        }
        // Only an empty value falls back to the default. Text that is not an integer, for example
        // something saved with putString under the same key, throws NumberFormatException.
        return Integer.parseInt(str);
    }

    /**
     * 获取保存的Long类型的键值对
     * @param key 键名
     * @param defaultValue 默认值
     * @return 键对应的值
     */
    public Long getLong(String key,Long defaultValue)
    {
        String str = readValue(key);
        if(TextUtils2.hasEmpty(str)){
            return defaultValue;
        }
        return Long.parseLong(str);
    }

    /**
     * 获取保存的String类型的键值对
     * @param key 键名
     * @param defaultValue 默认值
     * @return 键对应的值
     */
    public String getString(String key,String defaultValue)
    {
        String str = readValue(key);
        if(TextUtils2.hasEmpty(str)){
            return defaultValue;
        }
        return str;
    }

    /**
     * 保存一个Boolean类型的键值对
     * @param key 键名
     * @param value Boolean值
     */
    public void putBoolean(String key,Boolean value)
    {
        putBooleanWithMode(key, value, true);
    }

    /**
     * 保存一个Boolean类型的键值对
     * @param key 键名
     * @param value Boolean值
     * @param apply 是否以异步方法保存数据
     */
    public void putBooleanWithMode(String key, Boolean value,boolean apply)
    {
        writeValue(key, value, apply);
    }

    /**
     * 保存一个Integer类型的键值对
     * @param key 键名
     * @param value Integer值
     */
    public void putInteger(String key, Integer value)
    {
        putIntegerWithMode(key, value, true);
    }

    /**
     * 保存一个Integer类型的键值对
     * @param key 键名
     * @param value Integer值
     * @param apply 是否以异步方法保存数据
     */
    public void putIntegerWithMode(String key, Integer value,boolean apply)
    {
        writeValue(key, value, apply);
    }

    /**
     * 保存一个Long类型的键值对
     * @param key 键名
     * @param value Long值
     */
    public void putLong(String key, Long value)
    {
        putLongWithMode(key, value, true);
    }

    /**
     * 保存一个Long类型的键值对
     * @param key 键名
     * @param value Long值
     * @param apply 是否以异步方法保存数据
     */
    public void putLongWithMode(String key, Long value,boolean apply)
    {
        writeValue(key, value, apply);
    }

    /**
     * 保存一个String类型的键值对
     * @param key 键名
     * @param value String值
     */
    public void putString(String key, String value)
    {
        putStringWithMode(key, value, true);
    }

    /**
     * 保存一个String类型的键值对
     * @param key 键名
     * @param value String值
     * @param apply 是否以异步方法保存数据
     */
    public void putStringWithMode(String key, String value,boolean apply)
    {
        writeValue(key, value, apply);
    }

    /**
     * 删除一条键值对
     * @param key 键名
     */
    public void remove(String key)
    {
        removeWithMode(key, true);
    }

    /**
     * 删除一条键值对
     * @param key 键名
     * @param apply 是否以异步方法删除数据
     */
    public void removeWithMode(String key, boolean apply){
        if(TextUtils2.hasEmpty(key)){
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        // The key is transformed as in writeValue, otherwise removal would target a name that was
        // never written.
        key = BunkerCrypto.decryptString(key);
        edit.remove(key);
        if(apply){
            edit.apply();
        }else{
            edit.commit();
        }
    }
}
