package com.garrolix.imagetools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.utils.ScaleParams;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.imagetask.ConvertTask;
import app.records.TaskItemAdapter;
import app.util.FileUtils;
import app.util.TextUtils2;

import imaging.ImageUtils;

import model.FileItem;

import processor.ConvertProcessor;

import views.ConvertView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs the compress jobs that PCScaleParamsActivity and PCIdPhotoCompressActivity send as
 * TASK_DATA (a JSON array of FileItem.toJsonObject). Each source is read, resized (pixels or
 * percent), written at the asked quality to its output file, whose extension gives the format, or
 * in size mode 6 written again smaller until it fits the target size. The list shows each job's
 * status; the presenter keeps each output as a record and scans it into the album when the
 * setting says so.
 */
public class PCScaleProccessActivity extends BasePluginActivity implements ConvertView, View.OnClickListener {

    private ListView taskList;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button actionButton;
    private Button viewButton;

    private TaskItemAdapter adapter;
    private ConvertProcessor presenter;
    private final List<FileItem> items = new ArrayList<>();
    private volatile boolean cancelled = false;
    private boolean finished = false;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The screen stays on while the jobs run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scale_proccess);
        initToolbar();
        setTitle(R.string.task_process_title);

        taskList = findViewCompat(R.id.task_list);
        progressBar = findViewCompat(R.id.task_progress_bar);
        progressText = findViewCompat(R.id.task_progress_text);
        actionButton = findViewCompat(R.id.task_action_button);
        viewButton = findViewCompat(R.id.task_view_button);
        actionButton.setOnClickListener(this);
        viewButton.setOnClickListener(this);

        String taskData = getIntent().getStringExtra("TASK_DATA");
        if (TextUtils2.isEmpty(taskData)) {
            showConfirmDialogRes(R.string.lib_common_ts, R.string.error_unkown_arg, R.string.lib_common_qd, (dialog, which) -> finishActivity());
            return;
        }
        JSONArray array = JSON.parseArray(taskData);
        for (int i = 0; i < array.size(); i++) {
            FileItem item = new FileItem(array.getJSONObject(i));
            // Queued until its turn comes.
            item.setStatus(2);
            items.add(item);
        }

        adapter = new TaskItemAdapter(this, R.layout.item_task, items) {
        };
        taskList.setAdapter(adapter);

        presenter = new ConvertTask((PCApp) getApp(), this) {
            @Override
            protected boolean convertImage(FileItem item) {
                return compress(PCScaleProccessActivity.this, item);
            }
        };
        presenter.saveAll(items);
    }

    /**
     * One job, on the presenter's worker thread (also the re-run of PCScaleViewerActivity). False
     * when the source is missing or cannot be read, the output type cannot be written, or in size
     * mode 6 even the smallest try is too big.
     */
    static boolean compress(Context context, FileItem item) {
        // The record of the output is dated when its job runs.
        item.setCreateTime(new Date());
        File source = item.getSourceFile();
        File output = item.getOutputFile();
        if (!FileUtils.exists(source)) {
            return false;
        }

        if (item.getSizeMode() != 6) {
            return ImageUtils.convertImage(context, source, output, item.getOptions());
        }

        ScaleParams params = new ScaleParams();
        params.setOutputFormat(item.getOutputFormat());
        params.setOutputRestriction(6);
        params.setOutputFileSize(item.getTargetFileSize());

        // Size mode 6: the first try keeps the size at the asked quality. While the output is too
        // big the quality goes down in steps of 10% (jpg and webp; png has no quality), then the
        // size in steps of 20% of the source, down to 5%.
        String name = output.getName().toLowerCase();
        boolean lossy = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp");
        double quality = item.getQuality();
        double scale = 1.0;
        while (true) {
            params.setOutputQuality(quality);
            params.setOutputWidth(scale);
            params.setOutputHeight(scale);
            if (!ImageUtils.convertImage(context, source, output, params.toCommandArgs())) {
                return false;
            }
            if (output.length() <= params.getOutputFileSize()) {
                return true;
            }
            if (lossy && quality > 0.15) {
                quality -= 0.1;
            } else if (scale > 0.05) {
                scale *= 0.8;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onSaveStart(int total) {
        runOnUiThreadSafe(() -> {
            progressBar.setMax(total);
            progressBar.setProgress(0);
            progressText.setText(getString(R.string.task_progress_fmt, 0, total));
        });
    }

    /**
     * current is 1-based: that job starts now, the ones before it are done. After a cancel the
     * remaining jobs are counted as failed without being run.
     */
    @Override
    public void onSaveProgress(int current, int total) {
        items.get(current - 1).setStatus(cancelled ? 5 : 3);
        runOnUiThreadSafe(() -> {
            progressBar.setProgress(current - 1);
            progressText.setText(getString(R.string.task_progress_fmt, current, total));
            adapter.notifyDataSetChanged();
            taskList.smoothScrollToPosition(current - 1);
        });
    }

    @Override
    public void onSaveFinished(int successCount, int errorCount, int total) {
        runOnUiThreadSafe(() -> {
            finished = true;
            progressBar.setMax(Math.max(total, 1));
            progressBar.setProgress(Math.max(total, 1));
            progressText.setText(getString(R.string.task_result_fmt, successCount, errorCount));
            actionButton.setText(R.string.task_done);
            actionButton.setEnabled(true);
            viewButton.setVisibility(successCount > 0 ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * The action button cancels the jobs left while they run and closes the screen once they are
     * done; the view button opens the outputs, one page each, where a job can be run again with
     * other settings.
     */
    @Override
    public void onClick(View v) {
        if (v == viewButton) {
            JSONArray jobs = new JSONArray();
            for (FileItem item : items) {
                jobs.add(item.toJsonObject());
            }
            Intent intent = new Intent(this, PCScaleViewerActivity.class);
            intent.putExtra("TASK_DATA", jobs.toJSONString());
            startActivity(intent);
        } else if (finished) {
            finishActivity();
        } else if (presenter != null) {
            cancelled = true;
            presenter.cancel();
            actionButton.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Jobs not started yet are not run for a closed screen.
        if (presenter != null && !finished) {
            cancelled = true;
            presenter.cancel();
        }
        super.onDestroy();
    }
}
