/*
 * Collects a complaint form and submits it: a reason from a spinner whose last entry means a typed
 * reason, details, a contact, a related account ID, and up to five picked images. On submit,
 * fields are checked in order, then the attached images are uploaded one at a time through
 * CosUploader. The returned paths are added to the complaint text, and the text is posted with
 * device info as JSON to the feedback endpoint; SubmitCallback shows the outcome. The picker
 * result handler, the thumbnail remove dialogs and the upload step all share attachedPaths, and
 * onResume closes the page and opens login when no user is present.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.common.widgets.ClearEditText;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.utils.CosUploader;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.account.AccountManager;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.DensityUtils;
import app.util2.Logger;
import app.util2.ViewShake;

import app.callback.TransferListener;

import net.renrofen.BasePresenter;

import image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AdComplaintActivity extends BasePluginActivity {

    /**
     * Package-visible so that SubmitCallback can log the server reply.
     */
    static final Logger LOG = Logger.forClass(AdComplaintActivity.class);

    private AppCompatSpinner reasonSpinner;
    private ClearEditText reasonEditText, detailEditText, contactEditText, accountIdEditText;
    private LinearLayoutCompat imagesLayout;
    private View addImageView, submitView;
    private String savePathRoot = null;
    private ViewGroup adContainer = null;
    /**
     * Local paths of the attached images. The TreeSet keeps them unique and sorted, and both the
     * picker request and onActivityResult keep the count at five or fewer.
     */
    private Set attachedPaths = new TreeSet();

    private void pickImages(View view) {
        // Requests at most five minus the attached count, e.g. 2 attached allows 3 more;
        // onActivityResult matches request code 1001.
        AdFileLibraryActivity.startWithExtensions(this, savePathRoot, FileUtils.IMAGE_EXTENSIONS.toArray(new String[0]), 5 - attachedPaths.size(), 1001);
    }

    private void sendFeedback(String content, String contact) {
        showLoading(R.string.lib_plugins_zztj);

        // With no logged-in user nothing is sent: the loading indicator is removed, an error toast
        // is shown and the page closes.
        if (app.getUser() == null) {
            hideLoading();
            showErrorToastResShort(R.string.lib_plugins_qxdlzh);
            finish();
            return;
        }


        String url = app.getApiUrl() + "/api/app/account/feedback";
        // The presenter is used here only to build the device info and the request headers.
        BasePresenter presenter = new BasePresenter(app, null);
        Map paramsMap = new HashMap();
        paramsMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramsMap.put("content", content);
        paramsMap.put("contact", contact);

        // SubmitCallback receives the reply, shows a dialog and hides the loading indicator.
        HttpUtils.postJson(url, presenter.buildHeaders(), paramsMap, new SubmitCallback(this));
    }

    /**
     * Builds the complaint text and stops at the first empty required field with a toast and a
     * shake of that field. The contact is sent as its own parameter, not inside the text.
     */
    private void submitFeedback(View view) {
        StringBuilder stringBuilder = new StringBuilder();


        String reason = null;

        // The last spinner entry stands for a custom reason, so the typed text is used instead;
        // with 4 entries, position 3 reads reasonEditText.
        if (reasonSpinner.getSelectedItemPosition() == reasonSpinner.getAdapter().getCount() - 1) {
            reason = reasonEditText.getText().toString().trim();
            if (TextUtils2.isEmpty(reason)) {
                showErrorToastResShort(R.string.lib_plugins_qsrtsyy);
                ViewShake.shake(reasonEditText);
                return;
            }
        } else {
            reason = (String) reasonSpinner.getSelectedItem();
        }

        // Each section ends with two CRLFs, so sections are separated by a blank line.
        stringBuilder.append(reason).append("\r\n\r\n");


        String detail = detailEditText.getText().toString().trim();
        if (TextUtils2.isEmpty(detail)) {
            showErrorToastResShort(R.string.lib_plugins_qrstsnr);
            ViewShake.shake(detailEditText);
            return;
        } else {
            stringBuilder.append("投诉内容:").append("\r\n").append(detail).append("\r\n\r\n");
        }

        String contact = contactEditText.getText().toString().trim();
        if (TextUtils2.isEmpty(contact)) {
            showErrorToastResShort(R.string.lib_plugins_qsrlxfs);
            ViewShake.shake(contactEditText);
            return;
        }

        String accountId = accountIdEditText.getText().toString().trim();
        if (TextUtils2.isEmpty(accountId)) {
            showErrorToastResShort(R.string.lib_plugins_qrsxgzhid);
            ViewShake.shake(accountIdEditText);
            return;
        } else {
            stringBuilder.append("相关账号ID:").append("\r\n").append(accountId).append("\r\n\r\n");
        }

        // The indicator stays up until an upload fails or SubmitCallback hides it.
        showLoading(R.string.lib_plugins_zzscwj);

        // A copy is passed because uploadImages removes each path as it goes, which leaves
        // attachedPaths itself unchanged.
        uploadImages(new TreeSet(attachedPaths), new ArrayList(), (success, uploadedPaths) -> {
            if (!success) {
                showErrorToastResShort(R.string.lib_plugins_wjscsb);
                hideLoading();
                return;
            }

            // The screenshot section is added only when at least one image was uploaded, with one
            // returned path per line.
            if (((List) uploadedPaths).size() > 0) {
                stringBuilder.append("相关截图:").append("\r\n");
                for (String imgPath : (List<String>) uploadedPaths) {
                    stringBuilder.append(imgPath);
                    stringBuilder.append("\r\n");
                }
            }
            sendFeedback(stringBuilder.toString(), contact);
        });


    }

    /**
     * Uploads recursively. Each call takes one path off the set; on success it adds the returned
     * path and recurses. Once the set is empty the callback gets true with all returned paths. On
     * the first failure it gets false with the paths gathered so far. A null or empty set reports
     * true with an empty list at once.
     */
    private void uploadImages(Set paths, List uploadedPaths, OnLoadDataCallback onLoadDataCallback) {
        if (paths != null && paths.size() > 0) {
            String attachedPath = (String) paths.iterator().next();
            // Removing the path before its upload shrinks the set on every step, so the recursion
            // ends when the set runs out.
            paths.remove(attachedPath);
            CosUploader.uploadFile(app, new File(attachedPath), new TransferListener() {
                @Override
                public void onResult(boolean success, String errorMsg, String uploadedPath) {
                    if (success) {
                        uploadedPaths.add(uploadedPath);
                        uploadImages(paths, uploadedPaths, onLoadDataCallback);
                    } else if (onLoadDataCallback != null) {
                        onLoadDataCallback.onLoadData(false, uploadedPaths);
                    }
                }

                @Override
                public void onProgress(long currentLength, long totalLength) {
                }
            });
        } else if (onLoadDataCallback != null) {
            onLoadDataCallback.onLoadData(true, uploadedPaths);
        }
    }

    /**
     * Binds the views, reads the PREFER_ITEM_INDEX and SAVE_PATH_ROOT extras, selects the
     * preferred reason and wires the add and submit buttons.
     */
    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_complaint);
        initToolbar();
        setTitle(R.string.lib_plugins_jbhts);


        adContainer = findViewCompat(R.id.ll_ad);
        reasonSpinner = findViewCompat(R.id.acs_reason);
        reasonEditText = findViewCompat(R.id.acet_reason);
        detailEditText = findViewCompat(R.id.acet_detail);
        contactEditText = findViewCompat(R.id.acet_contact);
        accountIdEditText = findViewCompat(R.id.acet_account_id);
        imagesLayout = findViewCompat(R.id.llc_imgs);
        addImageView = findViewCompat(R.id.itv_add_img);
        submitView = findViewCompat(R.id.btn_submit);

        int preferItem = getIntent().getIntExtra("PREFER_ITEM_INDEX", 0);
        savePathRoot = getIntent().getStringExtra("SAVE_PATH_ROOT");
        // Without a SAVE_PATH_ROOT extra, the picker opens at the app's own file path.
        if (TextUtils2.isEmpty(savePathRoot)) {
            savePathRoot = getApp().getAppFilePath();
        }

        // An index at or past the entry count is ignored, and the default selection stays.
        if (preferItem < reasonSpinner.getCount()) {
            reasonSpinner.setSelection(preferItem);
        }

        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The typed-reason field is visible only while the last entry is selected.
                reasonEditText.setVisibility(position == (reasonSpinner.getAdapter().getCount() - 1) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addImageView.setOnClickListener(this::pickImages);
        submitView.setOnClickListener(this::submitFeedback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the request made by pickImages is handled here.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            List selectedFiles = FileLibraryActivity.getSelectedFiles(data);

            for (Object selectedFile : selectedFiles) {
                String selectedUrl = (String) selectedFile;
                // Paths already attached are skipped, and adding stops at five even if the picker
                // returned more.
                if (!attachedPaths.contains(selectedUrl) && attachedPaths.size() < 5) {
                    attachedPaths.add(selectedUrl);

                    runOnUiThreadSafe(() -> {
                        // 更新添加按钮的可见性
                        addImageView.setVisibility(attachedPaths.size() >= 5 ? View.GONE : View.VISIBLE);

                        // Thumbnails are 52 dp square, converted to pixels for the loader.
                        int sizeInPx = DensityUtils.dpToPx(getApp(), 52.0F);
                        AppCompatImageView imageView = (AppCompatImageView) LayoutInflater.from(AdComplaintActivity.this)
                                .inflate(R.layout.lib_plugins_activity_complaint_attach_item, imagesLayout, false);
                        ImageLoader.display(selectedUrl, imageView, new ImageLoader.ImageSize(sizeInPx, sizeInPx));

                        // Inserting at childCount - 1 puts each thumbnail before the layout's last
                        // child, which stays at the end.
                        imagesLayout.addView(imageView, imagesLayout.getChildCount() - 1);

                        // 点击确认后移除图片
                        imageView.setOnClickListener(v -> {
                            // Tapping a thumbnail asks for confirmation; on confirm the path and
                            // the view are removed, and the add button shows again once fewer than
                            // five remain.
                            showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_plugins_xysczxm, R.string.qd, (dialogInterface, i) -> {
                                attachedPaths.remove(selectedUrl);
                                imagesLayout.removeView(imageView);
                                // 更新添加按钮的可见性
                                addImageView.setVisibility(attachedPaths.size() >= 5 ? View.GONE : View.VISIBLE);
                            }, R.string.qx);
                        });
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a user who is gone by the time the page returns also closes
        // it.
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            finish();
        } else {
            showFeedAd(adContainer);
        }
    }
}
