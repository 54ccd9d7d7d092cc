package com.garrolix.imagetools.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrolix.libs.android.common.activity.ImageViewerActivity;
import com.garrolix.libs.android.plugins.activity.AdImageViewerActivity;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import java.io.File;

/**
 * The app's viewer for its own files (records, crop results). The viewing itself, and the ads, are
 * the plug-in image viewer's; this only turns the files into the URIs that viewer reads.
 */
public class PCPhotoViewerAcitivty extends AdImageViewerActivity {

    /**
     * Opens the files at selectedIndex. The files are the app's own, read in this process, so
     * plain file URIs serve.
     */
    public static void startViewerFromContext(Context context, File[] files, int selectedIndex) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            uris[i] = Uri.fromFile(files[i]);
        }
        Intent intent = new Intent(context, PCPhotoViewerAcitivty.class);
        intent.putExtra("IMAGE_URIS_JSON_FILES", ImageViewerActivity.writeUrisToCache(context, uris));
        intent.putExtra("SELECTED_INDEX", selectedIndex);
        // A context that is not an activity has no task to start the viewer in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startViewer(BasePluginActivity activity, File file) {
        startViewerFromContext(activity, new File[]{file}, 0);
    }
}
