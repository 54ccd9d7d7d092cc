/*
 * Stand-in for AndroidPicker's linkage listener (com.github.gzuliyujiang:WheelPicker, not served to
 * this build); see AddressPicker.
 */
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnLinkageSelectedListener {
    /**
     * The wheels now show these items (null for an empty wheel).
     */
    void onLinkageSelected(Object first, Object second, Object third);
}
