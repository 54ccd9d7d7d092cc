package model;

import android.graphics.BitmapFactory;

import adapter.AdapterItem;

import app.util.FileUtils;

import media.MediaType;

import java.io.File;

/**
 * One file of a folder listing. The type comes from the file's MIME type. Images get their size
 * when the item is made; audio and video get size, duration and cover later, from
 * FileLoader.loadMediaInfo.
 */
public class FileItem implements AdapterItem {

    private File file;
    private MediaType type = MediaType.FILE;
    private int width = 0;
    private int height = 0;
    /**
     * Milliseconds.
     */
    private long duration = 0;
    /**
     * A cached picture of a video frame or an audio cover; null when there is none.
     */
    private String coverPath = null;
    private boolean infoLoaded = false;

    public FileItem(File file) {
        setFile(file);
    }

    /**
     * Always 1: every file uses the one layout its adapter registers under 1.
     */
    @Override
    public int getItemType() {
        return 1;
    }

    public File getFile() {
        return file;
    }

    /**
     * Also works out the type again, since a rename may change the extension.
     */
    public void setFile(File file) {
        this.file = file;
        String mime = FileUtils.getMimeType(file);
        mime = mime == null ? "" : mime.trim().toLowerCase();
        if (mime.startsWith("image/")) {
            type = MediaType.IMAGE;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        } else if (mime.startsWith("video/")) {
            type = MediaType.VIDEO;
        } else if (mime.startsWith("audio/")) {
            type = MediaType.AUDIO;
        } else {
            type = MediaType.FILE;
        }
    }

    public MediaType getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    /**
     * Two items are the same when they stand for the same path, so a selection still matches the
     * items of a reloaded listing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileItem)) {
            return false;
        }
        File other = ((FileItem) o).file;
        return file == null ? other == null : other != null && file.getAbsolutePath().equals(other.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.getAbsolutePath().hashCode();
    }
}
