package app.picker;

public abstract class PickerConfig {

    private static PickerStyle style = new PickerStyle();
    /**
     * This field is private and never assigned here, so getSelectedIndex always returns 0.
     */
    private static int selectedIndex = 0;

    public static PickerStyle getStyle() {
        if (style == null) {
            style = new PickerStyle();
        }
        return style;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

}
