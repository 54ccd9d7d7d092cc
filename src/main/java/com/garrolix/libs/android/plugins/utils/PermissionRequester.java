/*
 * Builds a list of storage or media permissions suited to the device's API level, each with a
 * title and a granted flag. refreshGrantStatus then updates those flags from the activity's
 * current grants. Items start as not granted until refreshGrantStatus is called.
 */
package com.garrolix.libs.android.plugins.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.garrolix.libs.android.plugins.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester
{
    private Activity activity = null;

    /**
     * Raw list whose elements refreshGrantStatus casts to PermissionItem, so anything added to it
     * must be one.
     */
    private List permissions = new ArrayList();

    public static class PermissionItem
    {
        private String permission;
        private boolean granted;
        private String title;
        private String description;

        public PermissionItem(String permission, boolean granted, String title, String description) {
            this.permission = permission;
            this.granted = granted;
            this.title = title;
            this.description = description;
        }

        public void setGranted(boolean granted) {
            this.granted = granted;
        }
    }

    public PermissionRequester(Activity activity)
    {
        this.activity = activity;
        this.permissions.clear();

        // From API 33 (TIRAMISU) the three READ_MEDIA permissions are listed; below it, the write
        // and read external storage ones are listed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
        {
            permissions.add(new PermissionItem(Manifest.permission.READ_MEDIA_IMAGES,false, activity.getString(R.string.ccsbdqqx),null));
            permissions.add(new PermissionItem(Manifest.permission.READ_MEDIA_VIDEO,false, activity.getString(R.string.ccsbdqqx),null));
            permissions.add(new PermissionItem(Manifest.permission.READ_MEDIA_AUDIO,false, activity.getString(R.string.ccsbdqqx),null));
        }
        else
        {
            permissions.add(new PermissionItem(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,false, activity.getString(R.string.ccsbxrqx),null));
            permissions.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE,false, activity.getString(R.string.ccsbdqqx),null));
        }

        // getExtraPermissions runs from the constructor, so an override executes before the
        // subclass's own field initialisers.
        List extraPermissions = getExtraPermissions();
        this.permissions.addAll(extraPermissions);
    }

    /**
     * The default adds nothing; items it returns are appended after the built-in ones.
     */
    public List getExtraPermissions()
    {
        return new ArrayList();
    }

    public void refreshGrantStatus()
    {
        for (Object v : permissions)
        {
            PermissionItem item = (PermissionItem) v;
            // Each flag is overwritten with the current grant state, so revoked permissions become
            // false again.
            boolean granted = ContextCompat.checkSelfPermission(activity, item.permission) == PackageManager.PERMISSION_GRANTED;
            item.setGranted(granted);
        }
    }
}
