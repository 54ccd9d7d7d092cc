/*
 * Stand-in for AndroidPicker's region entity (com.github.gzuliyujiang:WheelPicker, not served to
 * this build); see AddressPicker.
 */
package com.github.gzuliyujiang.wheelpicker.entity;

public class AddressEntity {
    private final String name;

    public AddressEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
