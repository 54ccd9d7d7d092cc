package com.garrolix.imagetools;

import android.content.Intent;
import android.widget.FrameLayout;

import com.garrolix.imagetools.activity.PCScaleProccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.records.TaskItemAdapter;
import model.FileItem;

// scratch probe (not to be committed)
@RunWith(RobolectricTestRunner.class)
public class CompressProbeTest {
    @Test
    public void workingRow() {
        PCScaleProccessActivity a = Robolectric.buildActivity(PCScaleProccessActivity.class, new Intent().putExtra("TASK_DATA", "[]")).setup().get();
        FileItem item = new FileItem();
        item.setSourceFile(new File("/nonexistent/a.jpg"));
        item.setOutputFile(new File("/nonexistent/b.jpg"));
        item.setStatus(3);
        List<FileItem> items = new ArrayList<>();
        items.add(item);
        TaskItemAdapter adapter = new TaskItemAdapter(a, R.layout.item_task, items) { };
        adapter.getView(0, null, new FrameLayout(a));
    }
}
