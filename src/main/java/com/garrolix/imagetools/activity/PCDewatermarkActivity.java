/*
 * Lets the user brush a mask over a picture, then sends the mask and the picture's file for
 * processing. When the surface appears, a render thread decodes the source, a layout fit sizes the
 * surface, and resetCanvases builds three view-sized bitmaps: a black mask, a scaled copy of the
 * source, and a brush preview. Touch moves draw strokes into both the mask and the copy. The
 * render loop keeps drawing the copy to the surface, with the preview on top while the slider is
 * held. Saving scales the mask to source size, writes it as a JPEG and calls the presenter, and
 * the view callbacks showResult and showError present the outcome.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.account.AccountManager;
import app.util2.AppUtils;
import app.util2.Logger;
import imaging.BitmapSaver;
import app.imagetask.DewatermarkTask;
import model.MediaTask;
import app.storage3.StorageUtils;
import processor.DewatermarkProcessor;
import app.util.AsyncExecutor;
import app.util.TextUtils2;
import views.DewatermarkView;

import java.io.File;

/**
 * Screen where the user paints over parts of an image. A separate thread renders to a SurfaceView,
 * and the painted mask plus the source file go to the presenter.
 */
public class PCDewatermarkActivity extends BasePluginActivity implements SurfaceHolder.Callback, DewatermarkView {
    private static final Logger logger = Logger.forClass(PCDewatermarkActivity.class);

    private ViewGroup contentGroup = null;
    private ConstraintLayout rootLayout = null;
    private SurfaceView surfaceView = null;
    private AppCompatSeekBar brushSeekBar = null;
    private TextView sizeLabel = null;
    private View resetButton = null;
    private View saveButton = null;

    /**
     * Decoded picture at full size; it stays null until the render thread loads it, and a
     * recreated surface uses that null check to skip decoding again.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Mask in view pixels, black with white strokes; it is scaled to the source size only when
     * saving.
     */
    private Bitmap maskBitmap = null;
    private Canvas maskCanvas = null;
    private Paint maskPaint = new Paint();
    /**
     * Source scaled to view size; strokes are also drawn on it, so this is what the render loop
     * shows.
     */
    private Bitmap scaledSourceBitmap = null;
    private Canvas scaledCanvas = null;
    private Paint scaledPaint = new Paint();
    /**
     * Brush preview, drawn over the picture only while the slider is being dragged.
     */
    private Bitmap overlayBitmap = null;
    private Canvas overlayCanvas = null;
    private Paint overlayPaint = new Paint();
    private File sourceFile = null;

    /**
     * Stroke width in view pixels, shared by all three paints; the slider keeps it at least 1.
     */
    private int brushSize = 15;
    /**
     * Source dimensions; they stay zero until decoding succeeds, which keeps updateLayoutSize from
     * fitting too early.
     */
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Size of the surface and of all three working bitmaps, after fitting and rounding down to
     * even numbers.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Fit factor from source pixels to view pixels, recomputed on each layout fit.
     */
    private double scale = 1;
    /**
     * Last measured size of rootLayout, kept so that layout passes which do not change it are
     * ignored.
     */
    private int containerWidth = 0;
    private int containerHeight = 0;
    /**
     * Previous touch point; each move draws a segment from here to the new point.
     */
    private float lastX = 0;
    private float lastY = 0;
    /**
     * True once the working bitmaps exist; drawing and touch handling do nothing before that.
     */
    private boolean canvasReady = false;
    private boolean showOverlay = false;
    /**
     * Set by the first stroke and cleared by a reset; saving is refused while it is false.
     */
    private boolean hasEdits = false;
    /**
     * Read by the render thread on every loop pass and written from the surface callbacks, hence
     * volatile.
     */
    private volatile boolean destroyed = false;
    private Thread renderThread = null;
    private DewatermarkProcessor presenter = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The screen stays on while the user edits.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(2131558442);

        initToolbar();

        setTitle(2131887677);

        // Get file path from Intent
        String filePath = getIntent().getStringExtra("KSFP");
        // A missing path leaves nothing to load, so the screen closes right away.
        if (TextUtils2.isEmpty(filePath)) {
            showInfoToastRes(2131887649);
            finish();
            return;
        }
        sourceFile = new File(filePath);

        contentGroup = findViewCompat(R.id.contentGroup);
        rootLayout = findViewCompat(R.id.rootLayout);
        surfaceView = findViewCompat(R.id.surfaceView);
        brushSeekBar = findViewCompat(R.id.brushSeekBar);
        sizeLabel = findViewCompat(R.id.sizeLabel);
        resetButton = findViewCompat(R.id.resetButton);
        saveButton = findViewCompat(R.id.saveButton);

        // The surface callbacks start and stop the render thread.
        surfaceView.getHolder().addCallback(this);

        resetButton.setOnClickListener(v -> resetCanvases());

        saveButton.setOnClickListener(this::onSaveClicked);

        presenter = new DewatermarkTask((PCApp) getApp(), this);

        // Only a real size change refits the surface.
        rootLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int newWidth = right - left;
            int newHeight = bottom - top;
            if (containerWidth != newWidth || containerHeight != newHeight) {
                containerWidth = newWidth;
                containerHeight = newHeight;
                updateLayoutSize();
            }
        });

        surfaceView.setOnTouchListener(this::onSurfaceTouch);

        brushSeekBar.setProgress(brushSize);
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 is raised to 1, so the brush never has zero width.
                    brushSize = Math.max(progress, 1);
                    maskPaint.setStrokeWidth(brushSize);
                    scaledPaint.setStrokeWidth(brushSize);
                    overlayPaint.setStrokeWidth(brushSize);
                    // All three paints change width together, so the preview matches the stroke
                    // that will be drawn.
                    drawOverlay();
                    updateSizeLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The preview appears only while the thumb is held; drawMask reads this flag.
                showOverlay = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showOverlay = false;
            }
        });

        updateSizeLabel();
    }

    /**
     * Draws each move as a segment from the previous point into both the mask and the visible
     * copy; touch coordinates are in view pixels, the same space as both bitmaps. Down and up
     * events only record the point, so a new stroke starts where the finger lands instead of
     * joining the last one. The event is consumed even before the canvases exist.
     */
    public boolean onSurfaceTouch(View v, MotionEvent event) {
        if (!canvasReady) return true;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float touchX = event.getX();
        float touchY = event.getY();
        if (action == MotionEvent.ACTION_MOVE) {
            maskCanvas.drawLine(lastX, lastY, touchX, touchY, maskPaint);
            scaledCanvas.drawLine(lastX, lastY, touchX, touchY, scaledPaint);
            hasEdits = true;
            // Painting hides the brush preview.
            showOverlay = false;
        }
        lastX = touchX;
        lastY = touchY;
        return true;
    }

    /**
     * Discards all strokes by rebuilding the three view-sized bitmaps, their canvases and their
     * paints at the current brush size. It runs on every layout fit, so a size change also clears
     * the mask. The mask starts all black, and the visible copy starts as the source stretched to
     * the view rectangle.
     */
    private synchronized void resetCanvases() {
        // Until the view size is known there are no canvases to reset.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        hasEdits = false;
        // canvasReady is false while the bitmaps are replaced, so drawOverlay and onSurfaceTouch
        // return early in that window; drawMask, on the render thread, waits for this to finish.
        canvasReady = false;

        // Old bitmaps are recycled before the new ones replace them, so their memory is freed at
        // once.
        recycleBitmap(maskBitmap);
        recycleBitmap(scaledSourceBitmap);
        recycleBitmap(overlayBitmap);

        maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        scaledSourceBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(brushSize);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setAntiAlias(true);

        scaledPaint = new Paint();
        scaledPaint.setColor(Color.parseColor("#F56C6C"));
        scaledPaint.setStyle(Paint.Style.STROKE);
        scaledPaint.setStrokeWidth(brushSize);
        scaledPaint.setStrokeCap(Paint.Cap.ROUND);
        scaledPaint.setAntiAlias(true);

        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#F56C6C"));
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setStrokeWidth(brushSize);
        overlayPaint.setStrokeCap(Paint.Cap.ROUND);
        overlayPaint.setAntiAlias(true);

        maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawColor(Color.BLACK);

        scaledCanvas = new Canvas(scaledSourceBitmap);
        // Stretches the full source rectangle onto the view rectangle; the view keeps the source's
        // aspect ratio apart from rounding, so the picture is not visibly distorted.
        scaledCanvas.drawBitmap(
                sourceBitmap,
                new Rect(0, 0, sourceWidth, sourceHeight),
                new Rect(0, 0, viewWidth, viewHeight),
                scaledPaint);

        overlayCanvas = new Canvas(overlayBitmap);
        overlayCanvas.drawColor(Color.TRANSPARENT);

        canvasReady = true;
    }

    /**
     * Fits the source inside the container with one scale factor, keeping its aspect ratio.
     * Example: a 1000x750 source in a 1081x1600 container gives scaleX 1.081 and scaleY about
     * 2.13, so scale is 1.081. Width 1081 is odd and becomes 1080, and height 810.75 truncates to
     * 810. Both the container size and the source size are needed, so whichever arrives second
     * triggers the fit.
     */
    private void updateLayoutSize() {
        if (containerWidth <= 0 || containerHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0)
            return;

        double scaleX = containerWidth * 1.0 / sourceWidth;
        double scaleY = containerHeight * 1.0 / sourceHeight;
        scale = Math.min(scaleX, scaleY);
        int newViewWidth = (int) (sourceWidth * scale);
        int newViewHeight = (int) (sourceHeight * scale);
        if (newViewWidth % 2 != 0) newViewWidth--; // Keep dimensions even
        if (newViewHeight % 2 != 0) newViewHeight--;
        viewWidth = newViewWidth;
        viewHeight = newViewHeight;

        // The surface gets exactly the fitted size, so touch coordinates map one-to-one onto the
        // working bitmaps.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        surfaceView.setLayoutParams(params);

        // The bitmaps are rebuilt at the new size, which drops any strokes.
        resetCanvases();
    }

    /**
     * Redraws the brush preview at the centre of the view. A zero-length line with a round cap
     * draws a white dot of the brush's diameter, and for sizes above 4 a dot 4 pixels narrower in
     * the stroke colour goes on top, leaving a 2-pixel white ring. Example: brushSize 20 gives a
     * 20-pixel white dot under a 16-pixel coloured one.
     */
    private void drawOverlay() {
        if (!canvasReady) return;
        float centerX = viewWidth * 1f / 2f;
        float centerY = viewHeight * 1f / 2f;
        // Clears the previous preview before the new one is drawn.
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        overlayPaint.setStrokeWidth(brushSize);
        overlayPaint.setColor(Color.parseColor("#FFFFFF"));
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayCanvas.drawLine(centerX, centerY, centerX, centerY, overlayPaint);
        if (brushSize > 4) {
            overlayPaint.setStrokeWidth(brushSize - 4);
            overlayPaint.setColor(Color.parseColor("#F56C6C"));
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayCanvas.drawLine(centerX, centerY, centerX, centerY, overlayPaint);
        }
    }

    /**
     * Checks run in order: login, at least one stroke, VIP access, then points. A failed check
     * shows its prompt and stops, and only when all pass does the save run off the UI thread.
     */
    private void onSaveClicked(View v) {
        if (app.isUserMissing()) {
            AccountManager.getInstance().startLogin(this);
            return;
        }
        if (!hasEdits) {
            showInfoToastRes(2131887613);
            return;
        }
        if (!hasVipAccess("dewatermark_vip")) {
            showVipDialog();
            return;
        }
        if (needsScore("dewatermark_score")) {
            if (app.isUserMissing()) {
                showLoginDialog();
            } else {
                showScoreDialog("dewatermark_score");
            }
            return;
        }
        showOverlay = false;
        AsyncExecutor.execute(this::saveImage);
    }

    /**
     * Null and already recycled bitmaps are skipped, so it can be called on any bitmap field at
     * any time.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Composes one frame for the render loop: it clears the surface canvas, draws the visible copy
     * at the origin, and adds the preview on top while the slider is held. It is synchronized with
     * resetCanvases, so it never draws a bitmap while that bitmap is being replaced.
     */
    private synchronized void drawMask(Canvas canvas) {
        if (!canvasReady || canvas == null) return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        canvas.drawBitmap(scaledSourceBitmap, 0, 0, scaledPaint);
        if (showOverlay) {
            canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
        }
    }

    private void loadSourceBitmap() {
        sourceBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        // A missing or unreadable picture leaves nothing to edit, so the screen closes.
        if (sourceBitmap == null) {
            runOnUiThreadSafe(() -> {
                showInfoToastRes(R.string.task_error_msg);
                finish();
            });
            return;
        }
        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();

        // Layout sizing changes views, so it is posted to the UI thread.
        runOnUiThreadSafe(this::updateLayoutSize);
    }

    /**
     * Runs on a background thread and writes the mask as a JPEG, named by the current time, in the
     * cover cache directory, then hands it to the presenter together with the source file. The
     * loading indicator is hidden here only when the write fails.
     */
    private void saveImage() {
        showLoading();
        showInterstitialAd();
        AppUtils.sleep(100L);
        String maskPath = StorageUtils.getCoverCacheDir(app).getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        // The view-sized mask is scaled to the source's pixel size so it lines up with the source
        // file; this copy is recycled on both paths once written.
        Bitmap maskScaled = BitmapSaver.scale(maskBitmap, sourceWidth, sourceHeight);
        if (!BitmapSaver.save(maskScaled, maskPath, Bitmap.CompressFormat.JPEG)) {
            showInfoToastRes(2131887679);
            recycleBitmap(maskScaled);
            hideLoading();
        } else {
            recycleBitmap(maskScaled);
            File maskFile = new File(maskPath);
            presenter.process(sourceFile, maskFile);
        }
    }

    private void updateSizeLabel() {
        sizeLabel.setText(getString(2131886156, brushSize));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is reset here because the same field ended the previous render loop, and a
        // recreated surface must start a fresh loop; surfaceDestroyed waited for the old one.
        destroyed = false;
        renderThread = new Thread() {
            @Override
            public void run() {
                // Decoding runs on this render thread; the layout sizing it triggers is posted to
                // the UI thread. A recreated surface keeps the picture and the strokes.
                if (sourceBitmap == null) {
                    loadSourceBitmap();
                }
                // Render loop until the surface is destroyed
                while (!destroyed) {
                    Canvas canvas = holder.lockCanvas();
                    try {
                        drawMask(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // A locked canvas is always posted, which releases the surface's lock.
                        if (canvas != null) {
                            try {
                                holder.unlockCanvasAndPost(canvas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Refits only if the surface size differs from the fitted size, so the layout change made
        // by updateLayoutSize itself does not trigger another fit.
        if (width == viewWidth && height == viewHeight) return;
        updateLayoutSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyed = true;
        // The surface goes once this returns, so the render loop must have ended.
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showResult(MediaTask task) {
        switch (task.getStatus()) {
            // Each of these five statuses leads to the same dialog, and confirming it closes the
            // screen.
            case "REVIEW":
            case "CREATING":
            case "DONE":
            case "READY":
            case "PROCESSING":
                showDialogWithListener(getString(R.string.ts), getString(2131886177), getString(2131887220), (dialog, which) -> finish());
                break;

            // A picture with this status gets its own dialog, which also closes the screen.
            case "ILLEGAL":
                showConfirmDialogRes(2131887100, 2131887676, 2131887580, (dialog, which) -> finish());
                break;

            // Any other status shows nothing.
            default:
                break;
        }

    }

    @Override
    public void showError(int code, String errMsg) {
        // The presenter's message is shown as given; the dialog has no listener, so the screen
        // stays open.
        showDialogWithListener(getString(2131887100), errMsg, getString(2131887073), null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key is swallowed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        // Repeated back events and all other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested two seconds after each resume.
        contentGroup.postDelayed(() -> this.showBannerAd(contentGroup), 2000);
    }

    // The points prompt's check-in opens the account center, where the user checks in.
    @Override
    public void onAccountCenter() {
        startActivity(new Intent(this, PCAccountCenterActivity.class));
    }
}
