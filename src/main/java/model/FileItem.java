package model;

import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.utils.ScaleParams;

import adapter.AdapterItem;

import app.util.FileUtils;

import media.MediaType;

import java.io.File;

/**
 * One file of a folder listing. The type comes from the file's MIME type. Images get their size
 * when the item is made; audio and video get size, duration and cover later, from
 * FileLoader.loadMediaInfo.
 * <p>
 * Also one compress job of the tools (a CropTask whose output file is this item's file): the
 * source is scaled by its size mode (0-2 width and/or height in pixels, 3-5 width and/or height as
 * fractions, 6 a target file size in bytes) and written in the output format (the
 * ScaleParams codes) at the given quality (a fraction, 0.85 is 85%). The settings screens send the
 * jobs to the processing screen as toJsonObject, read back with FileItem(JSONObject).
 */
public class FileItem extends CropTask implements AdapterItem {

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

    private int outputFormat;
    private double quality;
    private int sizeMode;
    private double widthValue;
    private double heightValue;
    private long targetFileSize;
    private boolean checked;

    public FileItem(File file) {
        setFile(file);
    }

    /**
     * A compress job; its files are set with setSourceFile and setOutputFile.
     */
    public FileItem() {
    }

    /**
     * A compress job as toJsonObject wrote it.
     */
    public FileItem(JSONObject json) {
        String source = json.getString("sourceFile");
        String output = json.getString("outputFile");
        setSourceFile(source == null ? null : new File(source));
        if (output != null) {
            setOutputFile(new File(output));
        }
        setId(json.getLong("recordKey"));
        setTaskType(json.getIntValue("taskType"));
        setStatus(json.getIntValue("status"));
        this.checked = json.getBooleanValue("checked");
        this.outputFormat = json.getIntValue("outputFormat");
        this.quality = json.getDoubleValue("quality");
        this.sizeMode = json.getIntValue("sizeMode");
        this.widthValue = json.getDoubleValue("widthValue");
        this.heightValue = json.getDoubleValue("heightValue");
        this.targetFileSize = json.getLongValue("targetFileSize");
    }

    /**
     * The job's files (as absolute paths), record key and settings; FileItem(JSONObject) reads it
     * back.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("sourceFile", getSourceFile() == null ? null : getSourceFile().getAbsolutePath());
        json.put("outputFile", getOutputFile() == null ? null : getOutputFile().getAbsolutePath());
        json.put("recordKey", getRecordKey());
        json.put("taskType", getTaskType());
        json.put("status", getStatus());
        json.put("checked", checked);
        json.put("outputFormat", outputFormat);
        json.put("quality", quality);
        json.put("sizeMode", sizeMode);
        json.put("widthValue", widthValue);
        json.put("heightValue", heightValue);
        json.put("targetFileSize", targetFileSize);
        return json;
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

    public int getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public double getQuality() {
        return quality;
    }

    public void setQuality(double quality) {
        this.quality = quality;
    }

    public int getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(int sizeMode) {
        this.sizeMode = sizeMode;
    }

    /**
     * Pixels in size modes 0-2, a fraction in 3-5; -1 when the mode does not use it.
     */
    public double getWidthValue() {
        return widthValue;
    }

    public void setWidthValue(double widthValue) {
        this.widthValue = widthValue;
    }

    public double getHeightValue() {
        return heightValue;
    }

    public void setHeightValue(double heightValue) {
        this.heightValue = heightValue;
    }

    /**
     * Bytes; used by size mode 6.
     */
    public long getTargetFileSize() {
        return targetFileSize;
    }

    public void setTargetFileSize(long targetFileSize) {
        this.targetFileSize = targetFileSize;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The image engine's options for this job (ImageUtils.convertImage): the quality and the size
     * its mode asks for, e.g. "-quality 85.0% -sample 800x600!". Sides that are not set keep the
     * picture's size. Size mode 6 gives no target size here.
     */
    public String getOptions() {
        ScaleParams params = new ScaleParams();
        params.setOutputFormat(outputFormat);
        params.setOutputQuality(quality);
        params.setOutputRestriction(sizeMode);
        params.setOutputWidth(widthValue);
        params.setOutputHeight(heightValue);
        return params.toCommandArgs();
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
