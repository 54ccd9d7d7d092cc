/*
 * Edits a FileItem's output settings (format, size mode, quality percent and the size values for
 * that mode) and shows its image. Construction binds the widgets, attaches listeners and calls
 * populateUi, which writes the item's stored values into the widgets and loads either the written
 * output file or, while there is none, the source file. Radio buttons carry their index as a
 * string tag, and changing format or mode only updates a description and which input rows are
 * visible. Nothing is written into the item until the confirm button, where collectParams reads
 * every widget back and the item goes to the presenter's save. The loading indicator raised by
 * loadImage is cleared by onImageLoaded or one of the error callbacks.
 */
package app.imageeditor;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.activity.PCScaleViewerActivity;
import com.garrolix.imagetools.entity.ImageInfo;

import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;

import app.util2.ViewUtils;

import imaging.ImageUtils;

import java.io.File;

import model.FileItem;

public class ScaleEditor implements SubsamplingScaleImageView.OnImageEventListener, SeekBar.OnSeekBarChangeListener {

    private PCApp app = null;
    private View root = null;
    /**
     * Shared with the activity's presenter. In this class only collectParams writes to it, so
     * widget changes stay in the widgets until confirm.
     */
    private FileItem params = null;
    private PCScaleViewerActivity activity = null;
    
    private SubsamplingScaleImageView imageView = null;
    private NestedScrollView scrollView = null;
    private View controlPanel = null;
    private TextView pathText = null;
    private TextView resolutionText = null;
    private TextView fileSizeText = null;
    private TextView formatText = null;
    private HorizontalScrollView formatScroll = null;
    private RadioGroup formatGroup = null;
    private RadioGroup modeGroup = null;
    private SeekBar percentBar = null;
    private TextView percentText = null;
    private TextView formatDescText = null;
    private TextView modeText = null;
    private Button confirmButton = null;
    private View widthRowA = null;
    private View widthRowB = null;
    private EditText widthInput = null;
    private TextView widthLabel = null;
    private View heightRowA = null;
    private View heightRowB = null;
    private EditText heightInput = null;
    private TextView heightLabel = null;
    private View sizeRowA = null;
    private View sizeRowB = null;
    private EditText sizeInput = null;
    private Spinner unitSpinner = null;

    public ScaleEditor(PCApp app, View root, FileItem params, PCScaleViewerActivity activity) {
        this.app = app;
        this.root = root;
        this.params = params;
        this.activity = activity;
        bindViews();
    }

    private void bindViews() {
        controlPanel = ViewUtils.findView(root, R.id.optsLayout);
        scrollView = ViewUtils.findView(root, R.id.scrollView);
        imageView = ViewUtils.findView(root, R.id.imageView);
        pathText = ViewUtils.findView(root, R.id.pathText);
        resolutionText = ViewUtils.findView(root, R.id.resolutionText);
        fileSizeText = ViewUtils.findView(root, R.id.fileSizeText);
        formatText = ViewUtils.findView(root, R.id.formatText);
        formatScroll = ViewUtils.findView(root, R.id.ratioScroll);
        formatGroup = ViewUtils.findView(root,R.id.ratioGroup);
        percentBar =  ViewUtils.findView(root, R.id.percentBar);
        percentText =  ViewUtils.findView(root, R.id.percentText);
        modeText = ViewUtils.findView(root,R.id.modeText);
        modeGroup = ViewUtils.findView(root, R.id.modeGroup);
        formatDescText = ViewUtils.findView(root,R.id.ratioText);
        confirmButton = ViewUtils.findView(root, R.id.confirmButton);
        widthRowA = ViewUtils.findView(root, R.id.widthRowA);
        widthRowB = ViewUtils.findView(root, R.id.widthRowB);
        widthInput = ViewUtils.findView(root, R.id.widthInput);
        widthLabel = ViewUtils.findView(root, R.id.widthLabel);
        heightRowA = ViewUtils.findView(root, R.id.heightRowA);
        heightRowB = ViewUtils.findView(root, R.id.heightRowB);
        heightInput = ViewUtils.findView(root, R.id.heightInput);
        heightLabel = ViewUtils.findView(root, R.id.heightLabel);
        sizeRowA = ViewUtils.findView(root, R.id.sizeRowA);
        sizeRowB = ViewUtils.findView(root, R.id.sizeRowB);
        sizeInput = ViewUtils.findView(root, R.id.sizeInput);
        unitSpinner = ViewUtils.findView(root, R.id.unitSpinner);
        
        percentBar.setOnSeekBarChangeListener(this);

        confirmButton.setOnClickListener(this::onConfirmClick);

        // The checked button's tag is parsed as the format index, which picks a description from
        // R.array.bilis. A tag that is not a whole number throws here.
        formatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rb = ViewUtils.findView(formatGroup, checkedId);
            int index = Integer.parseInt(rb.getTag().toString());
            showFormatDesc(index);
        });

        // Works the same way for the mode: the tag index picks a label from R.array.modles and
        // decides which input rows show.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rb = ViewUtils.findView(modeGroup, checkedId);
            int index = Integer.parseInt(rb.getTag().toString());
            updateModeOptions(index);
        });
        imageView.setOnImageEventListener(this);

        populateUi();
    }
    
    /**
     * Names ending in .png, .jpg or .jpeg, checked case-sensitively, go straight to the view
     * through a FileProvider URI; any other name is converted first.
     */
    private void loadImage(File file) {
        activity.showLoading(R.string.wczjz);
        String fileName = file.getName();
        if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
            imageView.setImage(ImageSource.uri(imageUri));
        } else {
            // Other formats are converted to a temporary PNG before being shown
            File newFile = new File(app.getWorkDir() + "/" + System.currentTimeMillis() + ".png");
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            // Conversion uses output format 2, size mode 0 and quality 1.0, which is the value the
            // seek bar shows as 100%.
            FileItem t = new FileItem();
            t.setOutputFormat(2);
            t.setSizeMode(0);
            t.setQuality(1.0d);
            activity.showLoading(R.string.turing_locale);
            // Conversion runs off the UI thread. On success the new file is loaded on the UI
            // thread, and since its name ends in .png the second call shows it directly. On
            // failure the loading text goes and the error is shown.
            AsyncExecutor.execute(()->{
                boolean b_result = ImageUtils.convertImage(app, file, newFile, t.getOptions());
                if(b_result && FileUtils.isLocalFile(newFile)) {
                    activity.runOnUiThreadSafe(()->{
                        loadImage(newFile);
                    });
                } else {
                    onImageLoadError(null);
                }
            });
        }
    }

    /**
     * The index must lie within R.array.bilis or the lookup throws, so formatGroup's tags and that
     * array share one order.
     */
    private void showFormatDesc(int index) {
        String[] descs = activity.getResources().getStringArray(R.array.bilis);
        String desc = descs[index];
        formatDescText.setText(desc);
    }

    /**
     * All six rows are hidden first, so only the chosen mode's rows remain. Modes 0 to 2 label
     * their values with R.string.xiaosu and modes 3 to 5 with R.string.bilibiao, matching
     * collectParams, which divides modes 3 to 5 by 100. Mode 6 shows the size row and its unit
     * spinner. An index above 6 that still fits R.array.modles leaves every row hidden.
     */
    private void updateModeOptions(int index) {
        String[] modles = activity.getResources().getStringArray(R.array.modles);
        String modle = modles[index];
        modeText.setText(modle);
        widthRowA.setVisibility(View.GONE);
        widthRowB.setVisibility(View.GONE);
        heightRowA.setVisibility(View.GONE);
        heightRowB.setVisibility(View.GONE);
        sizeRowA.setVisibility(View.GONE);
        sizeRowB.setVisibility(View.GONE);
        switch (index) {
            case 0:
                widthRowA.setVisibility(View.VISIBLE);
                widthRowB.setVisibility(View.VISIBLE);
                heightRowA.setVisibility(View.VISIBLE);
                heightRowB.setVisibility(View.VISIBLE);
                widthLabel.setText(R.string.xiaosu);
                heightLabel.setText(R.string.xiaosu);
                break;
            case 1:
                widthRowA.setVisibility(View.VISIBLE);
                widthRowB.setVisibility(View.VISIBLE);
                widthLabel.setText(R.string.xiaosu);
                break;
            case 2:
                heightRowA.setVisibility(View.VISIBLE);
                heightRowB.setVisibility(View.VISIBLE);
                heightLabel.setText(R.string.xiaosu);
                break;
            case 3:
                widthRowA.setVisibility(View.VISIBLE);
                widthRowB.setVisibility(View.VISIBLE);
                heightRowA.setVisibility(View.VISIBLE);
                heightRowB.setVisibility(View.VISIBLE);
                widthLabel.setText(R.string.bilibiao);
                heightLabel.setText(R.string.bilibiao);
                break;
            case 4:
                widthRowA.setVisibility(View.VISIBLE);
                widthRowB.setVisibility(View.VISIBLE);
                widthLabel.setText(R.string.bilibiao);
                break;
            case 5:
                heightRowA.setVisibility(View.VISIBLE);
                heightRowB.setVisibility(View.VISIBLE);
                heightLabel.setText(R.string.bilibiao);
                break;
            case 6:
                sizeRowA.setVisibility(View.VISIBLE);
                sizeRowB.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * Returns the default for text that TextUtils2.allNotEmpty rejects and for text that
     * Double.parseDouble cannot read. For example, "abc" prints a stack trace and gives the -1
     * used here, while "12.5" gives 12.5.
     */
    private double parseDoubleOrDefault(String s, double defaultValue){
        try{
            return TextUtils2.allNotEmpty(s) ? Double.parseDouble(s) : defaultValue;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
    
    /**
     * Writes the widgets into params and returns false only for invalid size input in mode 6.
     * Format, mode and quality are set for every mode.
     */
    private boolean collectParams() {
        // 格式
        int formatIndex = Integer.parseInt(formatGroup.findViewById(formatGroup.getCheckedRadioButtonId()).getTag().toString());
        // 模式
        int modeIndex = Integer.parseInt(modeGroup.findViewById(modeGroup.getCheckedRadioButtonId()).getTag().toString());


        params.setOutputFormat(formatIndex);
        params.setSizeMode(modeIndex);
        // The bar's progress is one below the percent shown, so progress 49 gives (1 + 49) / 100 =
        // 0.5 and progress 99 gives 1.0.
        params.setQuality((1.0 + percentBar.getProgress()) * 1.0 / 100);

        // Both dimensions are reset, so any dimension a mode leaves out reads -1, which populateUi
        // treats as empty.
        params.setWidthValue(-1);
        params.setHeightValue(-1);

        switch (modeIndex) {
            case 0: {
                params.setWidthValue(parseDoubleOrDefault(widthInput.getText().toString(), -1));
                params.setHeightValue(parseDoubleOrDefault(heightInput.getText().toString(), -1));
                break;
            }
            case 1: {
                params.setWidthValue(parseDoubleOrDefault(widthInput.getText().toString(), -1));
                break;
            }
            case 2: {
                params.setHeightValue(parseDoubleOrDefault(heightInput.getText().toString(), -1));
                break;
            }
            // Modes 3 to 5 take typed values as hundredths, so 50 is stored as 0.5. Empty input
            // gives -1 / 100 = -0.01, which is still at or below 0, so populateUi shows it blank
            // again.
            case 3: {
                params.setWidthValue(parseDoubleOrDefault(widthInput.getText().toString(), -1) / 100);
                params.setHeightValue(parseDoubleOrDefault(heightInput.getText().toString(), -1) / 100);
                break;
            }
            case 4: {
                params.setWidthValue(parseDoubleOrDefault(widthInput.getText().toString(), -1) / 100);
                break;
            }
            case 5: {
                params.setHeightValue(parseDoubleOrDefault(heightInput.getText().toString(), -1) / 100);
                break;
            }
            case 6: {
                // The typed size is cut to whole units, so 2.7 becomes 2. Empty, unparseable, zero
                // or negative input shows the error and returns false before sizeBytes is set, so
                // nothing is applied. By then format, mode and percent are already written, and
                // width and height are -1.
                long size = (long) parseDoubleOrDefault(sizeInput.getText().toString(), -1);
                if (size <= 0) {
                    activity.showInfoToastRes(R.string.texing_shuru);
                    sizeInput.setError(activity.getString(R.string.texing_shuru));
                    return false;
                }
                // Spinner positions 0, 1 and 2 are MB, KB and GB in that order, and any other
                // position keeps the number as bytes. For example, 2 at position 0 gives 2 × 1024
                // × 1024 = 2097152. The arithmetic is done in long because size is a long.
                int unit = unitSpinner.getSelectedItemPosition();
                if (unit == 0) { // MB
                    size = size * 1024 * 1024;
                } else if (unit == 1) { // KB
                    size = size * 1024;
                } else if (unit == 2) { // GB
                    size = size * 1024 * 1024 * 1024;
                }
                params.setTargetFileSize(size);
                break;
            }
        }
        
        // Writes the collected item as JSON to the log, at error level, on each successful
        // collect.
        Log.e("==========", "scaleParams = " + JSON.toJSONString(params));
        return true;
    }

    public void onConfirmClick(View v) {
        // Params are read from the widgets before they are applied; invalid input applies nothing.
        if (!collectParams()) {
            return;
        }
        // This editor hands params to the presenter only here, through save rather than apply.
        activity.getPresenter().save(params);
    }

    public void populateUi() {
        activity.showLoading(R.string.wczjz);
        File targetFile = params.getFile();
        if (FileUtils.isLocalFile(targetFile) && targetFile.length() > 0) {
            String[] formats = activity.getResources().getStringArray(R.array.formats);
            ImageInfo imageInfo = ImageUtils.readImageInfo(targetFile.getAbsolutePath());
            String path = targetFile.getAbsolutePath();
            pathText.setText(path);
            resolutionText.setText(imageInfo.getWidth() + "x" + imageInfo.getHeight());
            // The format index also picks the entry from R.array.formats, so that array and the
            // format buttons must keep the same order.
            formatText.setText(formats[params.getOutputFormat()]);
            fileSizeText.setText(FileUtils.formatFileSize(targetFile.length()));

            loadImage(targetFile);
        } else {
            pathText.setText(R.string.txt_dengdai);
            resolutionText.setText(R.string.txt_dengdai);
            formatText.setText(R.string.txt_dengdai);
            fileSizeText.setText(R.string.txt_dengdai);

            loadImage(params.getSourceFile());
        }

        // This reverses the mapping in collectParams: 0.5 gives 50 - 1 = 49. Rounding keeps
        // 0.29, whose product is 28.999..., at 28. Any percent that rounds to 0 lands below 0 and
        // falls back to 99, which the bar shows as 100%.
        int percent = (int) Math.round(params.getQuality() * 100) - 1;

        if (percent < 0) {
            percent = 99;
        }

        percentBar.setProgress(percent);
        // setProgress does not notify the listener when the value is unchanged, so the label is
        // refreshed directly to cover that case.
        onProgressChanged(percentBar, percent, false);

        // Each format and mode button's tag must be its index written as a string, or no button is
        // found here.
        RadioButton rb = formatGroup.findViewWithTag("" + params.getOutputFormat());
        rb.setChecked(true);
        formatScroll.scrollTo((int) rb.getX(), 0);

        rb = modeGroup.findViewWithTag("" + params.getSizeMode());
        rb.setChecked(true);

        // These calls repeat what the group listeners do. This covers the case where the stored
        // button was already checked, because checking it again fires no change.
        showFormatDesc(params.getOutputFormat());
        updateModeOptions(params.getSizeMode());

        double width = params.getWidthValue();
        double height = params.getHeightValue();
        // All three inputs are cleared first so a value from another mode never lingers. Modes 0
        // to 2 show the stored number cut to whole units, so 120.7 shows as 120. Modes 3 to 5
        // multiply by 100 and round, so 0.5 shows as 50.
        widthInput.setText("");
        heightInput.setText("");
        sizeInput.setText("");
        switch (params.getSizeMode()) {
            case 0: {
                if (width > 0) widthInput.setText("" + (int) params.getWidthValue());
                if (height > 0) heightInput.setText("" + (int) params.getHeightValue());
                break;
            }
            case 1: {
                if (width > 0) widthInput.setText("" + (int) params.getWidthValue());
                break;
            }
            case 2: {
                if (height > 0) heightInput.setText("" + (int) params.getHeightValue());
                break;
            }
            case 3: {
                if (width > 0) widthInput.setText("" + (int) Math.round(params.getWidthValue() * 100));
                if (height > 0) heightInput.setText("" + (int) Math.round(params.getHeightValue() * 100));
                break;
            }
            case 4: {
                if (width > 0) widthInput.setText("" + (int) Math.round(params.getWidthValue() * 100));
                break;
            }
            case 5: {
                if (height > 0) heightInput.setText("" + (int) Math.round(params.getHeightValue() * 100));
                break;
            }
            case 6: {
                // The largest unit the size reaches is selected, and the value is cut down by
                // integer division. For example, 1572864 bytes is at least 1024 × 1024, so MB is
                // selected and 1 is shown, while 512 bytes selects KB and shows 0. Positions
                // follow the same order as in collectParams: 0 MB, 1 KB, 2 GB.
                long size = params.getTargetFileSize();
                long valBytes = size;
                if (size >= 1024 * 1024 * 1024) {
                    unitSpinner.setSelection(2);
                    valBytes /= (1024 * 1024 * 1024);
                } else if (size >= 1024 * 1024) {
                    unitSpinner.setSelection(0);
                    valBytes /= (1024 * 1024);
                } else {
                    unitSpinner.setSelection(1);
                    valBytes /= 1024;
                }
                sizeInput.setText("" + valBytes);
                break;
            }
        }
    }

    /**
     * Both views take the opposite of the scroll view's current visibility, so they end up in the
     * same state even if they differed before.
     */
    public void toggleControls() {
        int visibility = scrollView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        controlPanel.setVisibility(visibility);
        scrollView.setVisibility(visibility);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onImageLoaded() {
        activity.hideLoading();
    }

    @Override
    public void onPreviewLoadError(Exception e) {
        activity.runOnUiThreadSafe(()->{
            activity.hideLoading();
            activity.showInfoToastRes(R.string.task_error_msg);
        });
    }

    /**
     * Posts to the UI thread because loadImage also calls this from its background conversion when
     * conversion fails.
     */
    @Override
    public void onImageLoadError(Exception e) {
        activity.runOnUiThreadSafe(()->{
            activity.hideLoading();
            activity.showInfoToastRes(R.string.task_error_msg);
        });
    }

    @Override
    public void onTileLoadError(Exception e) {
        activity.runOnUiThreadSafe(()->{
            activity.hideLoading();
            activity.showInfoToastRes(R.string.task_error_msg);
        });
    }

    @Override
    public void onPreviewReleased() {

    }

    /**
     * The label shows progress plus one, so the bar's 0 reads 1% and 99 reads 100%.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        percentText.setText((progress + 1) + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Nothing happens at drag end, because quality is read from the bar only when confirm collects
     * params.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
