/*
 * Records a native crash or ANR as a small JSON entry in encrypted preferences and then ends the
 * process; the next construction of this class reads that entry on a background executor, clears
 * it, logs it and sends it to Analytics as an error. onNativeCrash and onAnr both build their
 * message from customInfo, customMessage and the supplied error, then go through saveAndExit, so
 * the setters must be called before a crash for their text to be included. checkIsAnr instead
 * inspects the head of the main looper's message queue. The one preference key is the only state
 * carried from one run to the next.
 */
package app.crash;

import app.plugin.PluginApplication;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.ntcrash.NativeCrashCatcher;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.util.AsyncExecutor;
import app.util.TextUtils2;

import plugins.statistics.Analytics;

import java.lang.reflect.Field;

/**
 * 原生崩溃与 ANR 处理：保存崩溃信息，并在下次创建时上报上次的崩溃
 */
public class NativeCrashReporter implements OnNativeCrashHandler {

    /**
     * Supplies the ANR threshold read by checkIsAnr.
     */
    private PluginApplication appConfig;
    /**
     * Optional text put before the error in every saved message; null or empty values are skipped.
     */
    private String customInfo = null;
    private String customMessage = null;

    public NativeCrashReporter(PluginApplication appConfig) {
        this.appConfig = appConfig;
        // The previous run's record is reported off the calling thread, so the constructor returns
        // at once.
        AsyncExecutor.execute(NativeCrashReporter::reportLastNativeCrash);
    }

    /**
     * Report previous native crash .
     */
    public static void reportLastNativeCrash() {
        // The null default makes the empty check below return early when no crash was saved.
        String lastNativeCrashInfo = EncryptedPrefs.getInstance(PluginApplication.getInstance()).getString("PLG_LAST_NATIVE_CRASH_INFO", null);
        if (TextUtils2.isEmpty(lastNativeCrashInfo)) {
            return;
        }
        // The entry is cleared before parsing, so a record that fails to parse or upload is
        // dropped rather than retried at the next start.
        EncryptedPrefs.getInstance(PluginApplication.getInstance()).putStringWithMode("PLG_LAST_NATIVE_CRASH_INFO", null,false);
        EncryptedPrefs.getInstance(PluginApplication.getInstance()).removeWithMode("PLG_LAST_NATIVE_CRASH_INFO",false);

        try {
            // 此为崩溃的上次信息
            JSONObject jsonObject = JSON.parseObject(lastNativeCrashInfo);
            String name = jsonObject.getString("name");
            String errMsg = jsonObject.getString("errMsg");

            Log.e("appcrash", " ==================== report last native error  ====================");
            Log.e("appcrash", name);
            Log.e("appcrash", errMsg);

            // The result callback ignores its outcome, so a failed upload is not retried.
            Analytics.getInstance().trackError(PluginApplication.getInstance(),
                    name, errMsg, false, (success, msg) -> {
                    });
        } catch (Exception e) {
            // Input that is not valid JSON ends here and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * 持久化（崩溃信息，异常信息）
     */
    public static void saveCrashInfo(String name, String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("errMsg", msg);
        // Overwrites any earlier unsent record, so at most one crash is kept between runs.
        EncryptedPrefs.getInstance(PluginApplication.getInstance()).putStringWithMode("PLG_LAST_NATIVE_CRASH_INFO", jsonObject.toJSONString(),false);
    }

    public static void saveAndExit(String name, String msg) {
        saveCrashInfo(name, msg);
        // The process ends straight after the record is written, so the report can only be sent at
        // the next construction of this class.
        NativeCrashCatcher._exit(0);
    }

    @Override
    public void onNativeCrash(Context context, int sig, String error) {
        String name;
        // Maps the signal number to its POSIX name; unlisted numbers keep the number, e.g. 8
        // becomes "other signal = 8".
        switch (sig) {
            case 1:
                name = "SIGHUP";
                break;
            case 2:
                name = "SIGINT";
                break;
            case 3:
                name = "SIGQUIT";
                break;
            case 4:
                name = "SIGILL";
                break;
            case 5:
                name = "SIGTRAP";
                break;
            case 6:
                name = "SIGABRT";
                break;
            case 7:
                name = "SIGBUS";
                break;
            case 11:
                name = "SIGSEGV";
                break;
            default:
                name = "other signal = " + sig;
        }

        // Parts are joined with CRLF, e.g. customInfo "u1", customMessage null and error "x" give
        // "u1\r\nx".
        String errorMessage = "";
        if (TextUtils2.isNotEmpty(customInfo)) {
            errorMessage += customInfo + "\r\n";
        }
        if (TextUtils2.isNotEmpty(customMessage)) {
            errorMessage += customMessage + "\r\n";
        }
        if (TextUtils2.isNotEmpty(error)) {
            errorMessage += error;
        }

        Log.e("appcrash", " ==================== native crash occur ====================");
        Log.e("appcrash", name);
        Log.e("appcrash", errorMessage);

        saveAndExit(name, errorMessage);
    }

    @Override
    public boolean checkIsAnr() {
        Log.e("appcrash", " ==================== checkIsAnr ====================");

        long anrDurationMs = appConfig.getAnrDurationMs();
        try {
            // Reflection reads the private mMessages field, the head of the pending queue, and its
            // scheduled uptime is compared with the threshold: duration 5000, uptime 20000 and a
            // head due at 14000 give 14000 < 15000, so true.
            MessageQueue mainQueue = Looper.getMainLooper().getQueue();
            Field field = mainQueue.getClass().getDeclaredField("mMessages");
            field.setAccessible(true);
            Message mMessage = (Message) field.get(mainQueue);
            if (mMessage.getWhen() < SystemClock.uptimeMillis() - anrDurationMs) {
                return true;
            }
        } catch (Exception e) {
            // A missing field, denied access or an empty queue (null head) all land here, and the
            // method answers false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAnr(Context context, String error) {
        String errorMessage = "";
        if (TextUtils2.isNotEmpty(customInfo)) {
            errorMessage += customInfo + "\r\n";
        }
        if (TextUtils2.isNotEmpty(customMessage)) {
            errorMessage += customMessage + "\r\n";
        }
        if (TextUtils2.isNotEmpty(error)) {
            errorMessage += error;
        }

        // A fixed name, so ANR records stay apart from the signal names used for native crashes.
        String name = "ANR";

        Log.e("appcrash", " ==================== anr occur ====================");
        Log.e("appcrash", name);
        Log.e("appcrash", errorMessage);

        saveAndExit(name, errorMessage);
    }

    /**
     * Takes effect only for crashes handled after this call.
     */
    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }
}
