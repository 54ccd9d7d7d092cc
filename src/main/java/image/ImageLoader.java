package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads pictures from local files into ImageViews off the UI thread, scaled down to the size the
 * view needs, and keeps recent results in a memory cache.
 * <p>
 * Work is keyed by a view (its hash code). Each request for a key gets a new task id, and a result
 * reaches the UI only while its id is still the newest for that key, so a recycled row never shows
 * a picture meant for an earlier item.
 */
public class ImageLoader {

    /**
     * The size a picture is decoded for. The decoded bitmap is at least this large when the
     * source is, and never larger than needed by more than a factor of two.
     */
    public static class ImageSize {
        private final int width;
        private final int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger taskIds = new AtomicInteger(0);
    /**
     * Newest task id per key.
     */
    private static final Map<Long, Integer> latestTasks = new HashMap<>();

    /**
     * An eighth of the heap, counted in bytes.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static int nextTaskId() {
        return taskIds.incrementAndGet();
    }

    private static boolean isLatest(long key, int taskId) {
        synchronized (latestTasks) {
            Integer latest = latestTasks.get(key);
            return latest != null && latest == taskId;
        }
    }

    /**
     * Runs the task on the loader's threads as the newest work for key. If a newer request for
     * the same key arrives before it starts, it is skipped.
     */
    public static void submit(Runnable task, long key, int taskId) {
        synchronized (latestTasks) {
            latestTasks.put(key, taskId);
        }
        executor.execute(() -> {
            if (isLatest(key, taskId)) {
                task.run();
            }
        });
    }

    /**
     * Runs the task on the UI thread, unless a newer request for key came in meanwhile.
     */
    public static void postToUi(Runnable task, long key, int taskId) {
        uiHandler.post(() -> {
            if (isLatest(key, taskId)) {
                task.run();
            }
        });
    }

    /**
     * Shows the picture of the file at path in imageView. A cached picture is shown at once;
     * otherwise it is decoded in the background. A file that cannot be decoded leaves the view as
     * it is.
     */
    public static void display(String path, ImageView imageView, ImageSize imageSize) {
        long key = imageView.hashCode();
        int taskId = nextTaskId();
        File file = new File(path);
        String cacheKey = path + "@" + imageSize.getWidth() + "x" + imageSize.getHeight() + "#" + file.lastModified();
        Bitmap cached = cache.get(cacheKey);
        if (cached != null) {
            synchronized (latestTasks) {
                latestTasks.put(key, taskId);
            }
            imageView.setImageBitmap(cached);
            return;
        }
        submit(() -> {
            Bitmap bitmap = decodeFile(path, imageSize);
            if (bitmap == null) {
                return;
            }
            cache.put(cacheKey, bitmap);
            postToUi(() -> imageView.setImageBitmap(bitmap), key, taskId);
        }, key, taskId);
    }

    /**
     * Shows the picture at url (an http(s) address or a local path) in imageView; used for
     * avatars and goods icons. Remote pictures are downloaded on the loader's threads. With
     * useCache the decoded picture is kept in the memory cache. The listener, when given, hears
     * (true, bitmap) once the picture is shown, or (false, null) when it could not be loaded.
     */
    public static void display(String url, ImageView imageView, ImageSize imageSize, boolean useCache, OnLoadDataCallback listener) {
        long key = imageView.hashCode();
        int taskId = nextTaskId();
        String cacheKey = url + "@" + imageSize.getWidth() + "x" + imageSize.getHeight();
        Bitmap cached = useCache ? cache.get(cacheKey) : null;
        if (cached != null) {
            synchronized (latestTasks) {
                latestTasks.put(key, taskId);
            }
            imageView.setImageBitmap(cached);
            if (listener != null) {
                listener.onLoadData(true, cached);
            }
            return;
        }
        submit(() -> {
            Bitmap bitmap = null;
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                byte[] data = download(url);
                if (data != null) {
                    bitmap = decodeBytes(data, imageSize);
                }
            } else if (url != null) {
                bitmap = decodeFile(url, imageSize);
            }
            Bitmap result = bitmap;
            if (result != null && useCache) {
                cache.put(cacheKey, result);
            }
            postToUi(() -> {
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
                if (listener != null) {
                    listener.onLoadData(result != null, result);
                }
            }, key, taskId);
        }, key, taskId);
    }

    /**
     * The body of a GET on url, or null on any failure.
     */
    private static byte[] download(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().bytes();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Like decodeFile, for a downloaded picture.
     */
    private static Bitmap decodeBytes(byte[] data, ImageSize imageSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
            while (options.outWidth / (sampleSize * 2) >= imageSize.getWidth()
                    && options.outHeight / (sampleSize * 2) >= imageSize.getHeight()) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps the picture at least
     * as large as imageSize. Null when the file is not a picture.
     */
    private static Bitmap decodeFile(String path, ImageSize imageSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
            while (options.outWidth / (sampleSize * 2) >= imageSize.getWidth()
                    && options.outHeight / (sampleSize * 2) >= imageSize.getHeight()) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Hears a picture loaded by loadBitmap; bitmap is null when the file could not be decoded.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Decodes the picture at uri (a file or content uri, read through the context's resolver) in
     * the background and shows it in imageView, like display does for paths.
     */
    public static void loadImage(Context context, Uri uri, ImageView imageView, ImageSize imageSize) {
        long key = imageView.hashCode();
        int taskId = nextTaskId();
        String cacheKey = uri + "@" + imageSize.getWidth() + "x" + imageSize.getHeight();
        Bitmap cached = cache.get(cacheKey);
        if (cached != null) {
            synchronized (latestTasks) {
                latestTasks.put(key, taskId);
            }
            imageView.setImageBitmap(cached);
            return;
        }
        Context appContext = context.getApplicationContext();
        submit(() -> {
            Bitmap bitmap = decodeUri(appContext, uri, imageSize);
            if (bitmap == null) {
                return;
            }
            cache.put(cacheKey, bitmap);
            postToUi(() -> imageView.setImageBitmap(bitmap), key, taskId);
        }, key, taskId);
    }

    /**
     * Shows the picture at url (http(s) or a local path) in imageView, decoded for the view's size
     * when it is laid out, and kept in the memory cache.
     */
    public static void loadImage(String url, ImageView imageView) {
        display(url, imageView, new ImageSize(imageView.getWidth(), imageView.getHeight()), true, null);
    }

    /**
     * Decodes the local picture at path for imageSize on the loader's threads and hands it to the
     * callback there (not on the UI thread).
     */
    public static void loadBitmap(String path, ImageSize imageSize, BitmapCallback callback) {
        executor.execute(() -> callback.onBitmap(decodeFile(path, imageSize)));
    }

    /**
     * The pixel size of the picture in file, read without decoding it; 0 x 0 when it is not a
     * picture.
     */
    public static ImageSize readImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Like decodeFile, for a uri; null when it cannot be opened or is not a picture.
     */
    private static Bitmap decodeUri(Context context, Uri uri, ImageSize imageSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return null;
            }
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
            while (options.outWidth / (sampleSize * 2) >= imageSize.getWidth()
                    && options.outHeight / (sampleSize * 2) >= imageSize.getHeight()) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            return is == null ? null : BitmapFactory.decodeStream(is, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static void clearCache() {
        cache.evictAll();
    }
}
