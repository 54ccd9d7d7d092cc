package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCScaleParamsActivity;
import com.garrolix.imagetools.activity.PCScaleProccessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.FileItem;
import storage.dao.RecordDao;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    private PCApp app;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.pointApp(app);
    }

    /** A real JPEG of the given size, with a gradient so quality changes its size. */
    private File image(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Color.rgb((x * 7 + y * 3) % 256, (x * y) % 256, (y * 11) % 256));
            }
        }
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private PCScaleParamsActivity openSettings(File... files) {
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        Intent intent = new Intent(app, PCScaleParamsActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(paths));
        return Robolectric.buildActivity(PCScaleParamsActivity.class, intent).setup().get();
    }

    /** Clicks Start and runs the processing screen it opens until its jobs are done; returns the jobs. */
    private PCScaleProccessActivity start(Activity settings) throws Exception {
        settings.findViewById(R.id.btn_start).performClick();
        ShadowActivity shadow = shadowOf(settings);
        Intent[] next = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null, 5000));
        assertEquals(PCScaleProccessActivity.class.getName(), next[0].getComponent().getClassName());
        PCScaleProccessActivity process = Robolectric.buildActivity(PCScaleProccessActivity.class, next[0]).setup().get();
        TextView progress = process.findViewById(R.id.task_progress_text);
        String done = app.getString(R.string.task_done);
        assertTrue(TestHost.waitFor(() -> done.equals(((TextView) process.findViewById(R.id.task_action_button)).getText().toString()), 10000));
        return process;
    }

    @Test
    public void pixelModeWritesThreeOutputsOfTheAskedSizeAndThreeRecords() throws Exception {
        RecordDao records = new RecordDao(app, app.getDatabase());
        int before = records.findAll().size();
        PCScaleParamsActivity settings = openSettings(image("a.jpg", 120, 90), image("b.jpg", 60, 60), image("c.jpg", 90, 120));
        ((EditText) settings.findViewById(R.id.scale_width_input)).setText("40");
        ((EditText) settings.findViewById(R.id.scale_height_input)).setText("30");
        PCScaleProccessActivity process = start(settings);

        String data = process.getIntent().getStringExtra("TASK_DATA");
        com.alibaba.fastjson.JSONArray jobs = JSON.parseArray(data);
        assertEquals(3, jobs.size());
        for (int i = 0; i < 3; i++) {
            File out = new FileItem(jobs.getJSONObject(i)).getOutputFile();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getAbsolutePath(), o);
            assertEquals(40, o.outWidth);
            assertEquals(30, o.outHeight);
        }
        assertEquals(before + 3, records.findAll().size());
    }
}
