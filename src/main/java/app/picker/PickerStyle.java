package app.picker;

import java.io.Serializable;

/**
 * Every color is an ARGB int with alpha ff, so each one is fully opaque. There are no setters, so
 * these defaults are the only values an instance holds. All state is primitive ints, so default
 * serialization covers it.
 */
public class PickerStyle implements Serializable {

    /**
     * 工具栏的背景颜色
     */
    private int toolbarColor = 0xfff4f4f4;
    /**
     * 标题文字的颜色
     */
    private int titleColor = 0xff333333;
    /**
     * 按钮文字颜色
     */
    private int cancelTextColor = 0xff333333;
    /**
     * 弹出视图的背景颜色
     */
    private int backgroundColor = 0xffffffff;
    /**
     * 分割线的颜色
     */
    private int dividerColor = 0xffdddddd;
    /**
     * 选中文字的颜色
     */
    private int selectedTextColor = 0xff0081ff;
    /**
     * 普通文字的颜色
     */
    private int textColor = 0xff666666;

    public PickerStyle() {
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public int getCancelTextColor() {
        return cancelTextColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

}
