package app.storage2;

import android.content.Context;

import java.util.HashMap;

import app.crypto.CryptoUtils;
import app.lang.StringUtils;

public abstract class PrefsWriter {

    /** 写入加密偏好配置（加密后写入 SharedPreferences），失败时静默忽略 */
    public static synchronized void saveEncrypted(Context context, String fileName, String key, String value) {
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(key) || context == null) {
            return;
        }
        try {
            // 加密
            String encryptedString = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
            HashMap<String, String> prefs = new HashMap<String, String>();

            prefs.put(key, encryptedString);
            SpUtils.putPrefs(context, fileName, prefs);

        } catch (Throwable ignored) {
        }
    }
}
