/*
 * Collects the output settings for an image conversion: a format code, a quality fraction, a
 * restriction mode, a target width and height, a target file size and a quality-first flag.
 * buildExtension maps a format code to a file extension. toCommandArgs renders the quality and
 * sampling options as command-line text, and qualityFirst decides where the quality option sits.
 * The copy constructor duplicates all seven fields through the setters.
 */
package com.garrolix.imagetools.utils;

import com.garrolix.libs.java.annotations.NotProguard;

import app.util.TextUtils2;

public class ScaleParams {
    private int outputFormat;
    private double outputQuality;
    private int outputRestriction;
    private double outputWidth;
    private double outputHeight;
    private long outputFileSize;
    private boolean qualityFirst;

    /**
     * Same mapping as buildExtension, with the leading dot kept.
     */
    public static String getExtension(int outputFormat, String imgExt) {
        return buildExtension(outputFormat, imgExt, true);
    }

    /**
     * Code 0 reuses the caller's imgExt when it is not empty, and codes 2 to 6 pick fixed
     * extensions. Code 1, any other code, and code 0 with an empty imgExt all fall back to ".jpg".
     * For example, format 4 gives ".webp", or "webp" when dot is false.
     */
    public static String buildExtension(int outputFormat, String imgExt, boolean dot) {
        String extension = ".jpg";
        switch (outputFormat) {
            case 0:
                // keep the source image's own extension
                if (TextUtils2.allNotEmpty(imgExt)) {
                    extension = "." + imgExt;
                }
                break;
            case 2:
                extension = ".png";
                break;
            case 3:
                extension = ".gif";
                break;
            case 4:
                extension = ".webp";
                break;
            case 5:
                extension = ".bmp";
                break;
            case 6:
                extension = ".tiff";
                break;
        }
        // Every value built above begins with a dot, so with dot false exactly one leading
        // character is stripped; format 0 with imgExt "png" becomes "png".
        if (!dot) {
            if (extension.startsWith(".")) {
                extension = extension.substring(1);
            }
        }
        return extension;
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

    public void setOutputRestriction(int outputRestriction) {
        this.outputRestriction = outputRestriction;
    }

    @NotProguard
    public long getOutputFileSize() {
        return outputFileSize;
    }

    @NotProguard
    public int getOutputFormat() {
        return outputFormat;
    }

    @NotProguard
    public double getOutputHeight() {
        return outputHeight;
    }

    @NotProguard
    public double getOutputQuality() {
        return outputQuality;
    }

    @NotProguard
    public int getOutputRestriction() {
        return outputRestriction;
    }

    @NotProguard
    public double getOutputWidth() {
        return outputWidth;
    }

    public void setOutputWidth(double outputWidth) {
        this.outputWidth = outputWidth;
    }

    public void setQualityFirst(boolean qualityFirst) {
        this.qualityFirst = qualityFirst;
    }

    @NotProguard
    public boolean isQualityFirst() {
        return qualityFirst;
    }

    // Builds the quality and sampling options for the image command line.
    public String toCommandArgs() {
        // Without qualityFirst the quality option comes before -sample; with it, the quality
        // option is appended last. A quality of 0.5 renders as " -quality 50.0% " because the
        // fraction is multiplied by 100.
        StringBuilder sb = new StringBuilder(" ");
        if (!qualityFirst) {
            sb.append(" -quality ").append(outputQuality * 100d).append("% ");
        }
        // Modes 0 to 2 treat width and height as absolute sizes truncated to int. Modes 3 to 6
        // treat them as fractions written as percentages. Any other mode adds no -sample option at
        // all.
        switch (outputRestriction) {
            case 0:
            case 1:
            case 2:
                sb.append(" -sample ");
                // Width 800 with height 0 gives " -sample 800x! ", width 0 with height 600 gives "
                // -sample x600! ", and both at zero give " -sample ! ".
                if (outputWidth > 0) {
                    sb.append((int) outputWidth).append("x");
                }
                if (outputHeight > 0) {
                    // A separator is added only when no width was written, so a pair such as 800
                    // and 600 gets exactly one x: "800x600!".
                    if (sb.charAt(sb.length() - 1) != 'x') {
                        sb.append("x");
                    }
                    sb.append((int) outputHeight);
                }
                sb.append("! ");
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                sb.append(" -sample ");
                // A zero or negative side falls back to 100 percent, so only the given side is
                // scaled. For example, width 0.5 and height 0 give 50.00% by 100.00%, each with
                // two decimals.
                if (outputWidth > 0) {
                    sb.append(TextUtils2.format2("%.2f%%", (outputWidth * 100d))).append("x");
                } else {
                    sb.append(TextUtils2.format2("%.2f%%", 100d)).append("x");
                }
                if (outputHeight > 0) {
                    sb.append(TextUtils2.format2("%.2f%%", (outputHeight * 100d)));
                } else {
                    sb.append(TextUtils2.format2("%.2f%%", 100d));
                }
                sb.append("! ");
                break;
        }
        if (qualityFirst) {
            sb.append(" -quality ").append(outputQuality * 100d).append("% ");
        }
        return sb.toString();
    }

    public ScaleParams() {
    }

    /**
     * Reads the other instance's fields directly, so a null argument throws NullPointerException.
     */
    public ScaleParams(ScaleParams scaleParams) {
        this.setOutputFileSize(scaleParams.outputFileSize);
        this.setOutputFormat(scaleParams.outputFormat);
        this.setOutputHeight(scaleParams.outputHeight);
        this.setOutputQuality(scaleParams.outputQuality);
        this.setOutputRestriction(scaleParams.outputRestriction);
        this.setOutputWidth(scaleParams.outputWidth);
        this.setQualityFirst(scaleParams.qualityFirst);
    }
}
