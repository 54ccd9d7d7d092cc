package w5;

import android.graphics.BitmapFactory;

import java.io.File;

import app.records.BaseSectionAdapter;
import app.storage.FileRecord;

/**
 * One row of the local record list. Type 0 is a saved record with the picture's size, type 1 a
 * date header with its label, type 2 the footer.
 */
public class RecordItem extends FileRecord implements BaseSectionAdapter.Typed {

    private int viewType;
    private String label;
    private int width;
    private int height;
    private boolean badgeVisible;

    /**
     * A header (type 1, label shown) or the footer (type 2).
     */
    public RecordItem(int viewType, String label) {
        this.viewType = viewType;
        this.label = label;
    }

    /**
     * A record row. The picture's size is taken from the local file, when there is one;
     * badgeVisible marks a record as new.
     */
    public RecordItem(FileRecord record, boolean badgeVisible) {
        this.viewType = 0;
        this.badgeVisible = badgeVisible;
        setId(record.getId());
        setDate(record.getDate());
        setFile(record.getFile());
        setInfo(record.getInfo());
        setProgress(record.getProgress());
        File file = record.getFile();
        if (file != null && file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        }
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isBadgeVisible() {
        return badgeVisible;
    }
}
