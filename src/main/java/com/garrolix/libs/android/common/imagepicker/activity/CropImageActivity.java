package com.garrolix.libs.android.common.imagepicker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import com.garrolix.libs.android.common.R;

import app.base.BaseActivity;
import app.util.AsyncExecutor;
import app.util.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Crops the picture at KEY_IMAGE_URI to the aspect ratio of KEY_IMAGE_OUT_WIDTH x
 * KEY_IMAGE_OUT_HEIGHT (the largest centred part that has it) and scales that part to this size.
 * The result goes to the cache folder as PNG for a PNG source, JPEG otherwise, and its path comes
 * back in KEY_IMAGE_OUT_PATH. A picture that cannot be read or written ends the screen with
 * RESULT_CANCELED.
 */
public class CropImageActivity extends BaseActivity {

    public static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    public static final String KEY_IMAGE_OUT_WIDTH = "KEY_IMAGE_OUT_WIDTH";
    public static final String KEY_IMAGE_OUT_HEIGHT = "KEY_IMAGE_OUT_HEIGHT";
    public static final String KEY_IMAGE_OUT_PATH = "KEY_IMAGE_OUT_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uriText = getIntent().getStringExtra(KEY_IMAGE_URI);
        int outWidth = getIntent().getIntExtra(KEY_IMAGE_OUT_WIDTH, 0);
        int outHeight = getIntent().getIntExtra(KEY_IMAGE_OUT_HEIGHT, 0);

        showLoading();
        AsyncExecutor.execute(() -> {
            File outFile = uriText == null || outWidth <= 0 || outHeight <= 0 ? null : crop(Uri.parse(uriText), outWidth, outHeight);
            runOnUiThreadSafe(() -> {
                hideLoading();
                if (outFile == null) {
                    showErrorToastRes(R.string.crop_image_failed);
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.putExtra(KEY_IMAGE_OUT_PATH, outFile.getAbsolutePath());
                    setResult(RESULT_OK, data);
                }
                finish();
            });
        });
    }

    /**
     * The cropped file, or null when the picture cannot be read or the result cannot be written.
     */
    private File crop(Uri uri, int outWidth, int outHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(uri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // The largest centred part with the asked aspect ratio: full width, or full height when
        // that part would be taller than the picture.
        int partWidth = bounds.outWidth;
        int partHeight = (int) Math.round((double) partWidth * outHeight / outWidth);
        if (partHeight > bounds.outHeight) {
            partHeight = bounds.outHeight;
            partWidth = (int) Math.round((double) partHeight * outWidth / outHeight);
        }

        // Decoding at a power-of-two fraction saves memory as long as the part stays at least as
        // big as the output.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (partWidth / (options.inSampleSize * 2) >= outWidth && partHeight / (options.inSampleSize * 2) >= outHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(uri, options);
        if (source == null) {
            return null;
        }

        // The part is measured again on the decoded picture, whose size the sampling rounded.
        float scale = (float) source.getWidth() / bounds.outWidth;
        int left = Math.round((bounds.outWidth - partWidth) / 2f * scale);
        int top = Math.round((bounds.outHeight - partHeight) / 2f * scale);
        int right = Math.min(source.getWidth(), left + Math.round(partWidth * scale));
        int bottom = Math.min(source.getHeight(), top + Math.round(partHeight * scale));

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(source, new Rect(left, top, right, bottom), new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();

        String path = uri.getPath();
        boolean png = path != null && path.toLowerCase(Locale.ROOT).endsWith(".png");
        File dir = new File(getCacheDir(), "crop");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File outFile = new File(dir, System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        OutputStream os = null;
        try {
            os = new FileOutputStream(outFile);
            return output.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os) ? outFile : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            CloseUtils.closeQuietly(os);
            output.recycle();
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            CloseUtils.closeQuietly(is);
        }
    }
}
