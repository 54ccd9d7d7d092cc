package model;

import com.alibaba.fastjson.JSONObject;

import adapter.AdapterItem;

/**
 * One ID-photo template from the server's template list: its category, title, the output size in
 * pixels and in millimetres, the output format and a sample picture.
 */
public class CropResult implements AdapterItem {

    private String category;
    private String title;
    private String thumbnailUrl;
    private String format;
    private int widthPx;
    private int heightPx;
    private int widthMm;
    private int heightMm;

    /**
     * Reads one element of the template list; a missing key leaves null or 0.
     */
    public CropResult(JSONObject json) {
        this.category = json.getString("category");
        this.title = json.getString("title");
        this.thumbnailUrl = json.getString("thumbnailUrl");
        this.format = json.getString("format");
        this.widthPx = json.getIntValue("widthPx");
        this.heightPx = json.getIntValue("heightPx");
        this.widthMm = json.getIntValue("widthMm");
        this.heightMm = json.getIntValue("heightMm");
    }

    /**
     * Every template is shown with the one row layout its adapter registers under 0.
     */
    @Override
    public int getItemType() {
        return 0;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The output file type, e.g. "jpg"; an empty string when the server gives none.
     */
    public String getFormat() {
        return format == null ? "" : format;
    }

    public int getWidthPx() {
        return widthPx;
    }

    public int getHeightPx() {
        return heightPx;
    }

    public int getWidthMm() {
        return widthMm;
    }

    public int getHeightMm() {
        return heightMm;
    }
}
