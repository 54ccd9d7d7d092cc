/*
 * Overrides PickerHelper's getActivityClass to return AdAlbumPickerActivity; all other behaviour
 * is inherited.
 */
package com.garrolix.libs.android.plugins.utils;

import com.garrolix.libs.android.plugins.activity.AdAlbumPickerActivity;

import picker.PickerHelper;

public class AdAlbumPickerProvider extends PickerHelper
{
    @Override
    public Class getActivityClass()
    {
        return AdAlbumPickerActivity.class;
    }
}
