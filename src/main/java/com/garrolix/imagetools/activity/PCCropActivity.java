/*
 * Crop screen for one image: it takes the first path from a JSON array extra and shows the image
 * with its path, size and pixel dimensions. The user enters or picks a target width and height,
 * and cropping runs in CropImageActivity for a result. A returned file replaces currentFile, and
 * the refresh then reveals the save button. Saving checks VIP access and points, copies the crop
 * to a new output file, and records it as a finished task through a PassThroughTask processor
 * whose CropCallback methods drive the loading UI and the follow-up dialog.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import views.CropCallback;

import com.alibaba.fastjson.JSON;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.entity.ImageInfo;
import com.garrolix.libs.android.common.imagepicker.activity.CropImageActivity;

import app.dialog.IdPhotoTemplateDialog;

import app.imagetask.PassThroughTask;

import imaging.ImageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import model.CropResult;
import model.CropTask;

import processor.CropProcessor;

import app.storage3.StorageUtils;

import app.util.FileUtils;
import app.util.TextUtils2;

import app.util2.ViewShake;
import app.util2.ViewUtils;

public class PCCropActivity extends BasePluginActivity implements CropCallback {
    private ViewGroup rootLayout = null;
    private ViewGroup container = null;
    private SubsamplingScaleImageView imageView = null;
    private TextView pathText = null;
    private TextView dimensionsText = null;
    private TextView fileSizeText = null;
    private EditText widthInput = null;
    private EditText heightInput = null;
    private Button presetButton = null;
    private Button cropButton = null;
    private Button saveButton = null;
    private File sourceFile = null;
    /**
     * Starts as sourceFile and moves to each crop result; save is offered only while its path
     * differs from sourceFile's.
     */
    private File currentFile = null;
    /**
     * Created at the end of initPage, so it stays null when the intent carries no paths and
     * initPage returns early.
     */
    private CropProcessor processor = null;

    private void onCropClick(View view) {
        // A default of -1 is passed, so a field that yields no number fails the check below along
        // with zero and negatives; width 0 with height 600 still shakes both fields.
        int nWidth = (int) ViewUtils.parseNumber(widthInput, -1);
        int nHeight = (int) ViewUtils.parseNumber(heightInput, -1);
        if (nWidth <= 0 || nHeight <= 0) {
            showErrorToastRes(2131887595);
            ViewShake.shake(widthInput);
            ViewShake.shake(heightInput);
            return;
        }

        if (!FileUtils.exists(sourceFile)) {
            showErrorToastRes(R.string.str_file_missing);
            return;
        }

        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("KEY_IMAGE_URI", Uri.fromFile(sourceFile).toString());
        intent.putExtra("KEY_IMAGE_OUT_WIDTH", nWidth);
        intent.putExtra("KEY_IMAGE_OUT_HEIGHT", nHeight);
        // Request code 1001 is matched in onActivityResult, which reads the cropped file from
        // KEY_IMAGE_OUT_PATH.
        startActivityForResult(intent, 1001);
    }

    private void onPresetClick(View view) {
        // A confirmed template fills both inputs with its pixel width and height; a cancel leaves
        // them as they were.
        IdPhotoTemplateDialog.showDialog(this, (isOk, object) -> {
            if (isOk) {
                CropResult cropResult = (CropResult) object;
                widthInput.setText(cropResult.getWidthPx() + "");
                heightInput.setText(cropResult.getHeightPx() + "");
            }
        });
    }

    private void onSaveClick(View view) {
        // Gates run in order: VIP access, then points, where a missing user is sent to login
        // before any points dialog; either gate stops the save.
        if (!hasVipAccess("crop_vip")) {
            showVipDialog();
            return;
        }
        if (needsScore("crop_score")) {
            if (app.isUserMissing()) {
                showLoginDialog();
                return;
            }
            showScoreDialog("crop_score");
            return;
        }
        // The output name is the localized page title with spaces replaced by underscores,
        // followed by whatever FileUtils.getExtension returns for the cropped file.
        File outFile = StorageUtils.buildOutputFile(this, getString(R.string.str_ctl_card_crop_card_title_1).replace(" ", "_") + FileUtils.getExtension(currentFile.getName()), null);
        if (FileUtils.copyFile(currentFile, outFile)) {
            // The copy has already happened here, so the task is recorded as completed and links
            // the original source to the new output.
            CropTask task = new CropTask();
            task.setTaskType(4);
            task.setSourceFile(sourceFile);
            task.setOutputFile(outFile);
            task.setCreateTime(new Date());
            task.setStatus(4);
            task.setCompleted(true);

            // This activity was passed to the processor as its CropCallback, and the save
            // callbacks below handle the loading state and the result.
            processor.saveAll(Arrays.asList(task));
        } else {
            showMessageDialog(R.string.str_copy_to_img_library_failed, R.string.str_ctl_app_main_page_content, R.string.str_go_ctl_app_main_page);
        }
        // The interstitial is shown after both a successful and a failed copy.
        showInterstitialAd();
    }

    private void refreshImageInfo() {
        // A missing currentFile sets the not-found text in all three fields but leaves the
        // previously shown image in place.
        if (FileUtils.exists(currentFile)) {
            ImageInfo imageInfo = ImageUtils.readImageInfo(currentFile.getAbsolutePath());
            imageView.setImage(ImageSource.uri(Uri.fromFile(currentFile)));
            pathText.setText(currentFile.getAbsolutePath());
            fileSizeText.setText(FileUtils.formatFileSize(currentFile.length()));
            dimensionsText.setText(imageInfo.getWidth() + "x" + imageInfo.getHeight() + "px");
        } else {
            pathText.setText(R.string.str_nofound);
            dimensionsText.setText(R.string.str_nofound);
            fileSizeText.setText(R.string.str_nofound);
        }

        // saving is only offered once a cropped copy differs from the source
        if (currentFile == null || currentFile.getAbsolutePath().trim().equalsIgnoreCase(sourceFile.getAbsolutePath())) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
        }

        // Template presets appear only when the is_ctd boolean resource is true.
        presetButton.setVisibility(getResources().getBoolean(R.bool.is_ctd) ? View.VISIBLE : View.GONE);
    }

    /**
     * For the single task saved here, successCount 1 and failCount 0 hides all three action
     * buttons, charges crop_score and asks whether to open the records page; a failed save shows
     * the copy-failed dialog.
     */
    @Override
    public void onSaveFinished(int successCount, int failCount, int total) {
        hideLoading();
        if (failCount > 0) {
            showMessageDialog(R.string.str_copy_to_img_library_failed, R.string.str_ctl_app_main_page_content, R.string.str_go_ctl_app_main_page);
        }
        if (successCount > 0) {
            runOnUiThreadSafe(() -> {
                presetButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            });
            consumeScore("crop_score", getString(R.string.str_ctl_card_crop_card_title_1));
            showConfirmDialogRes(R.string.str_copy_to_img_library_ok, R.string.str_go_see, R.string.str_maybe_later, (dialog, which) -> {
                // The records page opens only if this activity is not already finishing, and this
                // page finishes in either case.
                if (!isFinishing()) {
                    startActivity(new Intent(this, PCRecordActivity.class));
                }
                finish();
            });
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_crop);
        initToolbar();
        setTitle(R.string.str_ctl_card_crop_card_title_1);

        rootLayout = findViewCompat(R.id.rl_root_layout);
        imageView = findViewCompat(R.id.iv_image);
        pathText = findViewCompat(R.id.tv_path_text);
        dimensionsText = findViewCompat(R.id.tv_dimensions_text);
        fileSizeText = findViewCompat(R.id.tv_file_size_text);
        widthInput = findViewCompat(R.id.et_width_input);
        heightInput = findViewCompat(R.id.et_height_input);
        presetButton = findViewCompat(R.id.btn_preset);
        cropButton = findViewCompat(R.id.btn_crop);
        saveButton = findViewCompat(R.id.btn_save);
        container = findViewCompat(R.id.ll_ad_container);

        // Paths arrive as a JSON array of strings, and only the first one is used.
        String srcFilePathJson = getIntent().getStringExtra("SRC_FILE_PATHS_JSON");
        // Without the extra the method returns before the listeners and the processor are set, so
        // the buttons do nothing.
        if (TextUtils2.isEmpty(srcFilePathJson)) {
            showErrorToastRes(R.string.str_file_missing);
            return;
        }
        List<String> strings = JSON.parseArray(srcFilePathJson).toJavaList(String.class);
        sourceFile = new File(strings.get(0));
        currentFile = sourceFile;

        if (shouldShowAd()) {
            showInterstitialAd();
        }

        refreshImageInfo();

        presetButton.setOnClickListener(this::onPresetClick);
        cropButton.setOnClickListener(this::onCropClick);
        saveButton.setOnClickListener(this::onSaveClick);

        processor = new PassThroughTask((PCApp) getApp(), this);
    }

    @Override
    public void onSaveProgress(int current, int total) {
        // Wrapped in runOnUiThreadSafe so the loading text is set on the UI thread; for example,
        // current 1 and total 1 fill both placeholders of str_progress_text.
        runOnUiThreadSafe(() -> showLoading(getString(R.string.str_progress_text, current, total)));
    }

    @Override
    public void onSaveStart(int total) {
        runOnUiThreadSafe(() -> showLoading(R.string.str_processing));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful 1001 result with a non-empty path to an existing file replaces
        // currentFile; any other result keeps the current image.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            String path = data.getStringExtra("KEY_IMAGE_OUT_PATH");
            if (TextUtils2.isNotEmpty(path)) {
                File file = new File(path);
                if (FileUtils.exists(file)) {
                    currentFile = file;
                    // The refresh shows the cropped file and, because its path now differs from
                    // the source, reveals the save button.
                    runOnUiThread(this::refreshImageInfo);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested two seconds after every resume and is posted on the ad
        // container.
        container.postDelayed(() -> showBannerAd(container), 2000);
    }

    // The points prompt's check-in opens the account center, where the user checks in.
    @Override
    public void onAccountCenter() {
        startActivity(new Intent(this, PCAccountCenterActivity.class));
    }
}
