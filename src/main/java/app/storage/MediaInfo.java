/*
 * Carries a media item's title, id and requested output settings (file size, height, width,
 * quality, format and restriction) through plain getters and setters. Values are stored exactly as
 * given, with no validation or unit conversion.
 */
package app.storage;

public class MediaInfo {
    /**
     * -1 means the output file size, height, quality and width are not set yet. Restriction and
     * format start at 0 and title at null, so callers test for these values rather than for null.
     */
    private long outputFileSize = -1L;
    /**
     * Height, width and quality are doubles, so fractional values pass through without rounding.
     */
    private double outputHeight = -1;
    private double outputQuality = -1;
    private double outputWidth = -1;
    private String title;
    /**
     * Boxed Integer, so unlike the int fields it starts as null; this class offers a setter but no
     * getter for it.
     */
    private Integer id;
    private int outputRestriction;
    private int outputFormat;
    public MediaInfo() {
    }

    public String getTitle() {
        return title;
    }

    public int getOutputRestriction() {
        return outputRestriction;
    }

    public long getOutputFileSize() {
        return outputFileSize;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public double getOutputHeight() {
        return outputHeight;
    }

    public double getOutputQuality() {
        return outputQuality;
    }

    public double getOutputWidth() {
        return outputWidth;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOutputRestriction(int outputRestriction) {
        this.outputRestriction = outputRestriction;
    }


    public void setOutputFileSize(long outputFileSize) {
        this.outputFileSize = outputFileSize;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setOutputHeight(double outputHeight) {
        this.outputHeight = outputHeight;
    }

    public void setOutputQuality(double outputQuality) {
        this.outputQuality = outputQuality;
    }

    public void setOutputWidth(double outputWidth) {
        this.outputWidth = outputWidth;
    }
}
