package app.util2;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.storage3.StorageUtils;
import app.util.CloseUtils;
import app.util.FileUtils;

import com.garrolix.libs.android.common.R;

import crypto.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * App, device and intent helpers shared by the app and its plug-ins.
 */
public abstract class AppUtils
{
    private static Application application = null;

    /**
     * Keeps the application for the checks that take no context. Called once at start, by
     * LibInitializer.
     */
    public static void init(Application app)
    {
        application = app;
    }

    /**
     * True when the app runs on a PC (YYB PC and similar Android runtimes on a desktop), told by
     * the PC form factor the system declares. False before init.
     */
    public static boolean isYybPc()
    {
        return application != null && application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
    }

    /**
     * On a PC the output goes to the shared Downloads folder, where the user can reach it from the
     * desktop, instead of the app's private storage.
     */
    public static boolean isExternalStorageMode()
    {
        return isYybPc();
    }

    /**
     * WeChat mini programs can't be opened from a PC runtime.
     */
    public static boolean isMiniProgramBlocked()
    {
        return isYybPc();
    }

    /**
     * WeChat and Alipay app payment can't hand over to a wallet app from a PC runtime, so the
     * payment screens switch to the QR code variants there.
     */
    public static boolean isAppPayUnavailable()
    {
        return isYybPc();
    }

    /**
     * On the YYB PC runtime the customer-service screen can't hand over to WeChat, QQ or a mail
     * app, so it uses the YYB links and the clipboard instead.
     */
    public static boolean isYybChannel()
    {
        return isYybPc();
    }

    /**
     * True when the app is a debuggable build. False before init.
     */
    public static boolean isDebugMode()
    {
        return application != null && (application.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when there is a connected network. False before init.
     */
    public static boolean isNetworkAvailable()
    {
        return application != null && !"none".equals(getNetType(application));
    }

    /**
     * Sleeps the calling thread; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * MANAGE_EXTERNAL_STORAGE is granted on a settings page, which sets its app op, so from R on
     * the op decides, as in Environment.isExternalStorageManager; the permission itself counts only
     * while the op is left at its default.
     */
    public static boolean hasPermission(Context context, String permission)
    {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName());
            if (mode != AppOpsManager.MODE_DEFAULT)
            {
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The system's ANDROID_ID. Where the system has none, a random id made on first use and kept
     * in the app's preferences, so it stays the same until the app data is cleared.
     */
    public static String getDeviceId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty())
        {
            return id;
        }
        id = PrefsUtils.getPreferences(context).getString("KEY_DEVICE_ID", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString().replace("-", "");
            PrefsUtils.getPreferences(context).edit().putString("KEY_DEVICE_ID", id).apply();
        }
        return id;
    }

    /**
     * The name the user gave the device, or the model when there is none.
     */
    public static String getDeviceName(Context context)
    {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null && !name.isEmpty() ? name : Build.MODEL;
    }

    /**
     * "wifi", "mobile" or "ethernet" for the active network, "other" for another kind, or "none"
     * when there is no connection.
     */
    public static String getNetType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected())
        {
            return "none";
        }
        switch (info.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    /**
     * The mobile network operator's name, "" without a SIM or a telephony service.
     */
    public static String getOperator(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm != null ? tm.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }

    /**
     * The app's versionName from its manifest, "" if the package can't be read.
     */
    public static String getVersionName(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The language of the app's current locale, e.g. "zh" or "en".
     */
    public static String getLanguage(Context context)
    {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * A key of this app, the MD5 hex of its package name (32 characters).
     */
    public static String getAppKey(Context context)
    {
        return HashUtils.md5(context.getPackageName());
    }

    /**
     * Opens the url in the app the system picks. False when the url is empty or no app can open it.
     */
    public static boolean openUrl(Context context, String url)
    {
        if (url == null || url.trim().isEmpty())
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the app's page in the installed app market, or on Google Play's site when no market
     * app is installed.
     */
    public static boolean openAppMarket(Activity activity)
    {
        String pkg = activity.getPackageName();
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            return true;
        } catch (ActivityNotFoundException e)
        {
            return openUrl(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /**
     * The app's label from its manifest, "" when it has none.
     */
    public static String getAppName(Context context)
    {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }

    /**
     * Starts the app again from its launcher activity: the start is scheduled a moment ahead with
     * the alarm service, then this process ends.
     */
    public static void restartApp(Context context)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            android.app.PendingIntent pending = android.app.PendingIntent.getActivity(context, 0, intent,
                    android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            android.app.AlarmManager alarm = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 200, pending);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Offers the file, through the app's FileProvider, to the apps that can view its type. False
     * when no content uri can be made for it or no app takes it.
     */
    public static boolean openWithOtherApp(Activity activity, File file)
    {
        try
        {
            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
            String mimeType = FileUtils.getMimeType(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the file, through the app's FileProvider, in the app that views the given MIME type
     * (e.g. the package installer for an APK). False when no app takes it.
     */
    public static boolean openFile(Activity activity, File file, String mimeType)
    {
        try
        {
            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens another app: with a class name, that activity of the package; with an e-mail address
     * as the target, a mail to it with param as its text; else the package's launch screen. False
     * when nothing takes it.
     */
    public static boolean openApp(Activity activity, String target, String className, String param)
    {
        try
        {
            Intent intent;
            if (className != null && !className.isEmpty())
            {
                intent = new Intent().setClassName(target, className);
            } else if (target != null && target.contains("@"))
            {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + target));
                intent.putExtra(Intent.EXTRA_TEXT, param);
            } else
            {
                intent = activity.getPackageManager().getLaunchIntentForPackage(target);
                if (intent == null)
                {
                    return false;
                }
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Offers the uri to the apps that can view the given MIME type (e.g. "image/*"). False when no
     * app takes it.
     */
    public static boolean openWithMime(Activity activity, Uri uri, String mimeType)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a BMP picture in another app, as the in-app viewer does not show that format. May be
     * called off the UI thread.
     */
    public static boolean openBitmapFile(Context context, Uri uri)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/bmp");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tells the media store about a new or changed file, so galleries list it.
     */
    public static void scanMediaFile(Context context, File file)
    {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Copies the file into the shared Pictures folder (Movies for a video), in a folder named after
     * the app, and has it scanned into the gallery. The copy, or null when it could not be made.
     */
    public static File saveToGallery(Context context, File file)
    {
        String type = FileUtils.VIDEO_EXTENSIONS.contains(FileUtils.getExtension(file.getName())) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), getAppName(context));
        if (!dir.exists() && !dir.mkdirs())
        {
            return null;
        }
        File target = new File(dir, file.getName());
        if (!FileUtils.copyFile(file, target))
        {
            return null;
        }
        scanMediaFile(context, target);
        return target;
    }

    /**
     * Converts a picture to the other common format, JPEG (a JPEG becomes a PNG), next to the
     * app's outputs. The new file, or null when the file is no picture or cannot be written.
     */
    public static File convertFile(Context context, File file)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
        {
            return null;
        }
        String ext = FileUtils.getExtension(file.getName()).toLowerCase();
        boolean toPng = ".jpg".equals(ext) || ".jpeg".equals(ext);
        File target = StorageUtils.buildOutputFile(context, file.getName(), toPng ? ".png" : ".jpg");
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(target);
            if (!bitmap.compress(toPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os))
            {
                return null;
            }
            os.flush();
            return target;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            CloseUtils.closeQuietly(os);
            bitmap.recycle();
        }
    }
}
