/*
 * Copies a local file or a content uri into the imports folder on a worker thread. Each copy lands
 * under a name that freeTarget finds unused at that moment.
 */
package app.document;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.model.ExternalFile;
import app.plugin.PluginApplication;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util2.ContentFiles;

/**
 * Brings a picked file into the app's imports folder (StorageUtils.getImportsDir), in the
 * background. A name already taken there gets a number: "a.jpg", "a(1).jpg", ...
 */
public abstract class DocumentImporter {

    public static void importFile(File file) {
        Context context = PluginApplication.getInstance();
        AsyncExecutor.execute(() -> FileUtils.copyFile(file, freeTarget(context, file.getName())));
    }

    public static void importUri(Context context, Uri uri) {
        Context appContext = context.getApplicationContext();
        AsyncExecutor.execute(() -> {
            ExternalFile info = ContentFiles.getFileInfo(appContext, uri);
            // A uri whose name cannot be read is dropped, since the target name is built from it.
            if (info == null || info.getName() == null) {
                return;
            }
            ContentFiles.copyFile(appContext, info, freeTarget(appContext, info.getName()));
        });
    }

    private static File freeTarget(Context context, String name) {
        File dir = StorageUtils.getImportsDir(context);
        String ext = FileUtils.getExtension(name);
        // For "a.jpg", ext is ".jpg" and base is "a"; a name with no dot gives an empty ext and
        // the whole name as base.
        String base = name.substring(0, name.length() - ext.length());
        File target = new File(dir, name);
        // Counts up from 1 until a name is free, e.g. "a(1).jpg", then "a(2).jpg".
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, base + "(" + i + ")" + ext);
        }
        return target;
    }
}
