/*
 * About page that shows the installed version with a "v" prefix and wires three click targets. The
 * privacy policy and user agreement rows open the app's configured URLs in AdWebViewActivity, each
 * titled with a localized string. The ICP record text is underlined and opens a fixed external
 * page through AppUtils.openUrl.
 */
package com.garrolix.imagetools.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;

import app.util2.AppUtils;

public class PCAboutUsActivity extends BasePluginActivity {
    private ViewGroup adContainer;
    private View privacyRow = null;
    private View agreementRow = null;
    private TextView versionText;
    private TextView icpText;

    private void openIcpRecord(View view) {
        AppUtils.openUrl(this, "https://beian.miit.gov.cn");
    }

    private void openAgreement(View view) {
        AdWebViewActivity.start(this, getApp().getTermsUrl(), getString(R.string.str_user_agreement));
    }

    private void openPrivacyPolicy(View view) {
        AdWebViewActivity.start(this, getApp().getPrivacyUrl(), getString(R.string.str_privacy_policy));
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about_us);
        initToolbar();
        setTitle(R.string.str_about_us);

        adContainer = (ViewGroup) findViewCompat(R.id.ll_ad_container);
        privacyRow = findViewCompat(R.id.ll_privacy_policy);
        agreementRow = findViewCompat(R.id.ll_agreement);
        versionText = (TextView) findViewCompat(R.id.tv_app_version);
        icpText = (TextView) findViewCompat(R.id.tv_icp_record);

        // For example, a version name of 2.1 is shown as v2.1.
        versionText.setText("v" + AppUtils.getVersionName(this));

        privacyRow.setOnClickListener(this::openPrivacyPolicy);
        agreementRow.setOnClickListener(this::openAgreement);
        icpText.setOnClickListener(this::openIcpRecord);
        // OR-ing in the underline flag keeps any paint flags the text view already had.
        icpText.setPaintFlags(icpText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
