package model;

import adapter.AdapterItem;

/**
 * One row of the account center menu: the type that onMenuItemClick switches on, the icon glyph
 * (an ion_* string resource), the title and the view type that picks the row layout. Also one
 * tile of the home screen's tool grid: the type is the tool's action id, the icon a picture
 * (mipmap), with a VIP flag, title and description strings and the tile background.
 */
public class MenuEntry implements AdapterItem {
    private int type = 0;
    private int icon = 0;
    private String title = null;
    private int viewType = 0;
    private boolean vip = false;
    private int titleRes = 0;
    private int descRes = 0;
    private int backgroundRes = 0;

    public MenuEntry(int type, int icon, String title, int viewType) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.viewType = viewType;
    }

    public MenuEntry(int type, boolean vip, int icon, int titleRes, int descRes, int backgroundRes) {
        this.type = type;
        this.vip = vip;
        this.icon = icon;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.backgroundRes = backgroundRes;
    }

    @Override
    public int getItemType() {
        return viewType;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVip() {
        return vip;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescRes() {
        return descRes;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }
}
