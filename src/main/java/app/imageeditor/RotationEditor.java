/*
 * Shows a RotationParams' image and lets the user change its angle with two 90-degree buttons or a
 * slider. Construction binds the widgets, attaches listeners and calls populateUi, which fills in
 * the file details and loads either the written output file or, while there is none, the source
 * file. Every change is written into the shared params object, and applyParams then marks it dirty
 * and hands it to the activity's presenter. The resulting image comes back through showPreview.
 * loadImage raises a loading indicator, which onImageLoaded or one of the error callbacks clears.
 */
package app.imageeditor;

import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.activity.PCRotationActivity;
import com.garrolix.imagetools.entity.ImageInfo;

import app.util.AsyncExecutor;
import app.util.FileUtils;

import app.util2.ViewUtils;

import imaging.ImageUtils;

import java.io.File;

import model.FileItem;
import params.RotationParams;

/**
 * Rotation editor for a RotationParams. Button turns apply to the page's preview immediately, and
 * slider drags apply once when the drag ends; the screen's OK saves.
 */
public class RotationEditor implements SubsamplingScaleImageView.OnImageEventListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Used for its work directory, where converted temporary images go, and as the context passed
     * to the converter.
     */
    private PCApp app = null;
    private View root = null;
    private RotationParams params = null;
    private PCRotationActivity activity = null;
    
    private SubsamplingScaleImageView imageView = null;
    private NestedScrollView scrollView = null;
    private View controlPanel = null;
    private View optionPanel = null;
    
    private View rotateRightButton = null;
    private View rotateLeftButton = null;
    
    private TextView pathText = null;
    private TextView resolutionText = null;
    private TextView sizeText = null;
    
    private SeekBar angleBar = null;
    private TextView angleText = null;    

    public RotationEditor(PCApp app, View root, RotationParams params, PCRotationActivity activity) {
        this.app = app;
        this.root = root;
        this.params = params;
        this.activity = activity;

        bindViews();
    }

    /**
     * Flags the params dirty, then hands the same object to the presenter. It runs after each
     * button turn and once at the end of each slider drag, not on every slider step.
     */
    private void applyParams() {
        params.setDirty(true);
        activity.getPresenter().apply(params);
    }

    private void bindViews() {
        controlPanel = ViewUtils.findView(root, R.id.optsLayout);
        optionPanel = ViewUtils.findView(root, R.id.optionLayout);
        
        rotateRightButton = ViewUtils.findView(root, R.id.rotateRightButton);
        rotateLeftButton = ViewUtils.findView(root, R.id.rotateLeftButton);
        
        scrollView = ViewUtils.findView(root, R.id.scrollView);
        imageView = ViewUtils.findView(root, R.id.imageView);
        pathText = ViewUtils.findView(root, R.id.pathText);
        resolutionText = ViewUtils.findView(root, R.id.resolutionText);
        sizeText = ViewUtils.findView(root, R.id.fileSizeText);        
        angleBar = ViewUtils.findView(root, R.id.angleBar);
        angleText = ViewUtils.findView(root, R.id.angleText);
        
        // Turns are queued through the activity's postTask rather than run inside the click; right
        // adds 90 and left subtracts 90.
        rotateRightButton.setOnClickListener((v)->activity.postTask(()->rotateBy(90)));
        rotateLeftButton.setOnClickListener((v)->activity.postTask(()->rotateBy(-90)));
        angleBar.setOnSeekBarChangeListener(this);
        
        imageView.setOnImageEventListener(this);

        populateUi();
    }

    /**
     * Names ending in .png, .jpg or .jpeg, checked case-sensitively after trimming, go to the view
     * through a FileProvider URI under the app's authority string.
     */
    private void loadImage(File file) {
        activity.showLoading(R.string.wczjz);
        String fileName = file.getName().trim();
        if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
            imageView.setImage(ImageSource.uri(imageUri));
        } else {
            // Other formats are converted to a temporary PNG before being shown
            File newFile = new File(app.getWorkDir() + "/" + System.currentTimeMillis() + ".png");
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            FileItem t = new FileItem();
            t.setOutputFormat(2);
            t.setSizeMode(0);
            t.setQuality(1.0d);
            activity.showLoading(R.string.turing_locale);
            // On success the PNG goes back through loadImage on the UI thread, where its name
            // takes the direct path. On failure onImageLoadError is called from this background
            // thread, which is why that callback posts to the UI thread itself.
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
     * Shows the presenter's preview of this page's angle (null: it could not be made). A preview of
     * another page's params is ignored.
     */
    public void showPreview(RotationParams previewParams, File preview) {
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

    public int getAngle() {
        return angleBar.getProgress();
    }
    
    /**
     * The sum is first brought into 0 to 359: from 0, a left turn gives -90 % 360 = -90, plus 360
     * = 270. Rounding up then snaps a slider angle to a right angle, so 45 + 90 = 135 becomes 180,
     * and 300 + 90 = 390 % 360 = 30 becomes 90. A remainder from 271 to 359 rounds to 360, which
     * is stored as is.
     */
    public void rotateBy(int angle) {
        int rotation = (params.getRotation() + angle) % 360;
        if (rotation < 0) {
            rotation += 360;
        }
        // Round up to the next multiple of 90 degrees
        int angleStep = 90;
        rotation = (int) (Math.ceil(rotation * 1.0 / angleStep) * angleStep);
        params.setRotation(rotation);
        applyParams();
    }

    public void populateUi() {
        activity.showLoading(R.string.wczjz);
        File targetFile = params.getFile();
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

        // If this changes the slider's value, onProgressChanged writes the same rotation back into
        // params and the label. It does not call applyParams, so setup requests no preview.
        angleBar.setProgress(params.getRotation());
        angleText.setText(activity.getString(R.string.nxx, params.getRotation()));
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
     * Runs for every drag step and for changes made by code, since fromUser is not checked. It
     * only stores the value and updates the label.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        params.setRotation(progress);
        angleText.setText(activity.getString(R.string.nxx, progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        applyParams();
    }
}
