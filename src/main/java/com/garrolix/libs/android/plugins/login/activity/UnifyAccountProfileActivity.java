/*
 * Account profile screen: initPage inflates the layout and calls initViews, which binds the views,
 * wires the reset-password, logout and delete buttons, and fills the id, nickname and avatar from
 * the app's current user. Each path reads getApp().getUser(), and with no user the screen finishes
 * at once or the delete request is refused. Logout and deletion each ask for confirmation through
 * a dialog first, then go through AccountManager.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.util.TextUtils2;

import app.account.AccountManager;

import user.UserInfo;

import image.ImageLoader;

public class UnifyAccountProfileActivity extends BasePluginActivity {
    private ViewGroup adContainer = null;
    private TextView idText = null;
    private TextView nickText = null;
    private ImageView avatarView = null;
    private View resetPwdButton = null;
    private View logoutButton = null;
    private TextView deleteButton = null;

    private void initViews() {
        adContainer = (ViewGroup) findViewCompat(R.id.ll_ad);
        idText = (TextView) findViewCompat(R.id.tv_val_id);
        nickText = (TextView) findViewCompat(R.id.tv_val_nick);
        avatarView = (ImageView) findViewCompat(R.id.iv_avatar);
        resetPwdButton = findViewCompat(R.id.btn_reset_login_pwd);
        logoutButton = findViewCompat(R.id.btn_logout);
        deleteButton = (TextView) findViewCompat(R.id.btn_delete);

        resetPwdButton.setOnClickListener(this::onResetPwdClick);
        logoutButton.setOnClickListener(this::onLogoutClick);
        deleteButton.setOnClickListener(this::onDeleteClick);

        // Filled once here, after the listeners are set; if no user is signed in, refreshProfile
        // finishes the activity.
        refreshProfile();
    }

    private void onDeleteClick(View v) {
        // The confirm action calls logoutAccount, which runs AccountManager.unregister rather than
        // a plain logout.
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_plugins_zxtsnr, R.string.lib_plugins_jjzx, (dialog, which) -> {
            logoutAccount();
        }, R.string.lib_plugins_zyyk);
    }

    private void onLogoutClick(View v) {
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_plugins_qdtcdqzhm, R.string.lib_common_qd, (dialog, which) -> {
            AccountManager.getInstance().logout(getApp());
            finish();
        }, R.string.lib_common_qx);
    }

    private void onResetPwdClick(View v) {
        // This screen is finished before the reset screen starts; FLAG_ACTIVITY_CLEAR_TOP makes an
        // existing reset screen in the task come forward with the activities above it closed.
        finish();
        Intent intent = new Intent(this, UnifyResetPwdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void logoutAccount() {
        // Guard for a user who signed out meanwhile: without a current user there is nothing to
        // unregister.
        if(getApp().getUser() == null){
            showErrorToastResShort(R.string.lib_plugins_qxdlzh);
            return;
        }

        showLoading();

        // Loading stays up until the callback fires; only success closes the screen, while failure
        // keeps it open for another try.
        AccountManager.getInstance().unregister(getApp(), (success, data) -> {
            hideLoading();
            if (success) {
                showSuccessToastRes(R.string.lib_plugins_ndzhyjzxcg);
                finish();
            } else {
                showErrorToastResShort(R.string.lib_plugins_czcxcw);
            }
        });
    }

    private void refreshProfile() {
        UserInfo userInfo = getApp().getUser();
        if (userInfo == null) {
            finish();
            return;
        }

        // Concatenating with an empty string turns the id, whatever its type, into text, e.g. 1024
        // becomes "1024".
        idText.setText("" + userInfo.getId());
        nickText.setText(userInfo.getNick());

        if (TextUtils2.isNotEmpty(userInfo.getAvatar())) {
            ImageLoader.loadImage(userInfo.getAvatar(), avatarView);
        }else{
            // With no avatar URL the view is set to no image, so nothing from the layout's default
            // is kept.
            avatarView.setImageBitmap(null);
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_account_profile);

        initToolbar();

        setTitle(R.string.lib_plugins_zhxx);

        initViews();
    }
}
