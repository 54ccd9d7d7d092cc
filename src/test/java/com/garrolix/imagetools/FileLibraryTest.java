package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.storage3.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class FileLibraryTest {

    private PCApp app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.pointApp(app);
        root = new File(StorageUtils.getRootPath(app));
    }

    @Test
    public void accountCenterEntryListsImageVideoAndText() throws Exception {
        image(new File(root, "photo.png"), 40, 30);
        Files.write(new File(root, "clip.mp4").toPath(), new byte[2048]);
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class).setup().get();
        RecyclerView menus = center.findViewById(com.garrolix.libs.android.plugins.R.id.clv_menus);
        layout(menus);
        View entry = row(menus, app.getString(R.string.str_file_library));
        assertNotNull(entry);
        entry.performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(AdFileLibraryActivity.class.getName(), intent.getComponent().getClassName());

        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, intent).setup().get();
        RecyclerView items = library.findViewById(com.garrolix.libs.android.common.R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> layout(items) == 3, 5000));
        assertEquals("40x30  ", info(items, "photo.png").substring(0, 7));
    }

    private static void image(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lays the list out on a tall screen and returns how many rows it shows. */
    private static int layout(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view.getChildCount();
    }

    /** The shown row that holds a text view with this text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holdsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean holdsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String info(RecyclerView items, String name) {
        View row = row(items, name);
        return ((TextView) row.findViewById(com.garrolix.libs.android.common.R.id.tv_info)).getText().toString();
    }
}
