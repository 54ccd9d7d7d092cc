/*
 * Stand-in for AndroidPicker's address listener (com.github.gzuliyujiang:WheelPicker, not served to
 * this build); see AddressPicker.
 */
package com.github.gzuliyujiang.wheelpicker.contract;

import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;

public interface OnAddressPickedListener {
    /**
     * The user confirmed this region.
     */
    void onAddressPicked(ProvinceEntity province, CityEntity city, CountyEntity county);
}
