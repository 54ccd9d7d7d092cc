/*
 * Applies a horizontal or vertical flip to a batch of picture files, which arrive as a JSON array
 * of paths. A background load turns each file into a FlipParams entry, the pager shows one page
 * per entry, and selecting a page builds a FlipEditor for that page's view. The OK action passes
 * VIP, points and confirmation checks, then copies the current page's flip choices onto every
 * entry and hands the whole list to the presenter. The presenter's save, preview and error
 * callbacks update the loading text, the result messages and the current editor.
 */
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
import com.google.android.material.snackbar.Snackbar;
import com.garrolix.imagetools.R;

import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import app.imageeditor.FlipEditor;
import app.imagetask.FlipTask;
import params.FlipParams;
import app.records.ViewListPagerAdapter;
import app.storage3.StorageUtils;
import processor.FlipProcessor;
import app.util.AsyncExecutor;
import app.util.TextUtils2;
import views.FlipView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PCFlipActivity extends BasePluginActivity implements ViewPager.OnPageChangeListener, FlipView {
    private ViewGroup topGroup = null;
    private ViewGroup contentGroup = null;
    private ViewPager viewPager = null;
    private ViewListPagerAdapter pageAdapter = null;
    private FlipEditor pageEditor = null;

    private FlipProcessor presenter = null;

    /**
     * One FlipParams per selected file, in the order the paths arrived; the adapter is given this
     * same list.
     */
    private List fileItems = new ArrayList();
    /**
     * Number of completed save runs, used to space out interstitial ads.
     */
    private int finishedRunCount = 0;

    /**
     * Source files built from the intent's path list; it stays null if no paths were passed.
     */
    private List selectedFiles = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(2131558429);

        initToolbar();

        viewPager = findViewCompat(R.id.viewPager);
        topGroup = findViewCompat(R.id.topGroup);
        contentGroup = findViewCompat(R.id.contentGroup);

        presenter = new FlipTask((PCApp) getApp(), this);

        String srcFilesJson = getIntent().getStringExtra("SRC_FILE_PATHS_JSON");
        // Without paths a toast is shown, and no adapter is set and nothing is loaded.
        if (TextUtils2.isEmpty(srcFilesJson)) {
            showInfoToastRes(2131887650);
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

        // File entries are built off the UI thread while the loading indicator is shown.
        AsyncExecutor.execute(() -> {
            loadFileItems();
            hideLoading();
        });

        if (shouldShowAd()) {
            showInterstitialAd();
        }
    }

    public FlipProcessor getPresenter() {
        return presenter;
    }

    /**
     * Each entry gets an output file from StorageUtils based on the source file's name, format
     * value 3, and the enabled flag.
     */
    private void loadFileItems() {
        fileItems.clear();
        for (File srcFile : (List<File>) selectedFiles) {
            File outFile = StorageUtils.buildOutputFile(getApplicationContext(), srcFile.getName(), null);
            FlipParams params = new FlipParams();
            params.setSourceFile(srcFile);
            params.setFormat(3);
            params.setOutputFile(outFile);
            params.setEnabled(true);
            fileItems.add(params);
        }
        // Adapter and pager changes are posted to the UI thread. The page listener is added only
        // once items exist, and the current page is selected by hand a second later, because
        // adding the listener does not fire it for the page already shown.
        runOnUiThreadSafe(() -> {
            pageAdapter.setItems(fileItems);
            viewPager.addOnPageChangeListener(PCFlipActivity.this);
            viewPager.postDelayed(() -> onPageSelected(viewPager.getCurrentItem()), 1000L);
            pageAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689477, menu);

        // Menu items with action views do not reach onOptionsItemSelected on their own, so each
        // action view's click is routed there.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            View actionView = menuItem.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            runWithVipCheck(() -> requestFlipFeature());
        }
        return true;
    }

    /**
     * The VIP and points checks stop the flow with their own prompt. Only after both pass does the
     * confirmation dialog run applyFlipOptions from its positive button.
     */
    private void requestFlipFeature() {
        if (!hasVipAccess("flip_vip")) {
            showVipDialog();
            return;
        }

        if (needsScore("flip_score")) {
            if (app.isUserMissing()) {
                showLoginDialog();
            } else {
                showScoreDialog("flip_score");
            }
            return;
        }

        showDialogWithNeutral(getString(2131887696),
                getString(2131887633),
                getString(2131887580),
                (dialog, which) -> applyFlipOptions(),
                getString(2131887601));
    }

    private void applyFlipOptions() {
        // Without pages there is no editor and nothing to flip.
        if (pageEditor == null) {
            return;
        }
        // The choices on the current page apply to every file, not only to that page's file.
        boolean flipH = pageEditor.isHorizontalChecked();
        boolean flipV = pageEditor.isVerticalChecked();

        List paramsList = pageAdapter.getItems();

        for (int i = 0; i < paramsList.size(); i++) {
            FlipParams params = (FlipParams) paramsList.get(i);
            params.setHorizontal(flipH);
            params.setVertical(flipV);
            params.setEnabled(true);
            params.setQuality(2);
        }

        showInterstitialAd();
        presenter.saveAll(paramsList);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pages are found by a tag equal to their position, and a new editor replaces the previous
        // one on every selection.
        View view = viewPager.findViewWithTag(position);
        List paramsList = pageAdapter.getItems();
        if (position >= paramsList.size()) {
            return;
        }
        FlipParams params = (FlipParams) paramsList.get(position);
        pageEditor = new FlipEditor((PCApp) getApp(), view, params, this);
        // Example: the third page of five is titled 3/5.
        setTitle((position + 1) + "/" + pageAdapter.getCount());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaveStart(int total) {
        showLoading();
    }

    @Override
    public void onSaveProgress(int current, int total) {
        runOnUiThreadSafe(() -> {
            showLoading(getString(2131887827, total, current));
        });
    }

    @Override
    public void onSaveFinished(int successFileCount, int failedFileCount, int totalFileCount) {
        // For one file, only a failure is reported. For several files, a snackbar that stays until
        // dismissed shows the success and failure counts, and its action opens the records screen
        // and closes this one.
        if (totalFileCount == 1) {
            if (failedFileCount > 0) {
                showInfoToastRes(2131887669);
            }
        }
        if (totalFileCount > 1) {
            showSnackbarAction(topGroup, getString(2131886171, successFileCount, failedFileCount), Snackbar.LENGTH_INDEFINITE, getString(2131886180), v -> {
                startActivity(new Intent(this, PCRecordActivity.class));
                finish();
            });
        }
        if (successFileCount > 0) {
            // Points are charged only if at least one file was saved.
            consumeScore("flip_score", getString(2131887674));
        }
        runOnUiThreadSafe(() -> {
            hideLoading();
            pageEditor.populateUi();
            // Interstitial shown on the 1st, 6th, 11th... completion.
            if (finishedRunCount % 5 == 0) {
                showInterstitialAd();
            }
            finishedRunCount++;
        });
    }

    @Override
    public void onPreview(FlipParams params, File preview) {
        // Previews go to whichever page editor is current when the callback runs.
        runOnUiThreadSafe(() -> pageEditor.showPreview(params, preview));
    }

    @Override
    public void onProcessError(int errorCode) {
        runOnUiThreadSafe(() -> {
            showErrorToastRes(2131887828);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentGroup.postDelayed(() -> this.showBannerAd(contentGroup), 2000);
    }

    // The points prompt's check-in opens the account center, where the user checks in.
    @Override
    public void onAccountCenter() {
        startActivity(new Intent(this, PCAccountCenterActivity.class));
    }
}
