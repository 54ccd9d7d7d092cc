package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.R;

import base.BaseActivity;
import app.imageeditor.FlipEditor;
import app.imagetask.FlipTask;
import params.FlipParams;
import app.records.ViewListPagerAdapter;
import app.storage3.StorageUtils;
import task.FlipPresenter;
import app.util.AsyncExecutor;
import app.util.TextUtils2;
import view.FlipView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Batch flip screen: one FlipParams per selected file, shown one per ViewPager page, processed
 * together on confirm.
 */
public class PCFlipActivity extends BaseActivity implements ViewPager.OnPageChangeListener, FlipView {
    private ViewGroup topGroup = null;
    private ViewGroup contentGroup = null;
    private ViewPager viewPager = null;
    private ViewListPagerAdapter pageAdapter = null;
    private FlipEditor pageMenu = null;

    private FlipPresenter presenter = null;

    private List fileItems = new ArrayList();
    private int pageChangeCount = 0;

    private List selectedFiles = null;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(2131558429);

        setupToolbar();

        viewPager = findView(R.id.viewPager);
        topGroup = findView(R.id.topGroup);
        contentGroup = findView(R.id.contentGroup);

        presenter = new FlipTask(getHostActivity(), this);

        String srcFilesJson = getIntent().getStringExtra("SRC_FILE_PATHS_JSON");
        // Without input paths the screen stays open with no pages.
        if (TextUtils2.isEmpty(srcFilesJson)) {
            showTip(2131887650);
            return;
        }

        List<String> srcPaths = JSON.parseArray(srcFilesJson).toJavaList(String.class);
        selectedFiles = new ArrayList();
        for (String filePath : srcPaths) {
            selectedFiles.add(new File(filePath));
        }

        pageAdapter = new ViewListPagerAdapter();
        viewPager.setAdapter(pageAdapter);

        showLoading();

        AsyncExecutor.execute(() -> {
            loadFileItems();
            hideLoading();
        });

        if (shouldShowInterstitialAd()) {
            showInterstitialAd();
        }
    }

    public FlipPresenter getPresenter() {
        return presenter;
    }

    private void loadFileItems() {
        // Cleared first so a repeated load does not duplicate entries.
        fileItems.clear();
        for (File srcFile : (List<File>) selectedFiles) {
            // Each output file is named after its source and created before any processing starts.
            File outFile = StorageUtils.buildOutputFile(getApplicationContext(), srcFile.getName(), null);
            FlipParams params = new FlipParams();
            params.setSrcFile(srcFile);
            params.setFormat(3);
            params.setOutFile(outFile);
            params.setEnabled(true);
            fileItems.add(params);
        }
        runOnUi(() -> {
            pageAdapter.setItems(fileItems);
            viewPager.c(PCFlipActivity.this);
            viewPager.postDelayed(() -> onPageSelected(viewPager.getCurrentItem()), 1000L);
            pageAdapter.j();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689477, menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            View actionView = menuItem.getActionView();
            if (actionView != null) {
                // Clicks on a custom action view are not routed to onOptionsItemSelected by
                // themselves, so they are forwarded here.
                actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            runAfterCheck(() -> requestFlipFeature());
        }
        return true;
    }

    private void requestFlipFeature() {
        if (!hasVipAccess("flip_vip")) {
            showVipDialog();
            return;
        }

        if (needsScore("flip_score")) {
            if (app.isNotLoggedIn()) {
                promptLogin();
            } else {
                showScoreDialog("flip_score");
            }
            return;
        }

        showConfirmDialog(getString(2131887696),
                getString(2131887633),
                getString(2131887580),
                (dialog, which) -> applyFlipOptions(),
                getString(2131887601));
    }

    private void applyFlipOptions() {
        // Only the editor of the most recently selected page is read. Its checkbox states apply to
        // every file, not per page.
        boolean flipH = pageMenu.isHorizontalChecked();
        boolean flipV = pageMenu.isVerticalChecked();

        List paramsList = pageAdapter.getItems();

        for (int i = 0; i < paramsList.size(); i++) {
            FlipParams params = (FlipParams) paramsList.get(i);
            params.setFlipHorizontal(flipH);
            params.setFlipVertical(flipV);
            // Enabled and quality are set again on every run, overwriting the values from loading.
            params.setEnabled(true);
            params.setQuality(2);
        }

        showInterstitialAd();
        presenter.process(paramsList);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Each page view is found by its position used as the tag.
        View view = viewPager.findViewWithTag(position);
        List paramsList = pageAdapter.getItems();
        FlipParams params = (FlipParams) paramsList.get(position);
        // A new editor is created on every page change and bound to that page's view and params.
        pageMenu = new FlipEditor(getHostActivity(), view, params, this);
        setTitle((position + 1) + "/" + pageAdapter.d());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onProgress(int total, int current) {
        runOnUi(() -> {
            updateLoading(getString(2131887827, total, current));
        });
    }

    @Override
    public void onProcessComplete(int successFileCount, int failedFileCount, int totalFileCount) {
        if (totalFileCount == 1) {
            if (failedFileCount > 0) {
                showTip(2131887669);
            }
        }
        // For several files a persistent snackbar shows the counts. Its action opens the records
        // screen and closes this one.
        if (totalFileCount > 1) {
            showSnackbar(topGroup, getString(2131886171, successFileCount, failedFileCount), -2, getString(2131886180), v -> {
                startActivity(new Intent(this, PCRecordActivity.class));
                finish();
            });
        }
        // Score is consumed once per run when at least one file succeeded.
        if (successFileCount > 0) {
            consumeScore("flip_score", getString(2131887674));
        }
        runOnUi(() -> {
            hideLoading();
            pageMenu.populateUi();
            // Interstitial shown on the 1st, 6th, 11th... completion; here pageChangeCount counts
            // finished runs.
            if (pageChangeCount % 5 == 0) {
                showInterstitialAd();
            }
            pageChangeCount++;
        });
    }

    @Override
    public void onProcessError(int errorCode) {
        runOnUi(() -> {
            showError(2131887828);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentGroup.postDelayed(() -> this.loadBannerAd(contentGroup), 2000);
    }
}
