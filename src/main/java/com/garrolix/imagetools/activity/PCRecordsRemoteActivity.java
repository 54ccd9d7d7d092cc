package com.garrolix.imagetools.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import java.util.ArrayList;
import java.util.List;

import app.imagetask.MediaTaskPresenter;
import app.model.Record;
import app.records.RecordItemPresenter;
import app.util.TextUtils2;
import model.MediaTask;
import processor.MediaTaskProcessor;
import views.MediaTaskView;

/**
 * The signed-in account's tasks on the server, newest first as the server pages them: an ad row,
 * then the tasks under a pinned header for each day. The next page is asked for when the list is
 * scrolled to its end; after the last page the footer row closes the list.
 */
public class PCRecordsRemoteActivity extends BasePluginActivity implements MediaTaskView {
    private PinnedSectionListView listView = null;
    private RecordItemPresenter adapter = null;
    private MediaTaskProcessor presenter = null;
    // the task rows of the pages loaded so far
    private final List<Record> records = new ArrayList<>();
    private int pageNumber = -1;
    private boolean lastPage = false;
    private boolean loading = false;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_records_remote);
        initToolbar();
        setTitle(R.string.str_conversion_history_remote);

        adapter = new RecordItemPresenter(this);
        // Kinds 0 (task), 1 (day header, pinned), 2 (ad) and 3 (footer), as RecordItemPresenter binds them.
        adapter.addItemLayout(0, R.layout.item_remote_record, false);
        adapter.addItemLayout(1, R.layout.item_remote_record_text, true);
        adapter.addItemLayout(2, R.layout.lib_plugins_list_ad_item, false);
        adapter.addItemLayout(3, R.layout.item_remote_record_text, false);
        listView = (PinnedSectionListView) findViewCompat(R.id.lv_records);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });

        presenter = new MediaTaskPresenter((PCApp) getApp(), this);
        loadNextPage();
    }

    /**
     * A page that failed is not asked for again until the screen is opened again.
     */
    private void loadNextPage() {
        if (loading || lastPage) {
            return;
        }
        loading = true;
        presenter.loadTasks(pageNumber + 1);
    }

    /**
     * Rebuilds the rows from the task rows, keeping the Record objects themselves.
     */
    private void showRecords() {
        List<Record> rows = new ArrayList<>();
        rows.add(new Record(2, null));
        String day = null;
        for (Record record : records) {
            String recordDay = record.getCreateTime() != null ? TextUtils2.formatDate(record.getCreateTime(), "yyyy-MM-dd") : "--";
            if (!recordDay.equals(day)) {
                rows.add(new Record(1, recordDay));
                day = recordDay;
            }
            rows.add(record);
        }
        if (lastPage) {
            rows.add(new Record(3, null));
        }
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showPage(int pageNumber, boolean isLastPage, List<MediaTask> tasks) {
        runOnUiThreadSafe(() -> {
            if (pageNumber == 0) {
                records.clear();
            }
            for (MediaTask task : tasks) {
                records.add(new Record(task));
            }
            this.pageNumber = pageNumber;
            this.lastPage = isLastPage;
            loading = false;
            showRecords();
        });
    }

    @Override
    public void onLoginRequired() {
        showLoginDialog();
    }

    @Override
    public void onSessionExpired() {
        showLoginDialog();
    }

    /**
     * Deletes the task on the server; the row goes when the server confirms (onTaskDeleted).
     */
    public void removeRecord(Record record) {
        presenter.deleteTask(record.getId());
    }

    @Override
    public void onTaskDeleted(Long taskId) {
        runOnUiThreadSafe(() -> {
            for (int i = 0; i < records.size(); i++) {
                if (taskId.equals(records.get(i).getId())) {
                    records.remove(i);
                    break;
                }
            }
            showRecords();
        });
    }

    /**
     * A record's file was opened, shared or saved: its row is drawn again.
     */
    public void notifyRecordChanged() {
        runOnUiThreadSafe(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Fills the list's ad row.
     */
    public void inflateAdView(ViewGroup container) {
        showFeedAd(container);
    }
}
