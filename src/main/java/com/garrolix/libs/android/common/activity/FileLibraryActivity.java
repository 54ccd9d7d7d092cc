/*
 * Shows the files under a root directory given by the starting intent, lets the user pick some of
 * them and returns their paths to the caller. onCreate reads the extras, builds the views and
 * adapters, then calls onRefresh, which has the MediaScanner load the directory. Results come back
 * through onListResult, are sorted and kept in allFiles, and are pushed to both the grid and list
 * adapters, of which only one is attached at a time. The selection is the item list of
 * selectedAdapter, which both item adapters read when they bind a row. Imports from the pickers
 * copy content into the root directory and then reload it; returnSelected writes the chosen paths
 * to a cache file that getSelectedFiles reads back.
 */
package com.garrolix.libs.android.common.activity;

import android.Manifest;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.HackSearchView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;
import adapter.SpaceItemDecoration;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import app.base.BaseActivity;

import com.alibaba.fastjson.JSON;
import com.garrolix.libs.android.common.R;
import com.garrolix.libs.android.common.widgets.IconTextView;

import dialog.DialogUtils;

import app.util2.AppUtils;
import app.util2.Logger;
import app.util2.PrefsUtils;
import app.util2.ShareUtils;
import app.util2.StorageVolumes;
import app.util2.UriFileUtils;

import image.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import callback.listeners.ListResultListener;

import loader.FileLoader;

import loaderimpl.MediaScanner;

import media.MediaType;

import model.FileItem;

import picker.PickerHelper;

import app.util.AsyncExecutor;
import app.util.CloseUtils;
import app.util.FileUtils;
import app.util.TextUtils2;

public class FileLibraryActivity extends BaseActivity implements ListResultListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener , PickerHelper.PickerListener
{
    private static Logger LOG = Logger.forClass(FileLibraryActivity.class);
    /**
     * Created in onCreate as a MediaScanner with this activity as listener, so every loadFiles
     * call ends in onListResult.
     */
    private FileLoader fileLoader = null;

    protected ViewGroup adBottomLayout = null;
    protected TextView emptyView = null;

    protected SwipeRefreshLayout refreshLayout = null;
    protected RecyclerView itemsView = null;
    /**
     * Both item adapters are filled from the same list by refreshLists, so a position in one is
     * the same file in the other. toggleViewType decides which one is attached to itemsView.
     */
    private FileItemAdapter gridAdapter = null;
    private FileItemAdapter listAdapter = null;

    protected RecyclerView selectedView = null;
    /**
     * Its item list is the selection state: selectFile, unselectFile, selectAll and
     * reverseSelection change it in place, and every row binding checks it to draw the cover and
     * checkbox.
     */
    private BaseRecyclerAdapter selectedAdapter = null;

    protected View importButton = null;
    protected View reverseButton = null;
    protected View selectAllButton = null;
    protected IconTextView viewTypeButton = null;
    protected TextView selectedInfoView = null;

    private HackSearchView searchView = null;

    private String rootPath = null;
    /**
     * Set in onCreate. When true, onRefresh goes through checkPermissionAndLoad instead of loading
     * at once.
     */
    private boolean needExternalPermission = false;
    /**
     * Stored trimmed and lower-cased. When it is empty or contains "*", isSelectable accepts every
     * file.
     */
    private Set<String> extensions = new LinkedHashSet<>();
    /**
     * Any value of 0 or below means no limit. A positive value caps the selection and hides the
     * select-all and reverse buttons.
     */
    private int maxFiles = -1;
    /**
     * Only the value 2 is tested: it keeps the delete menu item, and any other value keeps the
     * done item instead.
     */
    private int mode = 2;
    private boolean useListView = false;
    /**
     * Makes refreshLists open the import menu on its own only the first time a list comes back
     * empty.
     */
    private boolean emptyNotified = false;

    /**
     * The full sorted result of the last load, without the search filter; filterFiles always
     * starts from this list.
     */
    private List<FileItem> allFiles = new ArrayList<>();

    private PickerHelper permissionHelper = new PickerHelper();
    
    /**
     * Registered only when the system photo picker is available; when it stays null, pickMedia
     * falls back to an ACTION_PICK chooser.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher = null;

    /**
     * On API 33 and up it needs all three media read permissions, and below that it needs write
     * access to external storage. If any is missing it shows the rationale and returns without
     * loading. Otherwise it creates the root directory if needed and loads it only when the
     * directory can be written.
     */
    private void checkPermissionAndLoad()
    {
        if (Build.VERSION.SDK_INT >= 33)
        {
            if (lacksPermissionInstance(Manifest.permission.READ_MEDIA_IMAGES)
                    || lacksPermissionInstance(Manifest.permission.READ_MEDIA_VIDEO)
                    || lacksPermissionInstance(Manifest.permission.READ_MEDIA_AUDIO))
            {
                BaseActivity.showPermissionsRationale(this, new String[] { Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO,Manifest.permission.READ_MEDIA_AUDIO},
                        getString(R.string.lib_common_wjcc), getString(R.string.lib_common_wjccqxmd));
                return;
            }
        }
        else
        {
            if (lacksPermissionInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationaleInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.lib_common_wjcc), getString(R.string.lib_common_wjccqxmd));
                return;
            }
        }

        File dir = new File(rootPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // Only a writable directory is loaded; otherwise an error toast is shown and the refresh
        // spinner keeps its current state.
        if (dir.canWrite())
        {
            refreshLayout.setRefreshing(true);
            fileLoader.loadFiles(rootPath);
        }
        else
        {
            if (!dir.canWrite())
            {
                showErrorToastRes(R.string.lib_common_myfwccqx);
            }
            else
            {
                refreshLayout.setRefreshing(true);
                fileLoader.loadFiles(rootPath);
            }
        }
    }

    /**
     * Deletion runs on a background thread. The return value of File.delete is not checked, so a
     * file that could not be removed comes back in the reload.
     */
    private void deleteSelectedFiles()
    {
        showLoading(R.string.lib_common_zzsc);
        AsyncExecutor.execute(()->{

            List<FileItem> selected = selectedAdapter.getItems();
            if(selected != null && selected.size() > 0)
            {
                for(FileItem fi : selected)
                {
                    fi.getFile().delete();
                }
                // The selection is cleared and the directory is reloaded on the UI thread, so the
                // removed files leave both lists through onListResult.
                runOnUiThreadSafe(()->{
                    selected.clear();
                    selectedAdapter.notifyDataSetChanged();
                    selectedView.setVisibility(View.GONE);

                    // 刷新
                    fileLoader.loadFiles(rootPath);
                });

                hideLoading();
            }
            else
            {
                showErrorToastRes(R.string.lib_common_swxzrhxm);
                hideLoading();
            }
        });
    }

    /**
     * Keeps every file when the keyword is null or empty. Otherwise it does a case-insensitive
     * substring match on the file name, so "JPG" matches "Trip.jpg". The result is sorted again
     * and shown on the UI thread.
     */
    private void filterFiles(String keyword)
    {
        List<FileItem> files = new ArrayList<>();
        for(FileItem fi : allFiles)
        {
            if(keyword == null || keyword.length() <= 0)
            {
                files.add(fi);
            }
            else
            {
                if(fi.getFile().getName().toLowerCase().contains(keyword.toLowerCase()))
                {
                    files.add(fi);
                }
            }
        }
        sortFiles(files);
        runOnUiThreadSafe(()->refreshLists(files));
    }

    /**
     * The extension is compared both as returned and with dots removed, so a stored "jpg" matches
     * whether FileUtils.getExtension yields "jpg" or ".jpg". An empty extension set or one holding
     * "*" accepts every name.
     */
    private boolean isSelectable(String fileName)
    {
        String suffix = FileUtils.getExtension(fileName);
        if(TextUtils2.isNotEmpty(suffix))
        {
            suffix = suffix.toLowerCase().trim();
        }
        return extensions == null || extensions.size() <= 0 || extensions.contains("*") || extensions.contains(suffix)
                || extensions.contains(suffix.replace(".",""));
    }

    /**
     * The static counterpart of returnSelected, used by callers on the result intent. It returns
     * null when the extra is missing or empty, when the temp file no longer exists or when it
     * holds no text. Otherwise it parses the file as a JSON array of path strings.
     */
    public static List<String> getSelectedFiles(Intent data)
    {
        String jsfile = data.getStringExtra("KEY_SELECTED_FILES");

        if(TextUtils2.isEmpty(jsfile))
        {
            return null;
        }

        File tmpFile = new File(jsfile);
        if(!tmpFile.exists())
        {
            return null;
        }

        String jsonString = FileUtils.readText(tmpFile);
        if(TextUtils2.isEmpty(jsonString))
        {
            return  null;
        }

        return JSON.parseArray(jsonString, String.class);
    }

    /**
     * Both adapters use square thumbnails of the folder item size. useListView is flipped before
     * toggleViewType, which flips it back, so the stored preference is applied and the matching
     * adapter and layout manager are installed.
     */
    private void initAdapters()
    {
        int pi = getResources().getDimensionPixelOffset(R.dimen.lib_common_pick_folder_item_size);
        gridAdapter = new FileItemAdapter(new ImageLoader.ImageSize(pi, pi));
        gridAdapter.registerLayout(1, R.layout.lib_common_activity_file_library_grid_item);
        listAdapter = new FileItemAdapter(new ImageLoader.ImageSize(pi, pi));
        listAdapter.registerLayout(1, R.layout.lib_common_activity_file_library_list_item);
        itemsView.setItemAnimator(null);
        useListView = !useListView;
        toggleViewType();
    }

    /**
     * A horizontal strip of selected files, with spacing before the first item but not after the
     * last.
     */
    private void initSelectedList()
    {
        selectedView = findViewCompat(R.id.rv_selected);
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(this);
        selectedLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedView.setLayoutManager(selectedLayoutManager);
        SpaceItemDecoration selectedSpaceItemDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.lib_common_pick_selected_item_space));
        selectedSpaceItemDecoration.setIncludeFirst(true);
        selectedSpaceItemDecoration.setIncludeLast(false);
        selectedView.addItemDecoration(selectedSpaceItemDecoration);
        int pi = getResources().getDimensionPixelOffset(R.dimen.lib_common_pick_folder_item_size);
        ImageLoader.ImageSize imageSize = new ImageLoader.ImageSize(pi, pi);
        selectedAdapter = new SelectedItemAdapter(this, imageSize);
        selectedAdapter.registerLayout(1, R.layout.lib_common_activity_pick_image_selected_item);
        selectedView.setAdapter(selectedAdapter);
    }

    /**
     * Swaps the attached adapter and layout manager, using a 3-column grid or a vertical list, and
     * saves the new choice under KEY_USE_LIST_VIEW. Both adapters are notified so the one now
     * attached rebinds against the current selection.
     */
    private void toggleViewType()
    {
        useListView = !useListView;
        viewTypeButton.setText(useListView ? R.string.ion_ios_keypad : R.string.ion_ios_menu);
        itemsView.setAdapter(useListView ? listAdapter : gridAdapter);
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        PrefsUtils.getPreferences(getAppInstance()).edit().putBoolean("KEY_USE_LIST_VIEW",useListView).apply();
        if(useListView)
        {
            LinearLayoutManager layoutManagerList = new LinearLayoutManager(this);
            layoutManagerList.setOrientation(LinearLayoutManager.VERTICAL);
            itemsView.setLayoutManager(layoutManagerList);
        }
        else
        {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            itemsView.setLayoutManager(gridLayoutManager);
        }
    }

    /**
     * Deletion of the whole selection starts only from the confirm button of this dialog.
     */
    private void showDeleteConfirm()
    {
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_common_qdscxzdxmm,
                R.string.lib_common_qd, (dialog, which) ->{
                   deleteSelectedFiles();
                }, R.string.lib_common_qx);
    }

    /**
     * Builds two parallel lists, one of labels and one of actions, so the index of the tapped
     * dialog entry picks the action at the same index. The first two entries appear only under
     * their conditions. The last entry is a cancel that does nothing.
     */
    private void showActionMenu()
    {
        List<String> actionLabels = new ArrayList<>();
        List<Runnable> runnableList = new ArrayList<>();
        String appName = getAppInstance().getYybImportUrl();
        // Offered only on YYB PC, and only when the import guide has an address.
        if(AppUtils.isYybPc() && TextUtils2.isNotEmpty(appName))
        {
            actionLabels.add(getString(R.string.lib_common_yybmnqwjdrjc));
            runnableList.add(() -> AppUtils.openUrl(this, appName));
        }
        if(getAppInstance().isFilePickerEnabled())
        {
    		actionLabels.add(getString(R.string.lib_common_cnzwjglqdr));
    		runnableList.add(() -> {
                // The picker helper gets the accepted extensions as a filter; with no extensions
                // the unfiltered picker is used.
                String[] filter = null;
                if(extensions != null && extensions.size()>0)
                {
                    filter = extensions.toArray(new String[0]);
                }
                getPermissionHelper().setPickerListener(FileLibraryActivity.this);
                if(filter != null)
                {
                    getPermissionHelper().pickFilesWithExtensions(FileLibraryActivity.this,-1,filter);
                }
                else
                {
                    getPermissionHelper().pickFiles(FileLibraryActivity.this,-1);
                }
    		});
        }
        actionLabels.add(getString(R.string.lib_common_cxtxcdr));
        runnableList.add(this::pickMedia);
        actionLabels.add(getString(R.string.lib_common_cxtwjglqdr));
        runnableList.add(this::pickDocuments);
        actionLabels.add(getString(R.string.lib_common_cddsc));
        runnableList.add(() -> startFileServer(rootPath));
        actionLabels.add(getString(R.string.lib_common_qx));
        runnableList.add(() -> {});
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
        	.setTitle(R.string.lib_common_qxz)
            .setItems(actionLabels.toArray(new String[0]),
            		(dialogInterface, i1) -> runnableList.get(i1).run())
            .create()
            .show();
    }

    /**
     * An empty selection only shows an info toast, and a selection above a positive maxFiles shows
     * an error. Otherwise the absolute paths are collected on a background thread and handed to
     * returnSelected, which finishes the activity.
     */
    private void submitSelection()
    {
        List<FileItem> files = selectedAdapter.getItems();
        if(files.size() <= 0)
        {
            showInfoToastRes(R.string.lib_common_nmyxzrhtp);
            return;
        }
        else if(maxFiles > 0 && files.size() > maxFiles)
        {
            showErrorToast(getString(R.string.lib_common_nzdxzjztp,maxFiles));
            return;
        }
        showLoading();
        AsyncExecutor.execute(()->{
            List<String> list = new ArrayList<>();
            for(int i=0;i<files.size();i++)
            {
                FileItem fi = files.get(i);
                File f = fi.getFile();
                String val = f.getAbsolutePath();
                list.add(val);
            }
            returnSelected(list);

            hideLoading();
        });
    }

    /**
     * Filtering runs off the UI thread; filterFiles posts the result back to the UI itself.
     */
    private void filterBySearch(String keyword)
    {
        AsyncExecutor.execute(()->{
            filterFiles(keyword);
        });
    }

    /**
     * Walks the rows now shown by the list adapter, so only files matching the search are added,
     * and skips files already selected or not selectable. With a limit it stops once the selection
     * reaches maxFiles and trims any excess. For example, with maxFiles 3, two files selected and
     * five selectable rows, one file is added, the loop stops at 3 and the limit toast is shown.
     */
    private void selectAll()
    {
        showLoading();
        AsyncExecutor.execute(()->{

            List<FileItem> selectItems = selectedAdapter.getItems();
            List<FileItem> listLevelItems = listAdapter.getItems();
            if(listLevelItems != null)
            {
                for(FileItem mli : listLevelItems)
                {
                    if(!selectItems.contains(mli))
                    {
                        if(isSelectable(mli.getFile().getName()))
                        {
                            selectItems.add(mli);
                        }
                    }
                    // The check runs after every row, including skipped ones, so a selection
                    // already at the limit stops the loop at the first row.
                    if(maxFiles > 0 && selectItems.size() >= maxFiles)
                    {
                        break;
                    }
                }

                // Trimming removes the newest entries from the end, so files selected earlier are
                // kept.
                if(maxFiles > 0 && selectItems.size() >= maxFiles)
                {
                    while ((selectItems.size() > maxFiles))
                    {
                        selectItems.remove(selectItems.size() - 1);
                    }
                    showErrorToast(getString(R.string.lib_common_nzdxzjztp, maxFiles));
                }
            }

            runOnUiThreadSafe(()->{
                gridAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetChanged();
                selectedAdapter.notifyDataSetChanged();
                updateSelectedInfo();
                hideLoading();
            });
        });
    }

    /**
     * Toggles each shown row: selected files are removed, unselectable files are skipped and the
     * rest are added. For example, rows [a, b, c] with [a] selected and c unselectable end with
     * [b] selected. The limit is checked only after an addition, and any excess is trimmed from
     * the end.
     */
    private void reverseSelection()
    {
        showLoading();
        AsyncExecutor.execute(()->{
            List<FileItem> selectItems = selectedAdapter.getItems();
            List<FileItem> listLevelItems = listAdapter.getItems();
            if(listLevelItems != null)
            {
                for(int i = 0; i < listLevelItems.size() ; i ++)
                {
                    FileItem mmi = listLevelItems.get(i);
                    if(selectItems.contains(mmi))
                    {
                        int index = selectItems.indexOf(mmi);
                        selectItems.remove(mmi);
                        continue;
                    }
                    else
                    {
                        if(isSelectable(mmi.getFile().getName()))
                        {
                            selectItems.add(mmi);
                        }
                        else
                        {
                            continue;
                        }
                    }

                    if(maxFiles > 0 && selectItems.size() >= maxFiles)
                    {
                        break;
                    }
                }

                if(maxFiles > 0 && selectItems.size() >= maxFiles)
                {
                    while ((selectItems.size() > maxFiles))
                    {
                        selectItems.remove(selectItems.size() - 1);
                    }
                    showErrorToast(getString(R.string.lib_common_nzdxzjztp, maxFiles));
                }
            }

            runOnUiThreadSafe(()->{
                gridAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetChanged();
                selectedAdapter.notifyDataSetChanged();
                updateSelectedInfo();
                hideLoading();
            });
        });
    }

    /**
     * Installs the list in both adapters and shows the empty view when it has no items. The first
     * empty result, whether from a load or a search, also opens the import menu once.
     */
    private void refreshLists(List<FileItem> files)
    {
        gridAdapter.setItems(files);
        listAdapter.setItems(files);
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        emptyView.setVisibility(files.size() <= 0 ? View.VISIBLE : View.GONE);
        if (!emptyNotified && files.size() <= 0)
        {
            emptyNotified = true;
            runOnUiThreadSafe(() -> showActionMenu());
        }
    }

    /**
     * Selectable files come first, and within each group the newest lastModified comes first. The
     * sign of the long difference is returned rather than a cast to int, so a gap of 4294967296 ms
     * is not truncated to 0.
     */
    private void sortFiles(List<FileItem> files)
    {
        Collections.sort(files, (o1, o2) -> {
            boolean b1 = isSelectable(o1.getFile().getName());
            boolean b2 = isSelectable(o2.getFile().getName());
            if(b1 == b2)
            {
                long rv = o2.getFile().lastModified() - o1.getFile().lastModified();
                if(rv == 0)
                {
                    return 0;
                }
                else if(rv > 0)
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
            else
            {
                if(b1)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        });
    }

    /**
     * With the permission path, the spinner is stopped first and checkPermissionAndLoad turns it
     * back on only when it actually loads. Without it, the directory is loaded directly.
     */
    @Override
    public void onRefresh()
    {
        if(needExternalPermission)
        {
            refreshLayout.setRefreshing(false);
            checkPermissionAndLoad();
        }
        else
        {
            fileLoader.loadFiles(rootPath);
        }
    }

    /**
     * A selectable file is added unless it is already selected or the limit is reached, and the
     * strip is shown once anything is selected. A file that cannot be selected opens a dialog
     * listing the accepted extensions separated by three spaces. The row is then refreshed in both
     * adapters.
     */
    public void selectFile(FileItem mi)
    {
        if(isSelectable(mi.getFile().getName()))
        {
            List<FileItem> selectItems = selectedAdapter.getItems();
            if(!selectItems.contains(mi))
            {
                if(maxFiles > 0)
                {
                    if(selectItems.size() >= maxFiles)
                    {
                        showErrorToast(getString(R.string.lib_common_nzdxzjztp, maxFiles));
                    }
                    else
                    {
                        selectItems.add(mi);
                        selectedAdapter.notifyItemInserted(selectItems.size() - 1);
                    }
                }
                else
                {
                    selectItems.add(mi);
                    selectedAdapter.notifyItemInserted(selectItems.size() - 1);
                }
            }
            if(selectItems.size() > 0)
            {
                selectedView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            String acceptString = TextUtils2.joinCollection(extensions, "   ");
            showMessageDialog(getString(R.string.lib_common_ts),
                    getString(R.string.lib_common_zyxxzsmgswj, acceptString), getString(R.string.lib_common_qd));
        }
        updateSelectedInfo();

        int position = gridAdapter.getItems().indexOf(mi);
        if(position >= 0)
        {
            // This method can run from the checkbox listener while a row is being bound. Notifying
            // the adapter during a layout pass throws in RecyclerView, so the update is posted to
            // run afterwards.
            if (itemsView.isComputingLayout())
            {
                itemsView.post(() -> gridAdapter.notifyItemChanged(position));
            } else {
                gridAdapter.notifyItemChanged(position);
            }
        }
        int position2 = listAdapter.getItems().indexOf(mi);
        if(position2 >= 0)
        {
            if (itemsView.isComputingLayout())
            {
                itemsView.post(() -> listAdapter.notifyItemChanged(position2));
            } else {
                listAdapter.notifyItemChanged(position2);
            }
        }

    }

    /**
     * The list from the loader is sorted and stored as allFiles, then shown on the UI thread. The
     * whole list is shown, so a search keyword still in the search box is not applied to it again.
     */
    @Override
    public void onListResult(List list)
    {
        sortFiles(list);
        allFiles.clear();
        allFiles.addAll(list);

        runOnUiThreadSafe(()->{
            refreshLayout.setRefreshing(false);
            refreshLists(list);
        });
    }
    
    public PickerHelper getPermissionHelper()
	{
		return permissionHelper;
	}

    /**
     * URIs from getData and from the ClipData go into one set, so the same URI is copied only
     * once. Copying and the reload run on a background thread.
     */
    public void handleIntentUris(Intent data)
    {
        Set<Uri> uris = new HashSet<>();
        if (data.getData() != null)
        {
            uris.add(data.getData()); // 单个文件
        }

        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0)
        {
            for (int i = 0; i < clipData.getItemCount(); i++)
            {
                uris.add(clipData.getItemAt(i).getUri());
            }
        }

        showLoading(getString(R.string.lib_common_zzdr, ""));

        AsyncExecutor.execute(() -> {
            copyUrisToDir(uris);
            fileLoader.loadFiles(rootPath);
            hideLoading();
        });
    }

    /**
     * For each URI it works out a file name, picks a free target name in rootPath and streams the
     * content there. A FileNotFoundException on either side marks that more storage access may be
     * needed. The loading text shows the progress as "i/total", for example "2/5".
     */
    public void copyUrisToDir(Set<Uri> uris)
    {
        if(uris != null && uris.size() > 0)
        {
            boolean permissionRequired = false;
            int i = 0;
            for (Uri uri : uris)
            {
                i++;
                String fileName = null;

                // The name comes from the DocumentFile for document URIs, from the DISPLAY_NAME
                // column for other content URIs, or from the path for file URIs.
                if(UriFileUtils.isDocumentUri(getAppInstance(), uri))
                {
                    androidx.documentfile.provider.DocumentFile fromSingleUri = androidx.documentfile.provider.DocumentFile.fromSingleUri(getAppInstance(), uri);
                    if(fromSingleUri != null)
                    {
                        fileName = fromSingleUri.getName();
                    }
                }
                else if (uri.getScheme().equalsIgnoreCase("content"))
                {
                    Cursor cursor = null;
                    try
                    {
                        cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            fileName = cursor.getString(nameIndex);
                        }
                    }
                    finally
                    {
                        CloseUtils.closeQuietly(cursor);
                    }
                }
                else if (uri.getScheme().equalsIgnoreCase("file"))
                {
                    fileName = (new File(uri.getPath())).getName();
                }

                if(TextUtils2.isEmpty(fileName))
                {
                    // 兜底方案
                    fileName = uri.getLastPathSegment();
                    // The fallback keeps only the text after the last ':' and then after the last
                    // '/', so a segment such as "primary:Download/a.pdf" becomes "a.pdf".
                    if(fileName.contains(":"))
                    {
                        fileName = fileName.substring(fileName.lastIndexOf(":")+1);
                    }
                    if(fileName.contains("/"))
                    {
                        fileName = fileName.substring(fileName.lastIndexOf("/")+1);
                    }
                }
                // 只保留文件名，避免写到目标目录之外
                if(fileName.contains("/"))
                {
                    fileName = fileName.substring(fileName.lastIndexOf("/")+1);
                }

                showLoading(getString(R.string.lib_common_zzdr, i+"/"+uris.size()));

                // The name is split into a base and the extension returned by
                // FileUtils.getExtension. If "report.pdf" exists and the extension is ".pdf", the
                // copy is saved as "report_1.pdf", then "report_2.pdf", and so on until a free
                // name is found.
                String fileEx = FileUtils.getExtension(fileName);
                String filePreName = fileName.substring(0,fileName.length()-fileEx.length());
                int aa = 1;
                File targetFile = new File(rootPath+"/" + filePreName + fileEx);
                while(targetFile.exists()) // 同名文件处理
                {
                    targetFile = new File(rootPath+"/" + filePreName + "_" + (aa) + fileEx);
                    aa = aa + 1;
                }

                InputStream is = null;
                try
                {
                    is = getContentResolver().openInputStream(uri);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    is = null;
                    permissionRequired = true;
                    showErrorToast("doc uri file not found");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    is = null;
                }

                if(is != null)
                {
                    FileOutputStream os = null;
                    try
                    {
                        os = new FileOutputStream(targetFile);
                        FileUtils.copy(is,os);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        permissionRequired = true;
                        showErrorToast("os file not found");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        CloseUtils.closeQuietly(is);
                        CloseUtils.closeQuietly(os);
                    }
                }
            }

            // After all copies, a failure of this kind on API 30 and up, when
            // StorageVolumes.hasAllFilesAccess is true but all-files access is not granted, offers
            // to open the all-files access settings screen.
            if(permissionRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && StorageVolumes.hasAllFilesAccess(getApplicationContext())
                    && !android.os.Environment.isExternalStorageManager())
            {
                showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_common_wjdrsbnkycssq,
                        R.string.lib_common_qd, (dialogInterface, which) -> {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    refreshLayout.setRefreshing(false);
                }, R.string.lib_common_qx);
            }
        }
    }

    /**
     * Runs only after confirmation. The file is deleted on disk and removed from allFiles and the
     * grid list. The list adapter is notified at the grid index because both adapters were filled
     * from the same list. The file is also dropped from the selection strip if it was selected.
     */
    public void deleteFile(FileItem item)
    {
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_common_qdsczyxm,
                R.string.lib_common_qd, (dialog, which) ->
                {
                    // 删除文件
                    item.getFile().delete();
                    allFiles.remove(item);

                    // 从列表中移除
                    List<FileItem> selectItemsGrid = gridAdapter.getItems();
                    int indexGrid = selectItemsGrid.indexOf(item);
                    if(indexGrid >= 0)
                    {
                        selectItemsGrid.remove(item);
                        gridAdapter.notifyItemRemoved(indexGrid);
                        listAdapter.notifyItemRemoved(indexGrid);
                    }

                    // 删除selectedItem
                    List<FileItem> selectedItems = selectedAdapter.getItems();
                    int indexSelected = selectedItems.indexOf(item);
                    if(indexSelected >= 0)
                    {
                        selectedItems.remove(item);
                        selectedAdapter.notifyItemRemoved(indexSelected);
                    }

                }, R.string.lib_common_qx);
    }

    /**
     * A row tap toggles the file: selected files are removed from the selection and others go
     * through selectFile.
     */
    public void onItemClick(RecyclerViewHolder recyclerViewHolder, int position, FileItem mi)
    {
        List<FileItem> selectItems = selectedAdapter.getItems();
        if(selectItems.contains(mi))
        {
            unselectFile(mi);
        }
        else
        {
            selectFile(mi);
        }
    }

    /**
     * Writes the paths as a JSON array to a uniquely named file in the cache directory. Only that
     * file's path goes into the result under KEY_SELECTED_FILES, and getSelectedFiles reads the
     * list back. The activity then finishes with RESULT_OK.
     */
    protected final void returnSelected(List<String> files)
    {
        String tmpPath = getCacheDir().getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".js";
        FileUtils.writeText(JSON.toJSONString(files), new File(tmpPath));

        Intent retData = new Intent();
        retData.putExtra("KEY_SELECTED_FILES", tmpPath);
        setResult(RESULT_OK, retData);
        finish();
    }

    /**
     * The order of the string array must match the switch: open, share, rename, delete.
     */
    public void showFileMenu(FileItem item)
    {
        String[] items = getResources().getStringArray(R.array.lib_common_file_library_more_items);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setItems(items, (dialog, which) ->
        {
            switch (which)
            {
                case 0: openFile(item);break;
                case 1: shareFile(item);break;
                case 2: renameFile(item);break;
                case 3: deleteFile(item);break;
            }
        });
        builder.create().show();
    }

    /**
     * A PickerHelper callback. The URIs go into an ordered set that drops duplicates, then they
     * are imported the same way as the other pickers.
     */
    @Override
    public void onImagesResult(boolean success, boolean flag, List list)
    {
        if(success && list != null && list.size() > 0)
        {
            Set<Uri> uris = new LinkedHashSet<>(list);

            showLoading(getString(R.string.lib_common_zzdr, ""));
            AsyncExecutor.execute(() -> {
                copyUrisToDir(uris);
                fileLoader.loadFiles(rootPath);
                hideLoading();
            });
        }
    }

    protected final void finishCancelled()
    {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * A missing file is ignored. The MIME type decides the viewer: images open in
     * ImageViewerActivity, and video and audio try playMedia and then openVideoWithPlayer. Any
     * other type, or a viewer that returns false, is handed to another app.
     */
    public void openFile(FileItem item)
    {
        if(item == null || item.getFile() == null || !item.getFile().exists())
        {
            return;
        }

        String fileType = FileUtils.getMimeType(item.getFile());
        String fileTypeLow = ((fileType == null ? "" : fileType).trim().toLowerCase());
        boolean succ = false;
        if(fileTypeLow.startsWith("image/"))
        {
            succ = openImage(item);
        }
        else if(fileTypeLow.startsWith("video/") || fileTypeLow.startsWith("audio/"))
        {
            succ = playMedia(item);
            if(!succ)
            {
                succ = openVideoWithPlayer(item);
            }
        }
        if(!succ)
        {
            AppUtils.openWithOtherApp(this, item.getFile());
        }
    }

    /**
     * An invalid name shows a toast and opens the dialog again. A name equal to the old one
     * ignoring case does nothing, so case-only renames are skipped. An existing target shows a
     * toast and opens the dialog again. On success the item gets its new File and is refreshed in
     * all three adapters.
     */
    public void renameFile(FileItem item)
    {
        File f = item.getFile();
        final String fname = f.getName();
        DialogUtils.showInputDialog(this, R.string.lib_common_wjgm,
                item.getFile().getName(), new DialogUtils.InputCallback(){
            @Override
            public void onInput(String newName)
            {
                if(!FileUtils.isValidFileName(newName))
                {
                    showErrorToastResShort(R.string.lib_common_wjmcbnbhtszf);
                    renameFile(item);
                }
                else
                {
                    if (!fname.equalsIgnoreCase(newName)) {
                        String npath = f.getParentFile().getAbsolutePath() + File.separator + newName;
                        File nFile = new File(npath);
                        if (nFile.exists()) {
                            showErrorToast(getString(R.string.lib_common_wjmycz, newName));
                            renameFile(item);
                        } else {
                            if (!f.renameTo(nFile)) {
                                showErrorToastResShort(R.string.lib_common_xgsb);
                            } else {
                                item.setFile(nFile);
                                showSuccessToastRes(R.string.lib_common_xgcg);
                                // 刷新
                                int index = gridAdapter.getItems().indexOf(item);
                                if (index >= 0) {
                                    gridAdapter.notifyItemChanged(index);
                                }
                                int index1 = listAdapter.getItems().indexOf(item);
                                if (index1 >= 0) {
                                    listAdapter.notifyItemChanged(index1);
                                }
                                int index2 = selectedAdapter.getItems().indexOf(item);
                                if (index2 >= 0) {
                                    selectedAdapter.notifyItemChanged(index2);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onCancel(){}
        });
    }

    public void shareFile(FileItem item)
    {
        ShareUtils.shareFile(this, item.getFile());
    }

    public boolean openImage(FileItem item)
    {
        String authority = getString(R.string.file_provider_authorities);
        // The authority string resource must be overridden by the app; while it still equals the
        // library default, opening an image throws.
        if(authority.equalsIgnoreCase("com.garrolix.libs.android.file_provider"))
        {
            LOG.getClass();
            throw new RuntimeException("you must set the unique file_provider_authorities to your strings.xml");
        }
        Uri u = FileProvider.getUriForFile(this, authority, item.getFile());
        ImageViewerActivity.startViewer(this, u);
        return true;
    }

    /**
     * Looks through this app's declared activities for a class name ending in "xgmplayeractivity"
     * (ignoring case). It then calls that class's static startPlayFileNoUiThread(Context, String,
     * String) by reflection on a background thread. It returns true as soon as the method is
     * found, whatever the call itself does; it returns false when there is no match or the lookup
     * throws.
     */
    public boolean openVideoWithPlayer(FileItem item)
    {
        final String fileName = item.getFile().getName();
        final String filePath = item.getFile().getAbsolutePath();
        try
        {
            PackageInfo pif = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo activities[] = pif.activities;
            if(activities != null && activities.length > 0)
            {
                for(ActivityInfo ai : activities)
                {
                    if(ai.name.toLowerCase().endsWith("xgmplayeractivity"))
                    {
                        Class cc = Class.forName(ai.name);
                        Method method = cc.getDeclaredMethod("startPlayFileNoUiThread",
                                Context.class,String.class,String.class);

                        showLoading();
                        AsyncExecutor.execute(()->{
                            try
                            {
                                method.invoke(null,this, filePath, fileName);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            hideLoading();
                        });
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always returns true, so openFile's fallback to openVideoWithPlayer runs only if this return
     * value changes.
     */
    public boolean playMedia(FileItem item)
    {
        MediaPlayerActivity.startWithFile(this, item.getFile().getName(), item.getFile().getAbsolutePath());
        return true;
    }

    /**
     * Leaving the activity this way reports RESULT_CANCELED to the caller.
     */
    @Override
    public void finishActivity()
    {
        finishCancelled();
    }
    
    /**
     * With the photo picker, images and videos are requested in one launch. Without it, a
     * two-entry chooser sends entry 0 to an image ACTION_PICK and entry 1 to a video ACTION_PICK.
     */
    public void pickMedia()
    {
    	if(pickerLauncher != null)
    	{
    		pickerLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
    	}
    	else
    	{
	    	androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		    builder.setItems(R.array.lib_common_pick_album_items, (dialog, which) ->
		    {
		        if (which == 0) {
		            launchPicker("image/*");
		        } else if (which == 1) {
		            launchPicker("video/*");
		        }
		    });
		    builder.create().show();
    	}
    }

    /**
     * Uses request code 101, which onActivityResult sends to handleIntentUris. If no app can take
     * the intent, a warning toast shows the exception message.
     */
    public void launchPicker(String type)
    {
        try
        {
            Intent systemIntent = new Intent(Intent.ACTION_PICK);
            systemIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            systemIntent.setType(type);
            systemIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(systemIntent, 101);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showWarningToast(getString(R.string.lib_common_xcwaz)+e.getMessage());
        }
    }

    /**
     * OK results for 101 (ACTION_PICK) and 102 (open document) are imported here, and other OK
     * results go to the picker helper. onRefresh runs after every result, including cancelled
     * ones.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 102 && data != null)
            {
                handleIntentUris(data);
            }
            else if(requestCode == 101 && data != null)
            {
                handleIntentUris(data);
            }
            else
            {
                getPermissionHelper().handleActivityResult(requestCode,resultCode,data);
            }
        }
        onRefresh();
    }

    /**
     * A single listener for the four toolbar buttons, told apart by the view instance.
     */
    @Override
    public void onClick(View v)
    {
        if(v == importButton)
        {
            showActionMenu();
        }
        else if(v == selectAllButton)
        {
            selectAll();
        }
        else if(v == reverseButton)
        {
            reverseSelection();
        }
        else if(v == viewTypeButton)
        {
            toggleViewType();
        }
    }

    /**
     * Setup order matters: the selected list must exist before initAdapters, because binding a row
     * reads selectedAdapter. The stored view type is read before initAdapters applies it. rootPath
     * must be set before the first onRefresh, and a missing ROOT_PATH finishes the activity with
     * RESULT_CANCELED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_common_activity_file_library);
        initToolbar();
        setTitle(R.string.lib_common_wjk);

        adBottomLayout = findViewCompat(R.id.ll_ad);
        emptyView = findViewCompat(R.id.tv_empty_view);
        refreshLayout = findViewCompat(R.id.srl);
        itemsView = findViewCompat(R.id.rv_items);
        selectedView = findViewCompat(R.id.rv_selected);
        importButton = findViewCompat(R.id.btn_import);
        reverseButton = findViewCompat(R.id.btn_reverse);
        selectAllButton = findViewCompat(R.id.btn_all);
        viewTypeButton = findViewCompat(R.id.itv_view_type);
        selectedInfoView = findViewCompat(R.id.tv_selected_info);

        importButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        viewTypeButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(this);

        initSelectedList();

        // 获取输入参数extensions
        String exts[] = getIntent().getStringArrayExtra("KEY_EXTENTIONS");
        // Extensions are stored trimmed and lower-cased so isSelectable can compare them with the
        // lower-cased suffix.
        if(exts != null && exts.length > 0)
        {
            for(String e : exts)
            {
                this.extensions.add(e.trim().toLowerCase());
            }
        }
        // 接收参数每次最大选择数量
        maxFiles = getIntent().getIntExtra("KEY_REQUEST_MAX_FILES",maxFiles);
        // 接受参数mode
        mode = getIntent().getIntExtra("KEY_MODE",mode);

        useListView = PrefsUtils.getPreferences(getAppInstance()).getBoolean("KEY_USE_LIST_VIEW",false);

        initAdapters();

        // With a positive limit, select-all and reverse are hidden, so only single taps can fill
        // the selection.
        if(maxFiles > 0)
        {
            selectAllButton.setVisibility(View.GONE);
            reverseButton.setVisibility(View.GONE);
        }
        
        // The photo picker limit defaults to 100. When SDK extension level 2 for R is present, it
        // is raised to MediaStore.getPickImagesMaxLimit, which needs that level.
        if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this))
	    {
	        int q = 100;
	    	if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)
	    	{
	    		q = MediaStore.getPickImagesMaxLimit();
	    	}
	    	pickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(q), result -> {
	    		List uris = (List) result;
	    		if (!uris.isEmpty())
	    		{
				    Set<Uri> uris1 = new LinkedHashSet<>(uris);
		
				    showLoading(getString(R.string.lib_common_zzdr, ""));
				    AsyncExecutor.execute(() -> {
				        copyUrisToDir(uris1);
				        fileLoader.loadFiles(rootPath);
				        hideLoading();
			        });
	    		}
		    });
	    }
        
        refreshLayout.setOnRefreshListener(this);

        fileLoader = new MediaScanner(getAppInstance(), this);

        rootPath = getIntent().getStringExtra("ROOT_PATH");
        if(TextUtils2.isEmpty(rootPath))
        {
            showErrorToastResShort(R.string.lib_common_cscw);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File f = new File(rootPath);
        if(!f.exists())
        {
            f.mkdirs();
        }

        // Permission checks default to on when the root lies under the external storage directory;
        // the NEED_EXTERNAL_STORAGE_PERMISSION extra overrides that default either way.
        needExternalPermission = rootPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        needExternalPermission = getIntent().getBooleanExtra("NEED_EXTERNAL_STORAGE_PERMISSION", needExternalPermission);

        refreshLayout.setRefreshing(true);
        onRefresh();
        updateSelectedInfo();
    }

    /**
     * Mode 2 keeps only delete and any other mode keeps only done. Items with a custom action view
     * get a click listener that forwards to onOptionsItemSelected, because taps on such views do
     * not reach that method on their own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.lib_common_menu_file_library, menu);
        boolean ret = super.onCreateOptionsMenu(menu);
        if(mode == 2)
        {
            menu.removeItem(R.id.menu_done);
        }
        else
        {
            menu.removeItem(R.id.menu_delete);
        }

        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem menuItem = menu.getItem(i);
            View actionView = menuItem.getActionView();
            if (actionView != null)
            {
                actionView.setOnClickListener(view -> onOptionsItemSelected(menuItem));
            }
        }

        // Every text change filters in the background. Submitting filters, then clears focus so
        // the keyboard closes. The clear button collapses the search view.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (HackSearchView) searchItem.getActionView();
        if (searchView == null)
        {
            return ret;
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnClearTextButtonListener(v -> searchView.setIconified(true));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                filterBySearch(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                filterBySearch(query);
                searchView.clearFocus();
                return true;
            }
        });
        return ret;
    }

    /**
     * Done submits the selection and delete asks for confirmation; the base class still gets every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_done)
        {
            submitSelection();
        }
        else if(item.getItemId() == R.id.menu_delete)
        {
            showDeleteConfirm();
        }
        return super.onOptionsItemSelected(item);
    }

    public void pickDocuments()
    {
        Set<String> mimeTypes = new HashSet<>();
        if(extensions != null && extensions.size() > 0)
        {
            for(String ext : extensions){
                String mt = FileUtils.getMimeTypeFromExtension(ext);
                if("application/octet-stream".equalsIgnoreCase(mt))
                {
                    continue;
                }
                mimeTypes.add(mt);
            }
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // 显示高级选项
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        if (mimeTypes.size() > 0)
        {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        try
        {
            startActivityForResult(intent, 102);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showErrorToastResShort(R.string.lib_common_waznzwjglq);
        }
    }

    /**
     * Called from the background task in bindItem after the media info is loaded. It marks the
     * item as loaded and rebinds the position in both adapters, which then shows the cover and
     * details. The image key and task id go to ImageLoader.postToUi together with the update.
     */
    public void loadThumbnail(RecyclerViewHolder recyclerViewHolder, FileItem mi, int position, long imgKey, int rSize)
    {
        ImageLoader.postToUi(()->{
            mi.setInfoLoaded(true);
            gridAdapter.notifyItemChanged(position);
            listAdapter.notifyItemChanged(position);
        }, imgKey, rSize);
    }

    /**
     * Shows "count/limit" with a positive limit, such as "2/5", and the bare count otherwise. It
     * always runs on the UI thread because callers include background tasks.
     */
    public void updateSelectedInfo()
    {
        runOnUiThreadSafe(()->{
            List<FileItem> selecteds = selectedAdapter.getItems();
            if(maxFiles > 0)
            {
                selectedInfoView.setText(selecteds.size() + "/" + maxFiles);
            }
            else
            {
                selectedInfoView.setText("" + selecteds.size());
            }
        });
    }

    /**
     * Removes the file from the selection and hides the strip when it becomes empty. The row is
     * refreshed in both adapters, and the refresh is posted when a layout pass is running, as in
     * selectFile.
     */
    public void unselectFile(FileItem mi)
    {
        List<FileItem> selectItems = selectedAdapter.getItems();
        int index = selectItems.indexOf(mi);
        if(index >= 0)
        {
            selectItems.remove(mi);
            selectedAdapter.notifyItemRemoved(index);
        }
        updateSelectedInfo();
        if(selectItems.size() <= 0)
        {
            selectedView.setVisibility(View.GONE);
        }

        int index2 = gridAdapter.getItems().indexOf(mi);
        if(index2 >= 0)
        {
            if (itemsView.isComputingLayout())
            {
                itemsView.post(() -> gridAdapter.notifyItemChanged(index2));
            } else {
                gridAdapter.notifyItemChanged(index2);
            }
        }
        int index3 = listAdapter.getItems().indexOf(mi);
        if(index3 >= 0)
        {
            if (itemsView.isComputingLayout())
            {
                itemsView.post(() -> listAdapter.notifyItemChanged(index3));
            } else {
                listAdapter.notifyItemChanged(index3);
            }
        }
    }

    /**
     * Opens WebFileServerActivity for the given directory, passing the fixed values 8888 and 103
     * as its arguments.
     */
    public void startFileServer(String shareRootPath)
    {
        WebFileServerActivity.start(this, shareRootPath, 8888, 103);
    }

    /**
     * An inner class so binding can use the activity's selection, isSelectable, fileLoader and the
     * click handlers; both item adapters are instances of it.
     */
    class FileItemAdapter extends BaseRecyclerAdapter
    {
    	private ImageLoader.ImageSize imageSize;
    	public FileItemAdapter(ImageLoader.ImageSize imageSize)
    	{
    		this.imageSize = imageSize;
    	}

        @Override
        public void onBind(RecyclerViewHolder recyclerViewHolder, AdapterItem data, int position, int type)
        {
        	bindItem(recyclerViewHolder, (FileItem)data, position, type);
        }

        /**
         * Binds one file row: name, optional path, a mark for unselectable files, selection cover
         * and checkbox, type icon, thumbnail and an info line. The info line holds width x height
         * for images, width x height and duration for videos whose info is loaded, duration for
         * loaded audio, and then the formatted file size. Taps toggle selection, and a long press
         * or the more icon opens the file menu.
         */
        public void bindItem(RecyclerViewHolder recyclerViewHolder, FileItem mi, int position, int type)
        {
            ImageView imageView = recyclerViewHolder.getView(R.id.iv_image);
            CheckBox selectCheckBox = recyclerViewHolder.getView(R.id.cb_selected);
            View coverView = recyclerViewHolder.getView(R.id.v_cover);
            TextView nameView = recyclerViewHolder.getView(R.id.tv_name);
            TextView infoView = recyclerViewHolder.getView(R.id.tv_info);
            TextView pathView = recyclerViewHolder.getView(R.id.tv_path);
            TextView unselectable = recyclerViewHolder.getView(R.id.tv_un_selectable);
            IconTextView typeIcon = recyclerViewHolder.getView(R.id.itv_icon);
            IconTextView moreIcon = recyclerViewHolder.getView(R.id.itv_more);

            // The view's hash code keys the async image and info tasks to this view, so work
            // started for an earlier bind of a recycled view can be matched against it.
            long imgKey = imageView.hashCode();

            // Cleared first so a recycled row never shows the previous file's picture while the
            // new one loads.
            imageView.setImageBitmap(null);
            unselectable.setVisibility(isSelectable(mi.getFile().getName()) ? View.GONE : View.VISIBLE);

            List<FileItem> selectItems = selectedAdapter.getItems();
            coverView.setVisibility(selectItems.contains(mi) ? View.VISIBLE : View.GONE);
            recyclerViewHolder.setText(R.id.tv_name, mi.getFile().getName());

            if (pathView != null)
            {
                pathView.setText(mi.getFile().getAbsolutePath());
            }

            StringBuffer info = new StringBuffer();

            // The listener is attached before setChecked. A checkbox recycled with a different
            // state therefore runs selectFile or unselectFile during binding, which is why those
            // methods post their notifications during layout.
            selectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                {
                    selectFile(mi);
                }
                else
                {
                    unselectFile(mi);
                }
            });
            selectCheckBox.setChecked(selectItems.contains(mi));

            if(mi.getType() == MediaType.IMAGE)
            {
                ImageLoader.display(mi.getFile().getAbsolutePath(), imageView, imageSize);
                typeIcon.setVisibility(View.GONE);
                info.append(mi.getWidth()).append("x").append(mi.getHeight()).append("  ");
            }
            else if(mi.getType() == MediaType.VIDEO)
            {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setText(R.string.ion_md_film);
                if(mi.isInfoLoaded())
                {
                    if(mi.getCoverPath() != null)
                    {
                        ImageLoader.display(mi.getCoverPath(), imageView, imageSize);
                    }
                    info.append(mi.getWidth()).append("x").append(mi.getHeight()).append("  ");
                    info.append(mi.getDuration()).append("  ");
                }
                else
                {
                    // Media info is loaded in the background only once per item; the loaded flag
                    // set by loadThumbnail sends later binds to the branch above.
                    int rSize = ImageLoader.nextTaskId();
                    ImageLoader.submit(()->{
                        fileLoader.loadMediaInfo(mi);
                        loadThumbnail(recyclerViewHolder,mi, position,imgKey, rSize);
                    }, imgKey, rSize);
                }
            }
            else if(mi.getType() == MediaType.AUDIO)
            {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setText(R.string.ion_ios_musical_notes);
                if(mi.isInfoLoaded())
                {
                    if(mi.getCoverPath() != null)
                    {
                        ImageLoader.display(mi.getCoverPath(), imageView, imageSize);
                    }
                    info.append(mi.getDuration()).append("  ");
                }
                else
                {
                    int rSize = ImageLoader.nextTaskId();
                    ImageLoader.submit(()->{
                        fileLoader.loadMediaInfo(mi);
                        loadThumbnail(recyclerViewHolder,mi, position, imgKey,rSize);
                    }, imgKey, rSize);
                }
            }
            else
            {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setText(R.string.ion_ios_document);
            }
            info.append(FileUtils.formatFileSize(mi.getFile().length()));
            recyclerViewHolder.setText(R.id.tv_info, info.toString());
            // The handlers capture the position and item of this bind, so they are set again on
            // every bind to match the recycled row.
            recyclerViewHolder.itemView.setOnClickListener((v)->onItemClick(recyclerViewHolder,position, mi));
            recyclerViewHolder.itemView.setOnLongClickListener((v)->{
                showFileMenu(mi);
                return true;
            });
            moreIcon.setOnClickListener((v)->showFileMenu(mi));
        }
    }
}
