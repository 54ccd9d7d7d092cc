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
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.utils.ScaleParams;
import com.garrolix.libs.android.common.widgets.IconTextView;

import plugins.statistics.Analytics;
import baseui.BaseActivity;
import callback.ActivityCallback;
import app.util2.Logger;
import app.util2.ViewUtils;
import app.dialog.IdPhotoTemplateDialog;
import imageloader.ImageLoader;
import model.FileItem;
import app.storage3.StorageUtils;
import task.ToolTask;
import app.imagetask.ToolTaskBase;
import app.util.AsyncExecutor;
import app.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PCIdPhotoCompressActivity extends BaseActivity implements ActivityCallback, View.OnClickListener
{
    private static final Logger logger = Logger.forClass(PCIdPhotoCompressActivity.class);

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

    private ToolTask presenter = null;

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
     * Holds File objects built from the chosen paths; null after a cancelled pick.
     */
    private List selectedFiles = null;
    private int selectedFormatIndex = 0;

    private List pendingFiles = null;


    @Override
    protected void onActivityCreate(Bundle bundle)
    {
        // Keeps the display on while this screen is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_id_photo_compress);
        initToolbar();
        setTitle(R.string.hysy);

        Intent intent = getIntent();
        String srcFilePathsJson = intent.getStringExtra("SRC_FILE_PATHS_JSON");
        // Without the path list there is nothing to work on; returning here also skips creating
        // the presenter and the views.
        if (TextUtils2.isEmpty(srcFilePathsJson))
        {
            alertAndFinish(R.string.xzyxgszlwk);
            return;
        }

        // The extra is a JSON array of path strings; each becomes a File in selectedFiles.
        List<String> srcFilePaths = JSON.parseArray(srcFilePathsJson).toJavaList(String.class);
        selectedFiles = new ArrayList<>();
        for (String path : srcFilePaths)
        {
            selectedFiles.add(new File(path));
        }

        presenter = new ToolTaskBase(getApp(), this);

        initViews();

        if (shouldPickFiles())
        {
            pickFiles();
        }
    }

    private void initViews()
    {
        adContainer = getView(R.id.ad_container);
        footerContainer = getView(R.id.footer_container);
        templateButton = getView(R.id.template_button);
        startButton = getView(R.id.start_button);
        formatContainer = getView(R.id.format_container);
        formatScroll = getView(R.id.format_scroll);
        fileCountText = getView(R.id.file_count_text);
        formatText = getView(R.id.format_text);
        statusText = getView(R.id.status_text);
        templateNameText = getView(R.id.template_name_text);
        widthRow = getView(R.id.width_row);
        widthOptions = getView(R.id.width_options);
        widthInput = getView(R.id.widthInput);
        widthLabel = getView(R.id.widthLabel);
        heightRow = getView(R.id.height_row);
        heightOptions = getView(R.id.height_options);
        heightInput = getView(R.id.heightInput);
        heightLabel = getView(R.id.heightLabel);

        fileCountText.setText(getString(R.string.x2dxz, selectedFiles.size()));

        startButton.setOnClickListener(this);
        templateButton.setOnClickListener(this);

        initFormatTabs();

        setButtonsEnabled(true);
    }

    public void initFormatTabs()
    {
        formatNames = getResources().getStringArray(R.array.format_names);
        formatContainer.removeAllViews();
        for (int i = 0; i < formatNames.length; i++)
        {
            String name = formatNames[i];
            View tab = getLayoutInflater().inflate(R.layout.item_format_tab, formatContainer, false);
            TextView number = ViewUtils.findView(tab, R.id.text_number);
            TextView formatName = ViewUtils.findView(tab, R.id.format_name);
            IconTextView check = ViewUtils.findView(tab, R.id.checkbox_icon);
            formatName.setText(name);
            // Colors repeat after eight tabs, e.g. the ninth tab (i = 8) reuses the first color.
            int color = tabColors[i % tabColors.length];
            formatName.setBackgroundColor(color);
            number.setTextColor(color);
            check.setVisibility(View.GONE);
            tab.setOnClickListener(formatTabClickListener);
            tab.setTag(name);
            formatContainer.addView(tab);
        }
        if (formatNames.length > 0)
        {
            // Selecting the first tab up front ensures selectedFormatIndex and formatText always
            // hold a value before the user clicks.
            formatTabClickListener.onClick(formatContainer.getChildAt(0));
        }
    }

    @Override
    public void onFilesPicked(boolean z, String[] strings)
    {
        // A cancelled pick clears the selection, so startProcessing will show its empty-selection
        // toast.
        if (!z)
        {
            selectedFiles = null;
            runOnUi(() -> statusText.setText(getString(R.string.wxzgwjxtby)));
            return;
        }

        selectedFiles = new ArrayList<>();
        for (String path : strings)
        {
            selectedFiles.add(new File(path));
        }
        // The image cache is cleared after each successful pick.
        ImageLoader.clearCache();
        runOnUi(() -> statusText.setText(getString(R.string.xzhwjzf, selectedFiles.size())));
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
            IdPhotoTemplateDialog.showDialog(this, (selected, template) -> {
                if (selected)
                {
                    templateNameText.setText(template.getName());
                    widthInput.setText(template.getWidth() + "");
                    heightInput.setText(template.getHeight() + "");
                    String outputFormat = template.getFormat().toLowerCase().trim();
                    switch (outputFormat)
                    {
                        case "jpg":
                            // Child positions must match the order of R.array.format_names, with
                            // position 0 left for keeping the source format; any other template
                            // format leaves the current tab selected.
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

    private View.OnClickListener formatTabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            for (int i = 0; i < formatContainer.getChildCount(); i++)
            {
                View tab = formatContainer.getChildAt(i);
                // Only the clicked tab shows its check icon; all others are hidden.
                ViewUtils.findView(tab, R.id.checkbox_icon).setVisibility(tab == v ? View.VISIBLE : View.GONE);
                if (tab == v)
                {
                    formatScroll.scrollTo((int) tab.getX(), 0);
                    // The selected index is the tab's position, so format_titles must have the
                    // same order and length as format_names.
                    selectedFormatIndex = i;
                    String[] formatTitles = getResources().getStringArray(R.array.format_titles);
                    formatText.setText(formatTitles[selectedFormatIndex]);
                }
            }
        }
    };

    private void startProcessing()
    {
        // A null or empty selection stops here with a toast; nothing is queued.
        if (selectedFiles == null || selectedFiles.size() <= 0)
            toast(R.string.wjyxw1);
        else
        {
            ScaleParams scaleParams = buildScaleParams();
            if (scaleParams == null)
            {
                toast(R.string.szcw);
                return;
            }

            String[] formatNames = getResources().getStringArray(R.array.format_names);

            // Output paths are built and the next screen is started off the UI thread.
            AsyncExecutor.execute(() -> {

                JSONArray fileItems = new JSONArray();
                for (int i = 0; i < selectedFiles.size(); i++)
                {
                    File srcFile = (File) selectedFiles.get(i);

                    String name = srcFile.getName();
                    // The second dot-separated piece is taken as the source extension, e.g.
                    // "photo.jpg" gives "jpg"; a name without a dot gives "". It is the fallback
                    // passed to ScaleParams.getExtension.
                    String[] ss = name.split("\\.");
                    String ext = "";
                    if (ss.length > 1)
                    {
                        name = ss[0];
                        ext = ss[1];
                    }
                    // The suffix numbers files from one, e.g. the first gives "_0001" and the
                    // twelfth "_0012", so outputs from sources with the same name get distinct
                    // names.
                    File destFile = StorageUtils.buildOutputFileWithExt(
                            getApplicationContext(), srcFile.getName(),
                            TextUtils2.format2("_%04d", i + 1), ScaleParams.getExtension(scaleParams.getOutputFormat(), ext)
                    );

                    FileItem fileItem = new FileItem();
                    fileItem.setSrcFile(srcFile);
                    fileItem.setDestFile(destFile);
                    fileItem.setOutputRestriction(scaleParams.getOutputRestriction());
                    fileItem.setOutputFileSize(scaleParams.getOutputFileSize());
                    fileItem.setOutputFormat(scaleParams.getOutputFormat());
                    fileItem.setOutputHeight(scaleParams.getOutputHeight());
                    fileItem.setOutputQuality(scaleParams.getOutputQuality());
                    fileItem.setOutputWidth(scaleParams.getOutputWidth());

                    // Every item is marked as cropped with task type 1, and the list goes to the
                    // process screen as one JSON string under TASK_DATA.
                    fileItem.setCropped(true);
                    fileItem.setTaskType(1);
                    fileItems.add(fileItem.toJson());
                }

                Intent intent = new Intent(this, PCScaleProccessActivity.class);
                intent.putExtra("TASK_DATA", fileItems.toJSONString());
                startActivity(intent);
            });

            // 记录统计数据
            String label = "TO_ORIGIN";
            if (scaleParams.getOutputFormat() != 0)
            {
                // Index 0 is reported as TO_ORIGIN; any other index is looked up in format_names,
                // so that array's order must match the format codes ScaleParams uses.
                label = "TO_" + formatNames[scaleParams.getOutputFormat()];
            }
            Analytics.getInstance().onEvent(context, label);
            // buildScaleParams always sets restriction 0, so from this screen only app_010 is
            // sent; the other cases never fire here.
            switch (scaleParams.getOutputRestriction())
            {
                case 0:
                    Analytics.getInstance().onEvent(context, "app_010");
                    break;
                case 1:
                    Analytics.getInstance().onEvent(context, "app_011");
                    break;
                case 2:
                    Analytics.getInstance().onEvent(context, "app_012");
                    break;
                case 3:
                    Analytics.getInstance().onEvent(context, "app_013");
                    break;
                case 4:
                    Analytics.getInstance().onEvent(context, "app_014");
                    break;
                case 5:
                    Analytics.getInstance().onEvent(context, "app_015");
                    break;
                case 6:
                    Analytics.getInstance().onEvent(context, "app_016");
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
     * Returns the default for empty text and for any parse failure.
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

    private ScaleParams buildScaleParams()
    {
        ScaleParams scaleParams = new ScaleParams();
        scaleParams.setOutputFormat(selectedFormatIndex);
        scaleParams.setOutputRestriction(0);
        scaleParams.setOutputQuality(100);
        scaleParams.setOutputWidth(-1);
        scaleParams.setOutputHeight(-1);

        // An empty or unparsable field yields -1 rather than an error, so buildScaleParams never
        // returns null.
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
        // Ads load two seconds after every resume, not just the first.
        adContainer.postDelayed(() -> {
            loadBannerAd(adContainer);
            loadFooterAd(footerContainer);
        }, 2000);
    }
}
