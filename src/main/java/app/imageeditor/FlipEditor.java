package app.imageeditor;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.activity.PCFlipActivity;
import com.garrolix.imagetools.entity.ImageInfo;

import app.util.AsyncExecutor;
import app.util.FileUtils;

import app.util2.ViewUtils;

import imaging.ImageUtils;

import java.io.File;

import model.FileItem;
import params.FlipParams;

/**
 * Flip editor for a FlipParams. Each checkbox change is written and applied to the page's preview
 * at once, with no confirm step; the screen's OK saves.
 */
public class FlipEditor implements SubsamplingScaleImageView.OnImageEventListener{

    private PCApp app = null;
    private View root = null;
    private FlipParams params = null;
    private PCFlipActivity activity = null;
    
    private SubsamplingScaleImageView imageView = null;
    private NestedScrollView scrollView = null;
    private View controlPanel = null;
    private View optionPanel = null;
    private TextView pathText = null;
    private TextView resolutionText = null;
    private TextView sizeText = null;
    
    private AppCompatCheckBox horizontalCheck = null;
    private AppCompatCheckBox verticalCheck = null;
    
    public FlipEditor(PCApp app, View root, FlipParams params, PCFlipActivity activity) {
        this.app = app;
        this.root = root;
        this.params = params;
        this.activity = activity;
        
        bindViews();
    }
    
    /**
     * Marks params dirty and passes them to the presenter. This runs on every checkbox change.
     */
    private void applyParams() {
        params.setDirty(true);
        activity.getPresenter().apply(params);
    }

    private void bindViews() {
        controlPanel = ViewUtils.findView(root, R.id.optsLayout);
        optionPanel = ViewUtils.findView(root, R.id.optionLayout);
        scrollView = ViewUtils.findView(root, R.id.scrollView);
        imageView = ViewUtils.findView(root, R.id.imageView);
        pathText = ViewUtils.findView(root, R.id.pathText);
        resolutionText = ViewUtils.findView(root, R.id.resolutionText);
        sizeText = ViewUtils.findView(root, R.id.fileSizeText);
        
        horizontalCheck = ViewUtils.findView(root, R.id.horizontalCheck);
        verticalCheck = ViewUtils.findView(root, R.id.verticalCheck);

        // The listener fires only when the checked state changes, and that includes changes made
        // by code: populateUi setting the stored value is no change to params, so it is skipped.
        horizontalCheck.setOnCheckedChangeListener((v,act)->{
            if (act == params.isHorizontal()) {
                return;
            }
            params.setHorizontal(act);                  
            applyParams();
        });
        
        verticalCheck.setOnCheckedChangeListener((v,act)->{
            if (act == params.isVertical()) {
                return;
            }
            params.setVertical(act);
            applyParams();
        });
        
        imageView.setOnImageEventListener(this);

        populateUi();
    }
    
    /**
     * Shows the presenter's preview of this page's choice (null: it could not be made). A preview
     * of another page's params is ignored.
     */
    public void showPreview(FlipParams previewParams, File preview) {
        if (previewParams != params) {
            return;
        }
        if (preview == null) {
            activity.hideLoading();
            activity.showInfoToastRes(R.string.task_error_msg);
            return;
        }
        loadImage(preview);
    }

    public boolean isHorizontalChecked() {
        return horizontalCheck.isChecked();
    }
    
    public boolean isVerticalChecked() {
        return verticalCheck.isChecked();
    }

    private void loadImage(File file) {
        activity.showLoading(R.string.wczjz);
        // The name is trimmed before the suffix test, but the test is still case-sensitive, so
        // ".PNG" goes through conversion.
        String fileName = file.getName().trim();
        if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
            imageView.setImage(ImageSource.uri(imageUri));
        } else {
            // Other formats are converted to a temporary PNG before being shown
            File newFile = new File(app.getWorkDir() + "/" + System.currentTimeMillis() + ".png");
            // The work directory is created if it is missing, before conversion writes into it.
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            FileItem t = new FileItem();
            t.setOutputFormat(2);
            t.setSizeMode(0);
            t.setQuality(1.0d);
            activity.showLoading(R.string.turing_locale);
            AsyncExecutor.execute(()->{
                // Conversion uses output format 2, size mode 0 and quality 1.0, with the activity as
                // context. On success the PNG is loaded on the UI thread and shown directly; on
                // failure the loading text goes and the error is shown.
                boolean b_result = ImageUtils.convertImage(activity, file, newFile, t.getOptions());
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
    
    public void populateUi() {
        activity.showLoading(R.string.wczjz);
        File targetFile = params.getFile();
        // A non-empty output file is shown with its details. Otherwise placeholders appear and the
        // source file is previewed.
        if (FileUtils.isLocalFile(targetFile) && targetFile.length() > 0) {
            ImageInfo imageInfo = ImageUtils.readImageInfo(targetFile.getAbsolutePath());
            String path = targetFile.getAbsolutePath();
            pathText.setText(path);
            resolutionText.setText(imageInfo.getWidth() + "x" + imageInfo.getHeight());
            sizeText.setText(FileUtils.formatFileSize(targetFile.length()));
            
            loadImage(targetFile);
        } else {
            pathText.setText(R.string.txt_dengdai);
            resolutionText.setText(R.string.txt_dengdai);
            sizeText.setText(R.string.txt_dengdai);

            loadImage(params.getSourceFile());
        }
        
        // These calls run after bindViews has attached the listeners, which skip a value that
        // params already holds, so setup applies nothing.
        horizontalCheck.setChecked(params.isHorizontal());
        verticalCheck.setChecked(params.isVertical());
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onImageLoaded() {
        // Hides the loading text once the full image is decoded.
        activity.hideLoading();
    }

    @Override
    public void onPreviewLoadError(Exception e) {
        activity.runOnUiThreadSafe(()->{
            activity.hideLoading();
            activity.showInfoToastRes(R.string.task_error_msg);
        });
    }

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
    
}
