/*
 * Describes the device's storage volumes as StorageVolumeInfo records. listVolumes asks
 * StorageManager for its volumes and reads each property by reflection, so a missing or failing
 * method yields null or false instead of an exception. If nothing is found, it substitutes one
 * primary, emulated, mounted entry for the external storage directory. The list is sorted with
 * primary volumes first, and getWritableVolumes filters it by mount state.
 */
package app.util2;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.garrolix.libs.android.common.R;

import app.model.StorageVolumeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class StorageVolumes
{
    private static List<StorageVolumeInfo> listVolumes(Context context)
    {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolumeInfo> vs = new ArrayList<>();
        List volumes = null;
        if(storageManager!=null) volumes = storageManager.getStorageVolumes();

        if (volumes != null && volumes.size() > 0)
        {
            for (Object volume : volumes)
            {
                String description = null;
                try
                {
                    // getDescription takes a Context; on any reflection failure the description
                    // falls back to a library string resource.
                    description = (String) volume.getClass().getMethod("getDescription", Context.class).invoke(volume, context);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    description = context.getString(R.string.lib_common_wz);
                }
                // invokeNoArg returns null on failure, and Boolean.TRUE.equals maps that null to
                // false.
                Boolean primary = Boolean.TRUE.equals(invokeNoArg(volume, "isPrimary"));
                Boolean emulated = Boolean.TRUE.equals(invokeNoArg(volume, "isEmulated"));
                Boolean removable = Boolean.TRUE.equals(invokeNoArg(volume, "isRemovable"));

                String path = null;
                // On Android 11 and later getDirectory is public API, but it is used only when the
                // object's class is named exactly StorageVolume, and a directory that does not
                // exist leaves path null. In every other case getPath is called by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && volume.getClass().getSimpleName().equalsIgnoreCase("StorageVolume"))
                {
                    File directory = ((StorageVolume)volume).getDirectory();
                    path = directory != null && directory.exists() ? directory.getAbsolutePath() : null;
                }
                else
                {
                    path = (String) invokeNoArg(volume, "getPath");
                }

                String state = (String) invokeNoArg(volume, "getState");

                StorageVolumeInfo svi = new StorageVolumeInfo();
                svi.setDescription(description);
                svi.setPath(path);
                svi.setRemovable(removable);
                svi.setPrimary(primary);
                svi.setState(state);
                svi.setEmulated(emulated);

                vs.add(svi);
            }
        }

        if (vs.size() <= 0)
        {
            StorageVolumeInfo svi = new StorageVolumeInfo();
            svi.setDescription(context.getString(R.string.lib_common_nbcc));
            svi.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());
            svi.setState("mounted");
            svi.setRemovable(false);
            svi.setPrimary(true);
            svi.setEmulated(true);

            vs.add(svi);
        }

        // Puts primary volumes before the rest; non-primary pairs compare equal and
        // Collections.sort is stable, so they keep their StorageManager order.
        Collections.sort(vs, (o1, o2) -> {
            if(o1.isPrimary()) return -1;
            if(o2.isPrimary()) return 1;
            return 0;
        });

        return vs;
    }

    public static boolean hasAllFilesAccess(Context context)
    {
        // Before Android 11, all-files access is reported as absent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
        {
            return AppUtils.hasPermission(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }

        return false;
    }

    public static List<StorageVolumeInfo> getVolumes(Context context)
    {
        return listVolumes(context);
    }

    public static List<StorageVolumeInfo> getWritableVolumes(Context context, boolean writableOnly)
    {
        List<StorageVolumeInfo> vs = getVolumes(context);
        List<StorageVolumeInfo> vs2 = new ArrayList<>();

        for(StorageVolumeInfo svi : vs)
        {
            // Only "mounted" and "mounted_ro" volumes pass, and writableOnly keeps just "mounted",
            // so read-only volumes and states such as unmounted are dropped. The fallback entry is
            // "mounted" and passes both filters.
            if("mounted".equalsIgnoreCase(svi.getState()) || "mounted_ro".equalsIgnoreCase(svi.getState()))
            {
                if(writableOnly)
                {
                    if("mounted".equalsIgnoreCase(svi.getState()))
                    {
                        vs2.add(svi);
                    }
                }
                else
                {
                    vs2.add(svi);
                }
            }
        }

        return vs2;
    }

    /**
     * Calls a public no-argument method by name, printing and returning null on any failure such
     * as a missing method.
     */
    private static Object invokeNoArg(Object target, String methodName)
    {
        try
        {
            return target.getClass().getMethod(methodName).invoke(target);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
}
