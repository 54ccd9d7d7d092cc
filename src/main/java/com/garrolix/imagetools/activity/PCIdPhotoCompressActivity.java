/*
 * Collects output size and image format for a batch of pictures, then hands the batch to a
 * processing screen. initPage reads a JSON list of paths from the launching intent and builds the
 * views. If that list is empty it opens the file picker, whose result arrives in onFilesPicked.
 * The format tabs, the template dialog and the width and height fields fill selectedFormatIndex
 * and the input text, which buildScaleParams turns into one ScaleParams when Start is pressed.
 * startProcessing then turns each selected file into a JSON task item on a background thread and
 * starts PCScaleProccessActivity with the list.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.utils.ScaleParams;
import com.garrolix.libs.android.common.widgets.IconTextView;

import plugins.statistics.Analytics;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import ui.ActivityCallback;
import app.util2.Logger;
import app.util2.ViewUtils;
import app.dialog.IdPhotoTemplateDialog;
import image.ImageLoader;
import model.CropResult;
import model.FileItem;
import app.storage3.StorageUtils;
import processor.ToolProcessor;
import app.imagetask.ToolTaskBase;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the click listener for the start and template buttons, and as the ActivityCallback
 * through which picked file paths come back.
 */
public class PCIdPhotoCompressActivity extends BasePluginActivity implements ActivityCallback, View.OnClickListener
{
    private static final Logger logger = Logger.forClass(PCIdPhotoCompressActivity.class);

    /**
     * Colours for the format tabs, reused in a cycle: the ninth tab (i = 8) takes the first colour
     * again, since 8 % 8 = 0.
     */
    private static final int[] tabColors = new int[]{
            Color.parseColor("#1abc9c"),
            Color.parseColor("#2ecc71"),
            Color.parseColor("#3498db"),
            Color.parseColor("#9b59b6"),
            Color.parseColor("#34495e"),
            Color.parseColor("#f1c40f"),
            Color.parseColor("#e67e22"),
            Color.parseColor("#e74c3c")
    };

    /**
     * Built in initPage with the app and this activity; stays null when the screen closes early
     * because no path list was passed.
     */
    private ToolProcessor presenter = null;

    private ViewGroup adContainer = null;
    private ViewGroup footerContainer = null;
    private HorizontalScrollView formatScroll = null;
    private ViewGroup formatContainer = null;
    private TextView statusText = null;
    private TextView formatText = null;
    private TextView fileCountText = null;
    private TextView templateNameText = null;
    private Button templateButton = null;
    private Button startButton = null;
    private View widthRow = null;
    private View widthOptions = null;
    private EditText widthInput = null;
    private TextView widthLabel = null;
    private View heightRow = null;
    private View heightOptions = null;
    private EditText heightInput = null;
    private TextView heightLabel = null;

    private String[] formatNames = null;

    /**
     * Holds File objects for the batch. It is null after a failed pick, which startProcessing
     * treats like an empty list.
     */
    private List selectedFiles = null;
    /**
     * Index of the chosen tab in format_names, passed unchanged as the output format; index 0 is
     * logged as TO_ORIGIN.
     */
    private int selectedFormatIndex = 0;

    private List pendingFiles = null;


    @Override
    protected void initPage(Bundle bundle)
    {
        // Keeps the display on while this screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_id_photo_compress);
        initToolbar();
        setTitle(R.string.hysy);

        Intent intent = getIntent();
        String srcFilePathsJson = intent.getStringExtra("SRC_FILE_PATHS_JSON");
        // A missing or empty extra ends the screen through the dialog before any view or presenter
        // is set up, so later code must allow for null fields.
        if (TextUtils2.isEmpty(srcFilePathsJson))
        {
            showConfirmDialogRes(R.string.lib_common_ts, R.string.xzyxgszlwk, R.string.lib_common_qd, (dialog, which) -> finishActivity());
            return;
        }

        // The extra must be a JSON array of path strings; an empty array "[]" gets past the check
        // above and leads to the picker below.
        List<String> srcFilePaths = JSON.parseArray(srcFilePathsJson).toJavaList(String.class);
        selectedFiles = new ArrayList<>();
        for (String path : srcFilePaths)
        {
            selectedFiles.add(new File(path));
        }

        presenter = new ToolTaskBase((PCApp) getApp(), this);

        initViews();

        // Runs after initViews, because the picker result writes to statusText.
        if (shouldPickFiles())
        {
            pickFiles();
        }
    }

    /**
     * True when the screen was opened with an empty list, so the files are picked here.
     */
    private boolean shouldPickFiles()
    {
        return selectedFiles.isEmpty();
    }

    /**
     * Opens the picker for pictures; the paths come back through onFilesPicked. As on the home
     * screen, a user without VIP picks at most 3.
     */
    private void pickFiles()
    {
        pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), isAdFree() ? -1 : 3);
    }

    private void initViews()
    {
        adContainer = findViewCompat(R.id.ad_container);
        footerContainer = findViewCompat(R.id.footer_container);
        templateButton = findViewCompat(R.id.template_button);
        startButton = findViewCompat(R.id.start_button);
        formatContainer = findViewCompat(R.id.format_container);
        formatScroll = findViewCompat(R.id.format_scroll);
        fileCountText = findViewCompat(R.id.file_count_text);
        formatText = findViewCompat(R.id.format_text);
        statusText = findViewCompat(R.id.status_text);
        templateNameText = findViewCompat(R.id.template_name_text);
        widthRow = findViewCompat(R.id.width_row);
        widthOptions = findViewCompat(R.id.width_options);
        widthInput = findViewCompat(R.id.widthInput);
        widthLabel = findViewCompat(R.id.widthLabel);
        heightRow = findViewCompat(R.id.height_row);
        heightOptions = findViewCompat(R.id.height_options);
        heightInput = findViewCompat(R.id.heightInput);
        heightLabel = findViewCompat(R.id.heightLabel);

        // Shows the count from the launching intent; a later pick reports its count in statusText
        // instead.
        fileCountText.setText(getString(R.string.x2dxz, selectedFiles.size()));

        startButton.setOnClickListener(this);
        templateButton.setOnClickListener(this);

        initFormatTabs();

        // Buttons start enabled.
        setButtonsEnabled(true);
    }

    public void initFormatTabs()
    {
        formatNames = getResources().getStringArray(R.array.format_names);
        // Clearing first lets this method be called again without adding duplicate tabs.
        formatContainer.removeAllViews();
        for (int i = 0; i < formatNames.length; i++)
        {
            String name = formatNames[i];
            View tab = getLayoutInflater().inflate(R.layout.item_format_tab, formatContainer, false);
            TextView number = ViewUtils.findView(tab, R.id.text_number);
            TextView formatName = ViewUtils.findView(tab, R.id.format_name);
            IconTextView check = ViewUtils.findView(tab, R.id.checkbox_icon);
            formatName.setText(name);
            int color = tabColors[i % tabColors.length];
            formatName.setBackgroundColor(color);
            number.setTextColor(color);
            check.setVisibility(View.GONE);
            tab.setOnClickListener(formatTabClickListener);
            // Each tab carries its format name as its tag, while selection is tracked by its child
            // position.
            tab.setTag(name);
            formatContainer.addView(tab);
        }
        if (formatNames.length > 0)
        {
            // Selecting the first tab through the shared listener makes sure a format is always
            // chosen and its title shown once any tabs exist.
            formatTabClickListener.onClick(formatContainer.getChildAt(0));
        }
    }

    @Override
    public void onFilesPicked(boolean success, String[] paths)
    {
        if (!success)
        {
            // Dropping the list makes a later Start show the "no files" toast instead of working
            // on an earlier selection.
            selectedFiles = null;
            runOnUiThreadSafe(() -> statusText.setText(getString(R.string.wxzgwjxtby)));
            return;
        }

        selectedFiles = new ArrayList<>();
        for (String path : paths)
        {
            selectedFiles.add(new File(path));
        }
        // Clears cached images, so thumbnails of earlier files are not reused for the new
        // selection.
        ImageLoader.clearCache();
        // The callback may arrive off the UI thread, so the view update is posted to it.
        runOnUiThreadSafe(() -> statusText.setText(getString(R.string.xzhwjzf, selectedFiles.size())));
    }

    @Override
    public void onClick(View v)
    {
        if (v == startButton)
        {
            startProcessing();
        }
        else if (v == templateButton)
        {
            IdPhotoTemplateDialog.showDialog(this, (selected, data) -> {
                CropResult template = (CropResult) data;
                if (selected)
                {
                    templateNameText.setText(template.getTitle());
                    widthInput.setText(template.getWidthPx() + "");
                    heightInput.setText(template.getHeightPx() + "");
                    // Lower-casing and trimming let " JPG" match "jpg". Any other format leaves
                    // the current tab as it is.
                    String outputFormat = template.getFormat().toLowerCase().trim();
                    switch (outputFormat)
                    {
                        case "jpg":
                            // The child positions assume the format_names order jpg, png, gif,
                            // webp, bmp, tiff from index 1; if fewer tabs exist, getChildAt
                            // returns null, no tab matches it in the listener, and every check
                            // mark is hidden while selectedFormatIndex keeps its old value.
                            formatTabClickListener.onClick(formatContainer.getChildAt(1));
                            break;
                        case "png":
                            formatTabClickListener.onClick(formatContainer.getChildAt(2));
                            break;
                        case "gif":
                            formatTabClickListener.onClick(formatContainer.getChildAt(3));
                            break;
                        case "webp":
                            formatTabClickListener.onClick(formatContainer.getChildAt(4));
                            break;
                        case "bmp":
                            formatTabClickListener.onClick(formatContainer.getChildAt(5));
                            break;
                        case "tiff":
                            formatTabClickListener.onClick(formatContainer.getChildAt(6));
                            break;
                    }
                }
            });
        }
    }

    /**
     * Assigned when the activity object is built, so it already exists when initFormatTabs and the
     * template dialog call it directly.
     */
    private View.OnClickListener formatTabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            for (int i = 0; i < formatContainer.getChildCount(); i++)
            {
                View tab = formatContainer.getChildAt(i);
                // Shows the check mark only on the tapped tab and hides it on all the others in
                // the same pass.
                ViewUtils.findView(tab, R.id.checkbox_icon).setVisibility(tab == v ? View.VISIBLE : View.GONE);
                if (tab == v)
                {
                    // Scrolls so the chosen tab sits at the left edge of the strip.
                    formatScroll.scrollTo((int) tab.getX(), 0);
                    selectedFormatIndex = i;
                    String[] formatTitles = getResources().getStringArray(R.array.format_titles);
                    // format_titles is read by the same index, so it needs at least as many
                    // entries as format_names.
                    formatText.setText(formatTitles[selectedFormatIndex]);
                }
            }
        }
    };

    private void startProcessing()
    {
        if (selectedFiles == null || selectedFiles.size() <= 0)
            showInfoToastRes(R.string.wjyxw1);
        else
        {
            ScaleParams scaleParams = buildScaleParams();
            if (scaleParams == null)
            {
                showInfoToastRes(R.string.szcw);
                return;
            }

            // Read again here rather than taken from the field; it is used below only for the
            // analytics label.
            String[] formatNames = getResources().getStringArray(R.array.format_names);

            // File items are built off the UI thread, and the next screen is started from that
            // thread once the list is ready.
            AsyncExecutor.execute(() -> {

                JSONArray fileItems = new JSONArray();
                for (int i = 0; i < selectedFiles.size(); i++)
                {
                    File srcFile = (File) selectedFiles.get(i);

                    String name = srcFile.getName();
                    // The last dot-separated piece is taken as the source extension, e.g.
                    // "photo.jpg" and "photo.v2.jpg" give "jpg"; a name without a dot gives "". It
                    // is the fallback passed to ScaleParams.getExtension.
                    String[] ss = name.split("\\.");
                    String ext = "";
                    if (ss.length > 1)
                    {
                        ext = ss[ss.length - 1];
                    }
                    // The suffix numbers files from one, with four digits: the third file gets
                    // "_0003".
                    File destFile = StorageUtils.buildOutputFileWithSuffix(
                            getApplicationContext(), srcFile.getName(),
                            TextUtils2.format2("_%04d", i + 1), ScaleParams.getExtension(scaleParams.getOutputFormat(), ext)
                    );

                    FileItem fileItem = new FileItem();
                    fileItem.setSourceFile(srcFile);
                    fileItem.setOutputFile(destFile);
                    fileItem.setSizeMode(scaleParams.getOutputRestriction());
                    fileItem.setTargetFileSize(scaleParams.getOutputFileSize());
                    fileItem.setOutputFormat(scaleParams.getOutputFormat());
                    fileItem.setHeightValue(scaleParams.getOutputHeight());
                    fileItem.setQuality(scaleParams.getOutputQuality());
                    fileItem.setWidthValue(scaleParams.getOutputWidth());

                    // Every item is marked as checked with task type 1, and the list goes to the
                    // process screen as one JSON string under TASK_DATA.
                    fileItem.setChecked(true);
                    fileItem.setTaskType(1);
                    fileItems.add(fileItem.toJsonObject());
                }

                // This refers to the activity here, because the lambda keeps the enclosing this.
                Intent intent = new Intent(this, PCScaleProccessActivity.class);
                intent.putExtra("TASK_DATA", fileItems.toJSONString());
                startActivity(intent);
            });

            // 记录统计数据
            String label = "TO_ORIGIN";
            // Logged right away, before the background work ends. For example, format index 2
            // gives "TO_" plus format_names[2].
            if (scaleParams.getOutputFormat() != 0)
            {
                label = "TO_" + formatNames[scaleParams.getOutputFormat()];
            }
            Analytics.getInstance().logEvent(app, label);
            // Restriction codes 0 to 6 map to events app_010 to app_016; any other code logs
            // nothing.
            switch (scaleParams.getOutputRestriction())
            {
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
    }

    private void setButtonsEnabled(boolean enabled)
    {
        startButton.setEnabled(enabled);
        templateButton.setEnabled(enabled);
    }

    /**
     * Returns the parsed number, such as "300" giving 300.0. It gives the default when
     * TextUtils2.allNotEmpty rejects the text, or when parsing throws, as with "12a".
     */
    private double parseDoubleOrDefault(String value, double defaultValue)
    {
        try
        {
            return TextUtils2.allNotEmpty(value) ? Double.parseDouble(value) : defaultValue;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Quality is fixed at 1.0 and restriction at 0, and the format is the selected tab index.
     * Width and height are -1 when a field is empty or not a number.
     */
    private ScaleParams buildScaleParams()
    {
        ScaleParams scaleParams = new ScaleParams();
        scaleParams.setOutputFormat(selectedFormatIndex);
        scaleParams.setOutputRestriction(0);
        scaleParams.setOutputQuality(1.0);
        scaleParams.setOutputWidth(-1);
        scaleParams.setOutputHeight(-1);

        double outputWidth = parseDoubleOrDefault(widthInput.getText().toString(), -1);
        double outputHeight = parseDoubleOrDefault(heightInput.getText().toString(), -1);

        scaleParams.setOutputWidth(outputWidth);
        scaleParams.setOutputHeight(outputHeight);

        return scaleParams;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Without the path list the views were never set up, so there is nowhere to show ads.
        if (adContainer == null)
        {
            return;
        }
        // The ads load two seconds after each resume, posted to adContainer's queue so they run on
        // the UI thread.
        adContainer.postDelayed(() -> {
            showBannerAd(adContainer);
            showNativeAd(footerContainer);
        }, 2000);
    }
}
