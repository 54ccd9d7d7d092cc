/*
 * Base for file-picker screens: onCreate sets the subclass layout and reads a max-files limit from
 * the launching intent, and requestStoragePermission checks the storage or media permissions that
 * fit the SDK level before calling onPermissionGranted. The chosen Uris go back to the caller as a
 * JSON array written to a cache file whose path is put in the result Intent, and readSelectedFiles
 * turns that path back into a Uri list. onRequestPermissionsResult handles request code 1001,
 * either proceeding or offering the app's settings screen. cancelPick returns RESULT_CANCELED with
 * the same pick flags but no file path.
 */
package app.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.libs.android.common.R;

import app.util.FileUtils;
import app.util.TextUtils2;

import app.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseFilePickActivity extends BaseActivity{
    /**
     * Stays -1 when the launching intent carries no limit extra.
     */
    private int maxFiles=-1;

    /**
     * Each path is normalized by FileUtils.toFilePath before it enters a HashSet, so two inputs
     * that normalize alike yield one entry and input order is lost; null or empty input returns
     * null, not an empty array.
     */
    public static String[] distinctPaths(final String[] filePaths){
        if(filePaths==null || filePaths.length<=0){
            return null;
        }
        Set<String> set=new HashSet<>();
        if(filePaths.length>0){
            for(int i=0;i<filePaths.length;i++){
                String filePath=FileUtils.toFilePath(filePaths[i]);
                set.add(filePath);
            }
        }
        return set.toArray(new String[0]);
    }

    /**
     * 从intent读取选中文件的 Uri 列表
     */
    public static List readSelectedFiles(Intent data) {
        // Each failing step (no extra, missing file, empty text) returns null rather than an empty
        // list; on success the raw List holds one Uri per JSON string.
        String filePath=data.getStringExtra("KEY_SELECTED_FILES");
        if(TextUtils2.isEmpty(filePath)){
            return null;
        }

        File jsonFile=new File(filePath);
        if(!jsonFile.exists()){
            return null;
        }

        String jsonString= FileUtils.readFileText(jsonFile);
        if(TextUtils2.isEmpty(jsonString)){
            return null;
        }

        List files = new ArrayList();
        JSONArray contentUriArray = JSON.parseArray(jsonString);
        for (int i = 0; i < contentUriArray.size(); i++) {
            files.add(Uri.parse(contentUriArray.getString(i)));
        }
        return files;
    }
    protected abstract int getContentLayoutId();
    protected abstract void onPermissionGranted();

    protected void requestStoragePermission() {
        // On API 33+ all three media permissions must be held, otherwise only
        // WRITE_EXTERNAL_STORAGE; if any is missing a rationale is shown and the method returns
        // without calling onPermissionGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (lacksPermissionInstance(Manifest.permission.READ_MEDIA_IMAGES) ||
                lacksPermissionInstance(Manifest.permission.READ_MEDIA_VIDEO) ||
                lacksPermissionInstance(Manifest.permission.READ_MEDIA_AUDIO)) {
                showPermissionsRationale(this,new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
                }, getString(R.string.lib_common_wjcc), getString(R.string.lib_common_wjccqxmd));
                return;
            }
        } else {
            if (lacksPermissionInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.lib_common_wjcc), getString(R.string.lib_common_wjccqxmd));
                return;
            }
        }

        onPermissionGranted();
    }

    public int getMaxFiles() {
        return maxFiles;
    }

    /**
     * Elements are cast to Uri, so the list must hold only Uris; the millisecond timestamp gives
     * each result its own cache file.
     */
    protected final void returnSelectedFiles(List files) {
        JSONArray jSONArray=new JSONArray();
        for(Object o:files){
            Uri uri=(Uri)o;
            jSONArray.add(uri.toString());
        }

        String filePath=getCacheDir().getAbsolutePath()+"/tmp_"+System.currentTimeMillis()+".js";
        File jsFile=new File(filePath);
        FileUtils.writeFileText(jSONArray.toJSONString(), jsFile);

        Intent data = new Intent();
        data.putExtra("KEY_SELECTED_FILES", filePath);
        // Both flags are also set by cancelPick, so the caller sees the same markers on success
        // and cancel.
        data.putExtra("KEY_IS_PICK_FILE_FLAG", true);
        data.putExtra("KEY_PICK_FOLDER", false);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    protected final void cancelPick(){
        Intent data = new Intent();
        data.putExtra("KEY_IS_PICK_FILE_FLAG", true);
        data.putExtra("KEY_PICK_FOLDER", false);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        // Falls back to the current maxFiles, -1, when the extra is absent.
        maxFiles=getIntent().getIntExtra("KEY_REQUEST_MAX_FILES",maxFiles);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is handled here; every other code goes to the superclass.
        if (requestCode != 1001) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // An empty permissions array with targetSdk 23 or higher skips to the else branch, which
        // shows a notice and finishes.
        if ((permissions != null && permissions.length > 0) || (targetSdkVersion < 23)) {
            boolean ok = false;

            boolean ok1 = false;
            boolean ok2 = false;
            boolean ok3 = false;
            boolean ok4 = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 0 is PackageManager.PERMISSION_GRANTED.
                    if (grantResults[i] == 0) {
                        ok1 = true;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                        if (grantResults[i] == 0) {
                            ok2 = true;
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.READ_MEDIA_VIDEO)) {
                        if (grantResults[i] == 0) {
                            ok3 = true;
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO)) {
                        if (grantResults[i] == 0) {
                            ok4 = true;
                        }
                    }
                }
            }
            // On API 33+ all three media grants are needed and the storage result is ignored;
            // below that only the storage grant counts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = ok2 && ok3 && ok4;
            }
            else{
                ok = ok1;
            }
            // With targetSdk below 23 the screen proceeds whatever the grant results.
            if (ok || (targetSdkVersion < 23)) {
                onPermissionGranted();
            } else {

                BaseFilePickActivity me=this;
                // The dialog offers the app-details settings screen; if that cannot be opened an
                // error dialog is shown instead.
                showConfirmDialogResNeutral(R.string.lib_common_ts,R.string.lib_common_njjlsqdqgnwfsy,R.string.lib_common_qsq,(dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        me.showMessageDialog(R.string.lib_common_wc,R.string.lib_common_jrqxszymsb,R.string.lib_common_qd);
                    }
                },R.string.lib_common_qd);
            }
        } else {
            // The dismiss action ends the activity without setting a result.
            showConfirmDialogRes(R.string.lib_common_ts, R.string.lib_common_myfwccqx,
                    R.string.lib_common_qd, (DialogInterface.OnClickListener) (dialog, which) -> finish());
        }
    }
}
