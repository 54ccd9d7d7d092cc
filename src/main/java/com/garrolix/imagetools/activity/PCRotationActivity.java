/*
 * Reads the source paths from the intent's JSON extra and builds one RotationParams per path, each
 * with its own output file, then shows them in a ViewPager. Each time a page is selected, a new
 * RotationEditor is built for it and kept in pageEditor. Confirming passes through the VIP and
 * points checks and a confirmation dialog, then hands all the params to the RotateTask presenter.
 * Its save and preview callbacks drive the loading indicator and the result message, and refresh
 * the editor in pageEditor.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.snackbar.Snackbar;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.imageeditor.RotationEditor;
import app.imagetask.RotateTask;
import app.records.RecordPagerAdapter;
import app.storage3.StorageUtils;
import app.util.TextUtils2;
import params.RotationParams;
import processor.RotateProcessor;
import views.RotateView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Batch rotation screen: one RotationParams per selected file, shown one per ViewPager page with a
 * RotationEditor. On confirm every file is rotated by the angle set on its own page.
 */
public class PCRotationActivity extends BasePluginActivity implements RotateView {
    private ViewGroup topGroup = null;
    private ViewPager viewPager = null;
    private RecordPagerAdapter pageAdapter = new RecordPagerAdapter();
    /**
     * Editor of the page now shown. bindPage replaces it on every page change, so onSaveFinished
     * and onPreview always act on the currently visible page only.
     */
    private RotationEditor pageEditor = null;

    private RotateProcessor presenter = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_pager);

        initToolbar();

        viewPager = findViewCompat(R.id.viewPager);
        topGroup = findViewCompat(R.id.topGroup);

        // Created before the empty-input return, so getPresenter has a value even when the screen
        // has no pages.
        presenter = new RotateTask((PCApp) getApp(), this);

        String srcFilesJson = getIntent().getStringExtra("SRC_FILE_PATHS_JSON");
        // Without input paths the screen stays open with no pages.
        if (TextUtils2.isEmpty(srcFilesJson)) {
            showInfoToastRes(R.string.editor_no_files);
            return;
        }

        List<RotationParams> items = new ArrayList<>();
        // The third argument to buildOutputFile is null for every file; only the source's name
        // varies from one output to the next.
        for (String filePath : JSON.parseArray(srcFilesJson).toJavaList(String.class)) {
            File srcFile = new File(filePath);
            RotationParams params = new RotationParams();
            params.setSourceFile(srcFile);
            params.setOutputFile(StorageUtils.buildOutputFile(this, srcFile.getName(), null));
            items.add(params);
        }
        // The items are set before setAdapter, so the pager's first count already includes every
        // file.
        pageAdapter.setItems(items);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Called for each selected page, so pageEditor and the title follow the visible
                // page.
                bindPage(position);
            }
        });
        // The pages exist once the pager has been laid out.
        viewPager.post(() -> bindPage(viewPager.getCurrentItem()));
    }

    public RotateProcessor getPresenter() {
        return presenter;
    }

    /**
     * Runs the task on the UI thread after the event being handled (a button click).
     */
    public void postTask(Runnable task) {
        viewPager.post(task);
    }

    private void bindPage(int position) {
        // Each page view is found by its position used as the tag.
        View view = viewPager.findViewWithTag(position);
        pageEditor = new RotationEditor((PCApp) getApp(), view, pageAdapter.getItems().get(position), this);
        // For example, the first of three pages (position 0) gets the title "1/3".
        setTitle((position + 1) + "/" + pageAdapter.getCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            // requestRotation runs only through runWithVipCheck, which wraps it.
            runWithVipCheck(this::requestRotation);
        }
        return true;
    }

    private void requestRotation() {
        // Checks run in this order: VIP access first, then points. A user who needs points but is
        // not signed in gets the login dialog instead of the points dialog.
        if (!hasVipAccess("rotation_vip")) {
            showVipDialog();
            return;
        }
        if (needsScore("rotation_score")) {
            if (app.isUserMissing()) {
                showLoginDialog();
            } else {
                showScoreDialog("rotation_score");
            }
            return;
        }
        // saveAll receives every page's params, not only the page shown.
        showDialogWithNeutral(getString(R.string.dialog_tip_title),
                getString(R.string.rotation_confirm),
                getString(R.string.ok),
                (dialog, which) -> presenter.saveAll(pageAdapter.getItems()),
                getString(R.string.editor_cancel));
    }

    @Override
    public void onSaveStart(int total) {
        showLoading();
    }

    @Override
    public void onSaveProgress(int current, int total) {
        // The format receives the total before the current count; file 2 of 5 passes (5, 2).
        showLoading(getString(R.string.editor_progress, total, current));
    }

    @Override
    public void onSaveFinished(int successCount, int failCount, int total) {
        hideLoading();
        // A single file reports only on failure. Several files always get a snackbar with counts;
        // for example, 2 done and 1 failed out of 3. A single success shows nothing.
        if (total == 1 && failCount > 0) {
            showInfoToastRes(R.string.editor_single_failed);
        } else if (total > 1) {
            showSnackbarText(topGroup, getString(R.string.editor_batch_result, successCount, failCount), Snackbar.LENGTH_LONG);
        }
        // Score is consumed once per run when at least one file succeeded.
        if (successCount > 0) {
            consumeScore("rotation_score", getString(R.string.rotation_score_reason));
        }
        // Redraws the current page's editor after the run.
        runOnUiThreadSafe(() -> pageEditor.populateUi());
    }

    @Override
    public void onPreview(RotationParams params, File preview) {
        // The preview goes to the current page's editor together with the params it was made for.
        runOnUiThreadSafe(() -> pageEditor.showPreview(params, preview));
    }

    // The points prompt's check-in opens the account center, where the user checks in.
    @Override
    public void onAccountCenter() {
        startActivity(new Intent(this, PCAccountCenterActivity.class));
    }
}
