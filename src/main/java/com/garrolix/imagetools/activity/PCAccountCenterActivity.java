/*
 * Account center that extends the unified one with five app-specific menu entries and routes their
 * clicks. buildMenuItems lets the superclass fill the list first, then puts three entries at the
 * top and appends two at the end. onMenuItemClick switches on each entry's type id to open local
 * records, remote records after a login check, the file library picker, other settings, about us,
 * or app recommendations. Any other type goes to the superclass.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;

import app.account.AccountManager;

import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyAccountCenterActivity;

import java.util.List;

import model.MenuEntry;

import app.storage3.StorageUtils;

public class PCAccountCenterActivity extends UnifyAccountCenterActivity {

    @Override
    public void buildMenuItems(List menuEntries) {
        super.buildMenuItems(menuEntries);
        // Inserting at indexes 0, 1 and 2 in turn keeps these three first and in this order; with
        // superclass items A and B the list becomes 100001, 100002, 100003, A, B, 100004, 100005.
        menuEntries.add(0, new MenuEntry(100001, 2131886493, getString(R.string.str_app_name_1), 1));

        menuEntries.add(1, new MenuEntry(100002, 2131886785, getString(R.string.str_conversion_history_remote), 1));
        menuEntries.add(2, new MenuEntry(100003, 2131886452, getString(R.string.str_file_library), 1));
        // Appended after the superclass items, so these two stay at the end.
        menuEntries.add(new MenuEntry(100004, 2131886600, getString(R.string.str_other_setting), 1));
        menuEntries.add(new MenuEntry(100005, 2131886467, getString(R.string.str_about_us), 1));
    }

    @Override
    public void onMenuItemClick(MenuEntry menuEntry) {
        switch (menuEntry.getType()) {
            case 100001:
                startActivity(new Intent(this, PCRecordActivity.class));
                break;
            case 100002: {
                // A user who is missing is sent to login, and the remote records page does not
                // open.
                if (app.isUserMissing()) {
                    AccountManager.getInstance().openLoginActivity(this);
                    return;
                }
                startActivity(new Intent(this, PCRecordsRemoteActivity.class));
            }
            break;
            case 100003: {
                AdFileLibraryActivity.startPicker(this, StorageUtils.getRootPath(getApp()));
                // The pending refresh is set right after the picker is launched.
                setPendingRefresh();
            }
            break;
            case 100004: {
                startActivity(new Intent(this, PCOtherSettingActivity.class));
            }
            break;
            case 100005: {
                startActivity(new Intent(this, PCAboutUsActivity.class));
            }
            break;
            case 11:
                Intent intent = new Intent(this, AppRecommendActivity.class);
                intent.putExtra("CUSTOM_TITLE", getString(R.string.str_recommend_apps));
                startActivity(intent);
                break;
            default:
                super.onMenuItemClick(menuEntry);
                break;
        }
    }

}
