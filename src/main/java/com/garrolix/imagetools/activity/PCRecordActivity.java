package com.garrolix.imagetools.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;

import app.imagetask.ZipExportTask;
import app.records.RecordListAdapter;
import app.storage.FileRecord;
import app.util.TextUtils2;
import processor.RecordProcessor;
import views.RecordView;
import w5.RecordItem;

/**
 * The local records: the files the tools saved, newest first, under a pinned header for each day
 * and with the footer last. Records saved since the screen was last opened carry the "new" badge.
 */
public class PCRecordActivity extends BasePluginActivity implements RecordView {
    private PinnedSectionListView listView = null;
    private RecordListAdapter adapter = null;
    private RecordProcessor presenter = null;
    // the records shown, for the zip export
    private List<FileRecord> records = new ArrayList<>();
    // records created after this time (ms) are new
    private long lastOpened = 0L;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);
        initToolbar();
        setTitle(R.string.str_app_name_1);

        lastOpened = EncryptedPrefs.getInstance(this).getLong("PREF_KEY_RECORDS_OPENED", 0L);
        EncryptedPrefs.getInstance(this).putLong("PREF_KEY_RECORDS_OPENED", System.currentTimeMillis());

        adapter = new RecordListAdapter(this);
        // View types 0 (record), 1 (date header, pinned) and 2 (footer), as RecordListAdapter binds them.
        adapter.addItemLayout(0, R.layout.item_record, false);
        adapter.addItemLayout(1, R.layout.item_record_date, true);
        adapter.addItemLayout(2, R.layout.item_record_container, false);
        listView = (PinnedSectionListView) findViewCompat(R.id.lv_records);
        listView.setAdapter(adapter);

        presenter = new ZipExportTask((PCApp) getApp(), this);
        refreshList();
    }

    /**
     * Reads the records again; they come back through showItems.
     */
    public void refreshList() {
        presenter.loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_records, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Export zips every record shown; clear asks, as a record's delete does, whether the files go too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export_zip) {
            presenter.exportZip(records);
            return true;
        } else if (item.getItemId() == R.id.action_clear_history) {
            new AlertDialog.Builder(this).setItems(R.array.delete_record_items, (dialog, which) -> {
                if (which == 0 || which == 1) {
                    presenter.deleteHistory(which == 0);
                }
            }).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showItems(List<FileRecord> records) {
        // the rows themselves are exported, so a rename (which changes the row) is what the zip holds
        List<FileRecord> shown = new ArrayList<>();
        List<RecordItem> items = new ArrayList<>();
        String day = null;
        for (FileRecord record : records) {
            String recordDay = TextUtils2.formatDate(record.getDate(), "yyyy-MM-dd");
            if (!recordDay.equals(day)) {
                items.add(new RecordItem(1, recordDay));
                day = recordDay;
            }
            RecordItem row = new RecordItem(record, record.getDate().getTime() > lastOpened);
            items.add(row);
            shown.add(row);
        }
        items.add(new RecordItem(2, null));
        this.records = shown;
        runOnUiThreadSafe(() -> {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Fills the list's footer row: the feed ad.
     */
    public void attachFooter(ViewGroup container) {
        showFeedAd(container);
    }
}
