package w5;

import model.CropTask;

/**
 * A compress job: the source is scaled by its size mode (0-2 width and/or height in pixels, 3-5
 * width and/or height as fractions, 6 a target file size in bytes) and written at the given
 * quality (a fraction, 0.85 is 85%).
 */
public class FileItem extends CropTask {

    private double quality;
    private int sizeMode;
    private double widthValue;
    private double heightValue;
    private long targetFileSize;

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

    public long getTargetFileSize() {
        return targetFileSize;
    }

    public void setTargetFileSize(long targetFileSize) {
        this.targetFileSize = targetFileSize;
    }
}
