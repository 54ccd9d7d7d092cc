/*
 * Stand-in for AndroidPicker's county entity (com.github.gzuliyujiang:WheelPicker, not served to
 * this build); see AddressPicker.
 */
package com.github.gzuliyujiang.wheelpicker.entity;

public class CountyEntity extends AddressEntity {

    public CountyEntity(String name) {
        super(name);
    }
}
