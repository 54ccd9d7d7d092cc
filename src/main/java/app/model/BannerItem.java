/*
 * Holds one banner entry read from a fastjson object. The constructor copies each known key
 * through the setters, and an adapter reads the values back through the getters.
 */
package app.model;

import com.alibaba.fastjson.JSONObject;

import adapter.AdapterItem;

/**
 *  广告模型
 */
public class BannerItem implements AdapterItem {
    private int type = 0;

    private String title = null;
    private String info = null;

    private String iconUrl = null;
    private String bgColor = null;
    private String bgUrl = null;

    private String pkgName = null;
    private String linkUrl = null;

    /**
     * The JSON object must be non-null. With fastjson, a missing string key leaves that field null
     * and a missing "type" gives 0, so a partial object still builds.
     */
    public BannerItem(JSONObject jo) {
        setType(jo.getIntValue("type"));
        setTitle(jo.getString("title"));
        setInfo(jo.getString("info"));
        setIconUrl(jo.getString("iconUrl"));
        setBgColor(jo.getString("bgColor"));
        setBgUrl(jo.getString("bgUrl"));
        setPkgName(jo.getString("pkgName"));
        setLinkUrl(jo.getString("linkUrl"));
    }

    @Override
    public int getItemType() {
        // Always 1, whatever the parsed type field holds; the adapter's item type and the banner's
        // own type are separate values.
        return 1;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getInfo() {
        return info;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
