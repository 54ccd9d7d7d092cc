/*
 * Stand-in for AndroidPicker's address picker (com.github.gzuliyujiang:WheelPicker, served only
 * from JitPack, not to this build). It keeps the members the score-mall cart calls: a dialog with
 * a title and three linked wheels (province, city, county) over a small region list of its own,
 * instead of the library's full list of China's regions. OK hands the selection to the
 * OnAddressPickedListener; Cancel closes it.
 */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelpicker.widget.LinkageWheelLayout;
import com.github.gzuliyujiang.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressPicker extends AlertDialog {
    private final TextView titleView;
    private final LinkageWheelLayout wheelLayout;
    private OnAddressPickedListener onAddressPickedListener = null;

    public AddressPicker(Activity activity) {
        super(activity);
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText("Select a region");
        wheelLayout = new LinkageWheelLayout(activity, regions());
        setCustomTitle(titleView);
        setView(wheelLayout);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> onOk());
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> {
        });
    }

    private static List<ProvinceEntity> regions() {
        List<ProvinceEntity> provinces = new ArrayList<>();
        provinces.add(new ProvinceEntity("Beijing", Arrays.asList(
                city("Beijing", "Dongcheng", "Xicheng", "Chaoyang", "Haidian"))));
        provinces.add(new ProvinceEntity("Shanghai", Arrays.asList(
                city("Shanghai", "Huangpu", "Xuhui", "Pudong"))));
        provinces.add(new ProvinceEntity("Guangdong", Arrays.asList(
                city("Guangzhou", "Tianhe", "Yuexiu", "Haizhu"),
                city("Shenzhen", "Futian", "Nanshan", "Luohu"))));
        provinces.add(new ProvinceEntity("Zhejiang", Arrays.asList(
                city("Hangzhou", "Shangcheng", "Xihu", "Binjiang"),
                city("Ningbo", "Haishu", "Jiangbei"))));
        return provinces;
    }

    private static CityEntity city(String name, String... counties) {
        List<CountyEntity> countyList = new ArrayList<>();
        for (String county : counties) {
            countyList.add(new CountyEntity(county));
        }
        return new CityEntity(name, countyList);
    }

    private void onOk() {
        if (onAddressPickedListener != null) {
            ProvinceEntity province = (ProvinceEntity) getFirstWheelView().getCurrentItem();
            CityEntity city = (CityEntity) getSecondWheelView().getCurrentItem();
            CountyEntity county = (CountyEntity) getThirdWheelView().getCurrentItem();
            onAddressPickedListener.onAddressPicked(province, city, county);
        }
    }

    /**
     * 0: province, city and county; 1: province and city; 2: province only. The wheels left out
     * are hidden.
     */
    public void setAddressMode(int mode) {
        getSecondWheelView().setVisibility(mode <= 1 ? View.VISIBLE : View.GONE);
        getThirdWheelView().setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    }

    public void setDefaultValue(Object first, Object second, Object third) {
        wheelLayout.setDefaultValue(first, second, third);
    }

    public void setOnAddressPickedListener(OnAddressPickedListener listener) {
        this.onAddressPickedListener = listener;
    }

    public final LinkageWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public final WheelView getFirstWheelView() {
        return wheelLayout.getFirstWheelView();
    }

    public final WheelView getSecondWheelView() {
        return wheelLayout.getSecondWheelView();
    }

    public final WheelView getThirdWheelView() {
        return wheelLayout.getThirdWheelView();
    }
}
