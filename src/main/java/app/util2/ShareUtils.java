/*
 * Starts an ACTION_SEND chooser for a file, a URI, text, or a mix of these. File shares are turned
 * into content URIs through a FileProvider whose authority comes from the app's resources. Every
 * path ends in shareUriFull, which fills in the MIME type, stream, subject and text, and returns
 * false instead of throwing when building or starting the intent fails.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.util.FileUtils;
import app.util.TextUtils2;

import com.garrolix.libs.android.common.R;

import java.io.File;

public abstract class ShareUtils
{
    private static final Logger log = Logger.forClass(ShareUtils.class);

    public static boolean shareFile(Context context, File file)
    {
        return shareFileFull(context, null, null, null, file, FileUtils.getMimeType(file));
    }

    public static boolean shareText(Context context, String text)
    {
        return shareFileFull(context, null, null, text, null, "text/plain");
    }

    public static boolean shareFileFull(Context context, String tip, String subject, String content, File file, String mimeType)
    {
        String file_provider_authorities = context.getString(R.string.file_provider_authorities);
        // The library's default authority is rejected with a RuntimeException; this check is
        // outside the try, so the exception reaches the caller instead of producing false.
        if (file_provider_authorities.equalsIgnoreCase("com.garrolix.libs.android.file_provider"))
        {
            throw new RuntimeException("you must set the unique file_provider_authorities to your strings.xml");
        }

        try
        {
            // A null or missing file is shared without a stream; getUriForFile throws for a file
            // outside the provider's configured paths, and the catch then returns false.
            Uri fileUri = (file != null && file.exists()) ? FileProvider.getUriForFile(context, file_provider_authorities, file) : null;

            return shareUriFull(context, tip, subject, content, fileUri, mimeType);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean shareUri(Context context, Uri uri, String mimeType)
    {
        return shareUriFull(context, null, null, null, uri, mimeType);
    }

    public static boolean shareUriFull(Context context, String tip, String subject, String content, Uri uri, String mimeType)
    {
        if (uri != null && TextUtils2.isEmpty(mimeType))
        {
            mimeType = FileUtils.getMimeTypeFromUrl(uri.toString());
        }

        if (TextUtils2.allNotEmpty(mimeType))
        {
            // Normalises the type, so " Image/PNG " becomes "image/png".
            mimeType = mimeType.trim().toLowerCase();
        }

        try
        {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(TextUtils2.isEmpty(mimeType) ? "text/plain" : mimeType);
            if (uri != null)
            {
                it.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the app chosen from the chooser read the shared URI.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (TextUtils2.isNotEmpty(subject))
            {
                it.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (TextUtils2.isNotEmpty(content))
            {
                it.putExtra(Intent.EXTRA_TEXT, content);
                it.putExtra("Kdescription", content);
            }

            Intent ssIntent = Intent.createChooser(it, TextUtils2.isEmpty(tip) ? context.getString(R.string.lib_common_fxfs) : tip);

            // Needed because context may not be an Activity.
            ssIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(ssIntent);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
}
