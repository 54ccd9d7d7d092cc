/*
 * Stand-in for AndroidPicker's wheel (com.github.gzuliyujiang:WheelView, served only from JitPack,
 * not to this build); see AddressPicker. The platform NumberPicker does the scrolling here; the
 * wheel shows a list of items by their text.
 */
package com.github.gzuliyujiang.wheelview.widget;

import android.content.Context;
import android.widget.NumberPicker;

import com.github.gzuliyujiang.wheelpicker.entity.AddressEntity;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends NumberPicker {
    private List<?> data = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        setWrapSelectorWheel(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Shows the items, the first one selected.
     */
    public void setData(List<?> items) {
        data = items == null ? new ArrayList<>() : items;
        String[] texts = new String[Math.max(1, data.size())];
        texts[0] = "";
        for (int i = 0; i < data.size(); i++) {
            texts[i] = formatItem(data.get(i));
        }
        // The old texts must go before the range shrinks, or NumberPicker rejects the range.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        setValue(0);
    }

    /**
     * The selected item, null when the wheel is empty.
     */
    public Object getCurrentItem() {
        int index = getValue();
        return index < data.size() ? data.get(index) : null;
    }

    /**
     * Selects the first item shown as text; false when there is none.
     */
    public boolean setDefaultValue(Object value) {
        if (value == null) {
            return false;
        }
        String text = formatItem(value);
        for (int i = 0; i < data.size(); i++) {
            if (formatItem(data.get(i)).equals(text)) {
                setValue(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The text an item is shown with: a region's name, otherwise the item's own text.
     */
    public String formatItem(Object item) {
        if (item == null) {
            return "";
        }
        if (item instanceof AddressEntity) {
            return ((AddressEntity) item).getName();
        }
        return item.toString();
    }
}
