package app.storage2;

import android.content.Context;

import java.util.HashMap;

import app.crypto.CryptoUtils;
import app.lang.StringUtils;

/**
 * 加密配置读写：
 * - writeEncrypted：加密后写入 SharedPreferences
 * - readEncrypted：从 SharedPreferences 读取后解密
 */
public abstract class EncryptedPrefs {

    /** 读取加密配置并解密；参数无效、无数据或解密失败时返回 null */
    public static String readEncrypted(Context context, String fileName, String key) {
        // One class-wide lock is shared by reads and writes here. PrefsWriter.saveEncrypted locks
        // on PrefsWriter.class instead, so it is not serialized against these methods.
        synchronized (EncryptedPrefs.class) {
            String decryptedString;
            if (context == null || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(key)) {
                return null;
            }
            try {
                // 从 SharedPreferences 取密文
                String ciphertextBase64 = SpUtils.getPref(context, fileName, key, "");
                // A missing key and a stored empty string both give null, the same result as a
                // failed decrypt.
                if (StringUtils.isEmpty(ciphertextBase64)) {
                    return null;
                }

                // 解密
                decryptedString = CryptoUtils.decrypt(CryptoUtils.getKey(), ciphertextBase64);

                return decryptedString;
            } catch (Throwable ignored) {
                // Any Throwable, including Errors from the crypto layer, ends as a null result.
                decryptedString = null;
            }
            return decryptedString;
        }
    }

    /** 写入加密配置（加密后写入 SharedPreferences），失败时静默忽略 */
    public static void writeEncrypted(Context context, String fileName, String key, String value) {
        synchronized (EncryptedPrefs.class) {
            // Invalid arguments return before anything is encrypted, so nothing is written.
            if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(key) || context == null) {
                return;
            }
            try {
                // 加密后写入 SharedPreferences
                String ciphertextBase64 = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
                HashMap<String, String> prefs = new HashMap<>();
                prefs.put(key, ciphertextBase64);
                // The write goes through SpUtils.putPrefs, which commits synchronously on the
                // calling thread.
                SpUtils.putPrefs(context, fileName, prefs);
            } catch (Throwable ignored) {
            }
        }
    }

}
