/*
 * Collects image-scaling settings for a batch of files whose paths arrive as a JSON array in the
 * launching intent, then either saves them as a named preset or starts the job. The user picks an
 * output-format tab (currentTab), a size mode from the radio group with its width, height or
 * file-size inputs, and a quality slider. buildScaleParams turns those controls into a
 * ScaleParams, and onItemSelected writes a saved preset back into the same controls, so the two
 * must stay inverse to each other. Starting builds one JSON item per file on a background executor
 * and opens PCScaleProccessActivity with it.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import processor.TemplateProcessor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.utils.ScaleParams;
import com.garrolix.libs.android.common.widgets.IconTextView;

import app.imagetask.TaskHistoryPresenter;

import app.util.TextUtils2;
import app.util.AsyncExecutor;

import app.util2.Logger;
import app.util2.ViewUtils;

import app.storage.MediaInfo;
import app.storage3.StorageUtils;

import views.TemplateView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FileItem;

import dialog.DialogUtils;
import image.ImageLoader;
import plugins.statistics.Analytics;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

/**
 * One instance serves as the presenter's TemplateView and as the listener for the preset spinner,
 * the quality seek bar and the start button, so all those callbacks share the fields below.
 */
public class PCScaleParamsActivity extends BasePluginActivity implements TemplateView, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final Logger LOG = Logger.forClass(PCScaleParamsActivity.class);

    private ViewGroup previewContainer;
    private ViewGroup adContainer;
    private HorizontalScrollView tabScrollView;
    private ViewGroup tabContainer;
    private Spinner sourceSpinner;
    private TextView statusText;
    private TextView emptyText;
    private TextView countText;

    private RadioGroup modeGroup;

    private TextView modeDescText;
    private TextView tabTitleText;
    private TextView percentText;
    private SeekBar qualitySeekBar;
    private Button startButton;
    private TextView saveButton;

    private View widthRow1;
    private View heightRow1;
    private EditText widthInput;
    private TextView widthUnitText;
    private View widthRow2;
    private View heightRow2;
    private EditText heightInput;
    private TextView heightUnitText;
    private View sizeRow1;
    private View sizeRow2;
    private EditText sizeInput;
    private Spinner sizeUnitSpinner;

    // 输出格式 tab 名称（来自 R.array.app_scale_params_list_val）
    private String[] tabNames = null;

    private TemplateProcessor presenter;
    /**
     * Source images, filled from the intent extra or replaced by onFilesPicked; set to null when a
     * pick is cancelled, which startTask treats like an empty list.
     */
    private List<File> files;

    /**
     * Tabs take colours by index modulo the eight entries, so a ninth tab (index 8) reuses the
     * first colour.
     */
    private static final int[] TAB_COLORS = new int[]
            {
                    Color.parseColor("#1abc9c"), // 蓝绿色
                    Color.parseColor("#2ecc71"), // 翡翠绿
                    Color.parseColor("#3498db"), // 天蓝色
                    Color.parseColor("#9b59b6"), // 紫罗兰色
                    Color.parseColor("#34495e"), // 深灰色
                    Color.parseColor("#f1c40f"), // 金色
                    Color.parseColor("#e67e22"), // 橙色
                    Color.parseColor("#e74c3c")  // 红色
            };

    /**
     * Index of the selected output-format tab; it becomes ScaleParams.outputFormat and indexes
     * app_scale_params_list_val when the analytics event name is built.
     */
    private int currentTab = 0;
    /**
     * Saved presets in the same order as the spinner entries, so a spinner position indexes
     * straight into this list.
     */
    private List<MediaInfo> taskItems;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The screen stays on while this page is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_image_scale_params);
        initToolbar();
        setTitle(R.string.img_scale);

        // Without the path list the method returns before files, presenter and every view field
        // are assigned.
        String filesJson = getIntent().getStringExtra("SRC_FILE_PATHS_JSON");
        if (TextUtils2.isEmpty(filesJson)) {
            showErrorToastRes(R.string.error_unkown_arg);
            return;
        }

        // Each path becomes a File; the list keeps the order of the JSON array, which later sets
        // the numbered output suffixes.
        List<String> filePaths = JSON.parseArray(filesJson).toJavaList(String.class);
        files = new ArrayList<>();
        for (String filePath : filePaths) {
            files.add(new File(filePath));
        }

        // The presenter gets this activity as its view, so preset data comes back through
        // showHistory.
        presenter = new TaskHistoryPresenter((PCApp) getApp(), this);

        initViews();

        // Views are bound before the preset load starts, because showHistory fills sourceSpinner.
        presenter.loadHistory();
        if (!isAdFree()) {
            showInterstitialAd();
        }
    }

    private void initViews() {
        previewContainer = findViewCompat(R.id.preview_container);
        adContainer = findViewCompat(R.id.ad_container);

        startButton = findViewCompat(R.id.btn_start);
        tabContainer = findViewCompat(R.id.tab_container);
        tabScrollView = findViewCompat(R.id.tab_scroll_view);
        sourceSpinner = findViewCompat(R.id.source_spinner);
        emptyText = findViewCompat(R.id.empty_text);
        countText = findViewCompat(R.id.count_text);
        modeGroup = findViewCompat(R.id.mode_group);
        tabTitleText = findViewCompat(R.id.tab_title_text);
        modeDescText = findViewCompat(R.id.mode_desc_text);
        qualitySeekBar = findViewCompat(R.id.quality_seekbar);
        percentText = findViewCompat(R.id.percent_text);
        saveButton = findViewCompat(R.id.save_button);
        statusText = findViewCompat(R.id.status_text);

        widthRow1 = findViewCompat(R.id.width_row_1);
        heightRow1 = findViewCompat(R.id.height_row_1);
        widthInput = findViewCompat(R.id.scale_width_input);
        widthUnitText = findViewCompat(R.id.unit_w);
        widthRow2 = findViewCompat(R.id.width_row_2);
        heightRow2 = findViewCompat(R.id.height_row_2);
        heightInput = findViewCompat(R.id.scale_height_input);
        heightUnitText = findViewCompat(R.id.unit_h);
        sizeRow1 = findViewCompat(R.id.size_row_1);
        sizeRow2 = findViewCompat(R.id.size_row_2);
        sizeInput = findViewCompat(R.id.scale_size_input);
        sizeUnitSpinner = findViewCompat(R.id.scale_size_unit_spinner);

        // Shows how many files came in through the intent.
        countText.setText(getString(R.string.task_selected_files_count, files.size()));

        saveButton.setOnClickListener(v -> savePreset(v));
        startButton.setOnClickListener(this);
        qualitySeekBar.setOnSeekBarChangeListener(this);

        sourceSpinner.setOnItemSelectedListener(this);
        sourceSpinner.setEmptyView(emptyText);
        // Each radio button's tag holds its mode number as text (0 to 6); the same tag is parsed
        // in buildScaleParams and looked up in onItemSelected.
        modeGroup.setOnCheckedChangeListener((group, checkedId) ->
        {
            int restriction = Integer.parseInt(findViewCompat(checkedId).getTag().toString());
            updateModeViews(restriction);
        });

        // Lays out the inputs for mode 0 at start.
        updateModeViews(0);

        // Sets only the label, to "100%", by sending progress 99 through the listener; the bar
        // position itself is not changed here.
        onProgressChanged(qualitySeekBar, 99, false);
        // Builds the format tabs and selects the first, which sets currentTab to 0.
        initTabs();
        setStartEnabled(true);
    }

    private void setStartEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
    }

    /**
     * Shows the input rows for one size mode: 0 to 2 take pixels (both row pairs, the first pair,
     * the second pair), 3 to 5 take the same rows in percent, and 6 takes the file-size rows.
     */
    private void updateModeViews(int restriction) {
        // restriction must be a valid index into app_scale_params_info, so that array needs an
        // entry for each of modes 0 to 6.
        String[] modeDescArray = getResources().getStringArray(R.array.app_scale_params_info);
        modeDescText.setText(modeDescArray[restriction]);

        // Every row is hidden first so rows from the previous mode never stay visible; the switch
        // then shows only the rows its mode needs.
        widthRow1.setVisibility(View.GONE);
        heightRow1.setVisibility(View.GONE);
        widthRow2.setVisibility(View.GONE);
        heightRow2.setVisibility(View.GONE);
        sizeRow1.setVisibility(View.GONE);
        sizeRow2.setVisibility(View.GONE);

        switch (restriction) {
            case 0:
                widthRow1.setVisibility(View.VISIBLE);
                heightRow1.setVisibility(View.VISIBLE);
                widthRow2.setVisibility(View.VISIBLE);
                heightRow2.setVisibility(View.VISIBLE);
                widthUnitText.setText(R.string.unit_px);
                heightUnitText.setText(R.string.unit_px);
                break;
            case 1:
                widthRow1.setVisibility(View.VISIBLE);
                heightRow1.setVisibility(View.VISIBLE);
                widthUnitText.setText(R.string.unit_px);
                break;
            case 2:
                widthRow2.setVisibility(View.VISIBLE);
                heightRow2.setVisibility(View.VISIBLE);
                heightUnitText.setText(R.string.unit_px);
                break;
            case 3:
                widthRow1.setVisibility(View.VISIBLE);
                heightRow1.setVisibility(View.VISIBLE);
                widthRow2.setVisibility(View.VISIBLE);
                heightRow2.setVisibility(View.VISIBLE);
                widthUnitText.setText(R.string.unit_percent);
                heightUnitText.setText(R.string.unit_percent);
                break;
            case 4:
                widthRow1.setVisibility(View.VISIBLE);
                heightRow1.setVisibility(View.VISIBLE);
                widthUnitText.setText(R.string.unit_percent);
                break;
            case 5:
                widthRow2.setVisibility(View.VISIBLE);
                heightRow2.setVisibility(View.VISIBLE);
                heightUnitText.setText(R.string.unit_percent);
                break;
            case 6:
                sizeRow1.setVisibility(View.VISIBLE);
                sizeRow2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Saves the current settings as a named preset; nothing happens if buildScaleParams rejects
     * the input.
     */
    private void savePreset(View v) {
        ScaleParams scaleParams = buildScaleParams();
        if (scaleParams == null) {
            return;
        }

        // onItemSelected reads these fields back, so both places must change together.
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setOutputRestriction(scaleParams.getOutputRestriction());
        mediaInfo.setOutputFormat(scaleParams.getOutputFormat());
        mediaInfo.setOutputFileSize(scaleParams.getOutputFileSize());
        mediaInfo.setOutputHeight(scaleParams.getOutputHeight());
        mediaInfo.setOutputWidth(scaleParams.getOutputWidth());
        mediaInfo.setOutputQuality(scaleParams.getOutputQuality());

        // mediaInfo is captured by the callback, and the preset is stored only once a non-empty
        // name is entered; cancelling discards it.
        DialogUtils.showInputDialog(this, R.string.input_task_name, new DialogUtils.InputCallback() {
            @Override
            public void onInput(String text) {
                if (TextUtils2.isNotEmpty(text)) {
                    mediaInfo.setTitle(text);
                    showInfoToastRes(R.string.task_preset_added);
                    presenter.addHistory(mediaInfo);
                    Analytics.getInstance().logEvent(getApp(), "app_017");
                } else {
                    showMessageDialog(R.string.dialog_title_warn, R.string.error_empty_arg, R.string.dialog_button_ok);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Checks that files exist and the parameters are valid, then builds the job off the UI thread
     * and logs analytics events.
     */
    private void startTask() {
        if (files != null && files.size() > 0) {
        } else {
            showInfoToastRes(R.string.task_please_select_file);
            return;
        }

        ScaleParams scaleParams = buildScaleParams();
        if (scaleParams == null) {
            // This runs when mode 6 has no positive size, after buildScaleParams has already shown
            // its own toast and field error.
            showInfoToastRes(R.string.toast_parm_error);
            return;
        }

        // The format names are read here on the UI thread, because the analytics name below needs
        // them.
        String[] output_format_array = getResources().getStringArray(R.array.app_scale_params_list_val);
        // The per-file loop and the activity launch run on AsyncExecutor; the analytics calls
        // after this block run right away without waiting for it.
        AsyncExecutor.execute(() ->
        {
            JSONArray itemsJson = new JSONArray();
            for (int i = 0; i < files.size(); i++) {
                File srcFile = files.get(i);
                // The name is split on dots and the extension is the last piece: "photo.jpg" and
                // "photo.v2.jpg" give "jpg"; with no dot the extension is empty.
                String[] fileNameArray = srcFile.getName().split("\\.");
                String fileExt = fileNameArray.length > 1 ? fileNameArray[fileNameArray.length - 1] : "";
                // The output name gets the 1-based position i + 1 through the pattern "_%04d", and
                // its extension comes from the chosen format and the source extension.
                File outFile = StorageUtils.buildOutputFileWithSuffix(getApplicationContext(), srcFile.getName(), TextUtils2.format2("_%04d", (i + 1)), ScaleParams.getExtension(scaleParams.getOutputFormat(), fileExt));

                FileItem fileItem = new FileItem();
                fileItem.setSourceFile(srcFile);
                fileItem.setOutputFile(outFile);
                fileItem.setSizeMode(scaleParams.getOutputRestriction());
                fileItem.setTargetFileSize(scaleParams.getOutputFileSize());
                fileItem.setOutputFormat(scaleParams.getOutputFormat());
                fileItem.setHeightValue(scaleParams.getOutputHeight());
                fileItem.setQuality(scaleParams.getOutputQuality());
                fileItem.setWidthValue(scaleParams.getOutputWidth());
                fileItem.setChecked(true);
                fileItem.setStatus(1);

                itemsJson.add(fileItem.toJsonObject());
            }

            // The whole item list travels as one JSON string under TASK_DATA.
            Intent intent = new Intent(PCScaleParamsActivity.this, PCScaleProccessActivity.class);
            intent.putExtra("TASK_DATA", itemsJson.toJSONString());
            startActivity(intent);
        });

        // Format 0 logs TO_ORIGIN; any other format logs TO_ plus its tab name, e.g. format 2 logs
        // TO_ plus the third entry of app_scale_params_list_val.
        String oType = scaleParams.getOutputFormat() != 0 ? "TO_" + output_format_array[scaleParams.getOutputFormat()] : "TO_ORIGIN";
        Analytics.getInstance().logEvent(app, oType);

        // Each size mode 0 to 6 logs its own event, app_010 to app_016 in order.
        switch (scaleParams.getOutputRestriction()) {
            case 0:
                Analytics.getInstance().logEvent(app, "app_010");
                break;
            case 1:
                Analytics.getInstance().logEvent(app, "app_011");
                break;
            case 2:
                Analytics.getInstance().logEvent(app, "app_012");
                break;
            case 3:
                Analytics.getInstance().logEvent(app, "app_013");
                break;
            case 4:
                Analytics.getInstance().logEvent(app, "app_014");
                break;
            case 5:
                Analytics.getInstance().logEvent(app, "app_015");
                break;
            case 6:
                Analytics.getInstance().logEvent(app, "app_016");
                break;
        }
    }

    /**
     * Gives fallback for empty or unparsable text and the parsed value otherwise: "12.5" gives
     * 12.5, "abc" gives fallback after the stack trace is printed.
     */
    private double parseDoubleOr(String value, double fallback) {
        try {
            if (TextUtils2.allNotEmpty(value)) {
                return Double.parseDouble(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    /**
     * Reads every control into a ScaleParams; it returns null only in mode 6 when the size is not
     * positive, and no other mode checks its numbers.
     */
    private ScaleParams buildScaleParams() {
        ScaleParams params = new ScaleParams();
        params.setOutputFormat(currentTab);
        // Assumes a radio button is checked, since the checked id is looked up and its tag parsed.
        int restriction = Integer.parseInt(findViewCompat(modeGroup.getCheckedRadioButtonId()).getTag().toString());
        params.setOutputRestriction(restriction);
        // Slider progress p maps to (p + 1) / 100, so progress 79 gives a quality of 0.80.
        params.setOutputQuality((qualitySeekBar.getProgress() + 1) * 1.0 / 100.0);
        // Width and height default to -1, and each mode overwrites only the dimensions it reads,
        // so unused ones stay -1.
        params.setOutputWidth(-1);
        params.setOutputHeight(-1);

        switch (restriction) {
            case 0:
                params.setOutputWidth(parseDoubleOr(widthInput.getText().toString(), -1));
                params.setOutputHeight(parseDoubleOr(heightInput.getText().toString(), -1));
                break;
            case 1:
                params.setOutputWidth(parseDoubleOr(widthInput.getText().toString(), -1));
                break;
            case 2:
                params.setOutputHeight(parseDoubleOr(heightInput.getText().toString(), -1));
                break;
            case 3:
                // Percent modes store a fraction: "50" becomes 0.5, and a blank field becomes -1 /
                // 100 = -0.01.
                params.setOutputWidth((parseDoubleOr(widthInput.getText().toString(), -1)) / 100.0);
                params.setOutputHeight((parseDoubleOr(heightInput.getText().toString(), -1)) / 100.0);
                break;
            case 4:
                params.setOutputWidth((parseDoubleOr(widthInput.getText().toString(), -1)) / 100.0);
                break;
            case 5:
                params.setOutputHeight((parseDoubleOr(heightInput.getText().toString(), -1)) / 100.0);
                break;
            case 6:
                // The typed size is cut to a whole number before scaling, so "2.5" counts as 2.
                long raw = (long) parseDoubleOr(sizeInput.getText().toString(), -1);
                if (raw <= 0) {
                    showInfoToastRes(R.string.tip_input_filesize);
                    sizeInput.setError(getString(R.string.tip_input_filesize));
                    return null;
                }
                // 单位下拉：0 = MB，1 = KB，2 = GB
                int pos = sizeUnitSpinner.getSelectedItemPosition();
                if (pos == 0) {
                    // Converts to bytes: 2 with MB selected gives 2 * 1048576 = 2097152; raw is a
                    // long, so the GB factor does not overflow int.
                    raw *= 1 << 20;
                } else if (pos == 1) {
                    raw *= 1 << 10;
                } else if (pos == 2) {
                    raw *= (1 << 30);
                }
                params.setOutputFileSize(raw);
                break;
        }

        return params;
    }

    /**
     * Keeps the preset list for onItemSelected and shows the preset titles in the spinner.
     */
    @Override
    public void showHistory(List<MediaInfo> items) {
        taskItems = items;

        List<String> spinnerItems = new ArrayList<>();
        for (MediaInfo item : items) {
            spinnerItems.add(item.getTitle());
        }

        // Only the adapter update is posted to the UI thread; taskItems is assigned first, before
        // the adapter exists.
        runOnUiThreadSafe(() ->
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sourceSpinner.setAdapter(adapter);
        });
    }

    /**
     * Marks the tapped tab with its right icon, hides the icon on all others and records the tab's
     * index as currentTab.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabContainer.getChildCount(); i++) {
                View view = tabContainer.getChildAt(i);
                IconTextView iconTextView = ViewUtils.findView(view, R.id.icon_right);
                iconTextView.setVisibility(view == v ? View.VISIBLE : View.GONE);

                if (view == v) {
                    // Scrolls the strip so the chosen tab starts at the left edge.
                    tabScrollView.scrollTo((int) view.getX(), 0);
                    currentTab = i;
                    // The title comes from a different array indexed by the same position, so
                    // app_main6_tab_outfmt needs at least as many entries as there are tabs.
                    String[] imgFmtArray = getResources().getStringArray(R.array.app_main6_tab_outfmt);
                    tabTitleText.setText(imgFmtArray[currentTab]);
                }
            }
        }
    };

    /**
     * Creates one tab view per format name; a tab's child index is the format number stored in
     * presets.
     */
    public void initTabs() {
        tabNames = getResources().getStringArray(R.array.app_scale_params_list_val);
        // Old tabs are cleared, so calling this again does not duplicate them.
        tabContainer.removeAllViews();
        for (int i = 0; i < tabNames.length; i++) {
            String tab = tabNames[i];
            View view = getLayoutInflater().inflate(R.layout.app_item_tab, tabContainer, false);
            TextView textViewTabTitle = ViewUtils.findView(view, R.id.tab_title);
            TextView textViewTabIconLeft = ViewUtils.findView(view, R.id.icon_left);
            IconTextView iconTextView = ViewUtils.findView(view, R.id.icon_right);

            textViewTabIconLeft.setText(tab);
            textViewTabIconLeft.setBackgroundColor(TAB_COLORS[i % TAB_COLORS.length]);
            textViewTabTitle.setTextColor(TAB_COLORS[i % TAB_COLORS.length]);
            iconTextView.setVisibility(View.GONE);
            view.setOnClickListener(tabClickListener);
            view.setTag(tab);
            tabContainer.addView(view);
        }

        // Selecting the first tab in code sets currentTab and the title before the user taps
        // anything.
        if (tabNames.length > 0) {
            tabClickListener.onClick(tabContainer.getChildAt(0));
        }
    }

    @Override
    public void onFilesPicked(boolean isOK, String[] selectedFiles) {
        if (!isOK) {
            files = null;
            runOnUiThreadSafe(() ->
            {
                statusText.setText(getString(R.string.task_no_file_selected));
            });
            return;
        }

        files = new ArrayList<>();
        for (String filePath : selectedFiles) {
            files.add(new File(filePath));
        }

        // Clears the image loader cache after a new set of files is picked.
        ImageLoader.clearCache();

        runOnUiThreadSafe(() ->
        {
            statusText.setText(getString(R.string.task_selected_music_files_count, files.size()));
        });
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            startTask();
        }
    }

    /**
     * Restores a preset in this order: output tab, quality slider, mode radio button, then the
     * mode's inputs. Checking the radio button fires the group listener, which shows the matching
     * rows. Fields are filled only for values above 0, so a stored -1 leaves the text as it was.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
        MediaInfo mediaInfo = taskItems.get(which);

        // The stored format number is used directly as the tab's child index.
        tabClickListener.onClick(tabContainer.getChildAt(mediaInfo.getOutputFormat()));

        // Undoes the quality mapping: 0.80 * 100 rounds to 80, so the slider is set to progress
        // 79.
        int quality = (int) Math.round(mediaInfo.getOutputQuality() * 100);
        qualitySeekBar.setProgress(quality - 1);

        ((RadioButton) modeGroup.findViewWithTag("" + mediaInfo.getOutputRestriction())).setChecked(true);

        double width = mediaInfo.getOutputWidth();
        double height = mediaInfo.getOutputHeight();

        switch (mediaInfo.getOutputRestriction()) {
            case 0:
                if (width > 0) {
                    widthInput.setText("" + (int) mediaInfo.getOutputWidth());
                }
                if (height > 0) {
                    heightInput.setText("" + (int) mediaInfo.getOutputHeight());
                }
                break;
            case 1:
                if (width > 0) {
                    widthInput.setText("" + (int) mediaInfo.getOutputWidth());
                }
                break;
            case 2:
                if (height > 0) {
                    heightInput.setText("" + (int) mediaInfo.getOutputHeight());
                }
                break;
            case 3:
                if (width > 0) {
                    // Stored fractions turn back into percent: 0.5 is shown as 50.
                    widthInput.setText("" + (int) Math.round(mediaInfo.getOutputWidth() * 100));
                }
                if (height > 0) {
                    heightInput.setText("" + (int) Math.round(mediaInfo.getOutputHeight() * 100));
                }
                break;
            case 4:
                if (width > 0) {
                    widthInput.setText("" + (int) Math.round(mediaInfo.getOutputWidth() * 100));
                }
                break;
            case 5:
                if (height > 0) {
                    heightInput.setText("" + (int) Math.round(mediaInfo.getOutputHeight() * 100));
                }
                break;
            case 6:
                // Chooses the largest unit that fits and divides with integer division: 3221225472
                // bytes shows as 3 with GB selected, and 2097152 shows as 2 with MB.
                long xsize = mediaInfo.getOutputFileSize();
                if (xsize >= (1 << 30)) {
                    sizeUnitSpinner.setSelection(2);
                    xsize /= (1 << 30);
                } else if (xsize >= (1 << 20)) {
                    sizeUnitSpinner.setSelection(0);
                    xsize /= (1 << 20);
                } else {
                    sizeUnitSpinner.setSelection(1);
                    xsize /= (1 << 10);
                }
                sizeInput.setText("" + xsize);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * The label shows progress + 1, so progress 0 reads 1%, matching the quality used in
     * buildScaleParams.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        percentText.setText(progress + 1 + "%");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads load 2000 ms after each resume; posting on previewContainer runs them on the UI
        // thread.
        previewContainer.postDelayed(() ->
        {
            showBannerAd(previewContainer);
            showNativeAd(adContainer);
        }, 2000);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
