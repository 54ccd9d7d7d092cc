package com.garrolix.imagetools.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.utils.ScaleParams;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.imageeditor.ScaleEditor;
import app.imagetask.ConvertTask;
import app.records.ItemPagerAdapter;
import app.util.FileUtils;
import app.util.TextUtils2;

import model.FileItem;

import processor.ConvertProcessor;

import storage.dao.RecordDao;

import views.ConvertView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The outputs of a compress run, one page each with a ScaleEditor: the output's picture, path,
 * size and type, and the job's settings, which can be changed and run again for that file. Opened
 * from PCScaleProccessActivity with the jobs as TASK_DATA (the same JSON as there).
 */
public class PCScaleViewerActivity extends BasePluginActivity implements ConvertView {
    private ViewPager viewPager = null;
    private final ItemPagerAdapter pageAdapter = new ItemPagerAdapter();
    private final List<FileItem> items = new ArrayList<>();
    private ScaleEditor pageEditor = null;

    private ConvertProcessor presenter = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_pager);
        initToolbar();

        viewPager = findViewCompat(R.id.viewPager);

        presenter = new ConvertTask((PCApp) getApp(), this) {
            @Override
            protected boolean convertImage(FileItem item) {
                // The output's extension follows the format picked on the page (ScaleParams', as on
                // the first run); the old file goes and the output's record follows the new one.
                File old = item.getOutputFile();
                String name = old.getName();
                String sourceExt = FileUtils.getExtension(item.getSourceFile().getName()).replace(".", "");
                item.setOutputFile(new File(old.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ScaleParams.getExtension(item.getOutputFormat(), sourceExt)));
                boolean done = PCScaleProccessActivity.compress(PCScaleViewerActivity.this, item);
                if (done && !old.equals(item.getOutputFile())) {
                    FileUtils.delete(old);
                    if (item.getRecordKey() != null) {
                        new RecordDao(getApplicationContext(), ((PCApp) getApp()).getDatabase()).update(item);
                    }
                }
                return done;
            }
        };

        String taskData = getIntent().getStringExtra("TASK_DATA");
        if (TextUtils2.isEmpty(taskData)) {
            showInfoToastRes(R.string.error_unkown_arg);
            return;
        }
        JSONArray array = JSON.parseArray(taskData);
        for (int i = 0; i < array.size(); i++) {
            items.add(new FileItem(array.getJSONObject(i)));
        }
        pageAdapter.setItems(items);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bindPage(position);
            }
        });
        // The pages exist once the pager has been laid out.
        viewPager.post(() -> bindPage(viewPager.getCurrentItem()));
    }

    /**
     * Runs one page's job again (ScaleEditor's confirm button).
     */
    public ConvertProcessor getPresenter() {
        return presenter;
    }

    private void bindPage(int position) {
        if (position >= items.size()) {
            return;
        }
        // Each page is an empty frame found by its position as tag; the editor's views go into it
        // the first time it is shown.
        ViewGroup page = viewPager.findViewWithTag(position);
        if (page.getChildCount() == 0) {
            getLayoutInflater().inflate(R.layout.page_scale_editor, page, true);
        }
        pageEditor = new ScaleEditor((PCApp) getApp(), page, items.get(position), this);
        setTitle((position + 1) + "/" + items.size());
    }

    @Override
    public void onSaveStart(int total) {
        showLoading();
    }

    @Override
    public void onSaveProgress(int current, int total) {
        showLoading(getString(R.string.task_progress_fmt, current, total));
    }

    /**
     * The page shows the new output once the job has run again.
     */
    @Override
    public void onSaveFinished(int successCount, int errorCount, int total) {
        hideLoading();
        showInfoToastRes(successCount > 0 ? R.string.scale_saved : R.string.scale_failed);
        runOnUiThreadSafe(() -> pageEditor.populateUi());
    }
}
