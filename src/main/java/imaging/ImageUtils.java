package imaging;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import com.garrolix.imagetools.entity.ImageInfo;

import app.util2.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Entry of the image engine. init keeps where the engine writes its intermediate files and how
 * many threads it may use.
 * <p>
 * The work is done with android.graphics: the source is decoded with BitmapFactory, changed as
 * the ImageMagick-style options say and encoded with Bitmap.compress. Only the options the app
 * builds are understood: "-quality 85.0%", "-sample WxH!" in pixels ("Wx!" or "xH!" keep the
 * aspect ratio) or in percent ("50.00%x25.00%!"), "-flip", "-flop" and "-rotate N". The output
 * type follows the output file's extension: jpg/jpeg, png and webp. Android has no encoder for
 * gif, bmp or tiff, so those outputs fail (the call returns false).
 */
public abstract class ImageUtils {
    private static final Logger logger = Logger.forClass(ImageUtils.class);

    private static Application application = null;
    private static String workDir = null;
    private static int threadCount = 0;

    /**
     * Called once at start, from initSdk.
     */
    public static void init(Application app, String workDir, int threadCount) {
        ImageUtils.application = app;
        ImageUtils.workDir = workDir;
        ImageUtils.threadCount = threadCount;
    }

    /**
     * Width and height of the picture (0 when it cannot be read) and the file's size in bytes.
     */
    public static ImageInfo readImageInfo(String path) {
        ImageInfo info = new ImageInfo();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        info.setWidth(Math.max(options.outWidth, 0));
        info.setHeight(Math.max(options.outHeight, 0));
        File file = new File(path);
        info.setFileSize(file.isFile() ? file.length() : 0);
        return info;
    }

    /**
     * Writes src into dst, changed as the options say; false when src cannot be read, an option
     * is not understood or dst's type cannot be written.
     */
    public static boolean convertImage(Context context, File src, File dst, String options) {
        List<String> args = new ArrayList<>();
        if (options != null) {
            for (String arg : options.trim().split("\\s+")) {
                if (!arg.isEmpty()) {
                    args.add(arg);
                }
            }
        }
        return process(src, dst, args, formatOf(dst.getName()));
    }

    /**
     * Writes src into dst as the format code says (the ScaleParams codes: 0 keeps the source's
     * type, 1 jpg, 2 png, 3 gif, 4 webp, 5 bmp, 6 tiff), at full quality and size.
     */
    public static boolean convertFile(Context context, File src, File dst, int format) {
        String[] names = {null, "jpg", "png", "gif", "webp", "bmp", "tiff"};
        String name = format > 0 && format < names.length ? names[format] : formatOf(src.getName());
        return process(src, dst, new ArrayList<>(Arrays.asList("-quality", "100%")), name);
    }

    /**
     * Runs one command line of the form "[program] source options target": the first word that
     * names an existing file is the source, the last word the target, the words between are the
     * options (see convertImage). Paths must not contain spaces.
     */
    public static boolean runScript(String command) {
        if (command == null) {
            return false;
        }
        List<String> words = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        int sourceIndex = -1;
        for (int i = 0; i < words.size() - 1; i++) {
            if (new File(words.get(i)).isFile()) {
                sourceIndex = i;
                break;
            }
        }
        if (sourceIndex < 0) {
            logger.e("runScript: no source file in " + command);
            return false;
        }
        File src = new File(words.get(sourceIndex));
        File dst = new File(words.get(words.size() - 1));
        List<String> args = new ArrayList<>(words.subList(sourceIndex + 1, words.size() - 1));
        return process(src, dst, args, formatOf(dst.getName()));
    }

    /**
     * The lower-case extension of a file name without the dot, "" when there is none.
     */
    private static String formatOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean process(File src, File dst, List<String> args, String format) {
        Bitmap.CompressFormat compressFormat = compressFormatOf(format);
        if (compressFormat == null) {
            logger.e("no encoder for ." + format + ": " + dst);
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
        if (bitmap == null) {
            logger.e("cannot decode " + src);
            return false;
        }
        int quality = 100;
        try {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                switch (arg) {
                    case "-quality":
                        quality = (int) Math.round(Double.parseDouble(stripPercent(args.get(++i))));
                        quality = Math.max(1, Math.min(100, quality));
                        break;
                    case "-sample":
                        bitmap = sample(bitmap, args.get(++i));
                        break;
                    case "-flip":
                        bitmap = transform(bitmap, 1, -1, 0);
                        break;
                    case "-flop":
                        bitmap = transform(bitmap, -1, 1, 0);
                        break;
                    case "-rotate":
                        bitmap = transform(bitmap, 1, 1, Float.parseFloat(args.get(++i)));
                        break;
                    default:
                        logger.e("unknown option " + arg);
                        return false;
                }
            }
        } catch (RuntimeException e) {
            // A missing or unreadable option value.
            logger.e(e);
            return false;
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            return bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            logger.e(e);
            return false;
        }
    }

    private static Bitmap.CompressFormat compressFormatOf(String format) {
        switch (format) {
            case "jpg":
            case "jpeg":
                return Bitmap.CompressFormat.JPEG;
            case "png":
                return Bitmap.CompressFormat.PNG;
            case "webp":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
            default:
                return null;
        }
    }

    private static String stripPercent(String value) {
        return value.endsWith("%") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Resizes to a geometry "WxH", "Wx", "xH" in pixels or "P%xQ%" in percent, with an optional
     * trailing "!". A side that is left out follows the other side's ratio; with both left out
     * the size is kept.
     */
    private static Bitmap sample(Bitmap bitmap, String geometry) {
        String g = geometry.endsWith("!") ? geometry.substring(0, geometry.length() - 1) : geometry;
        int x = g.indexOf('x');
        String w = x < 0 ? g : g.substring(0, x);
        String h = x < 0 ? "" : g.substring(x + 1);
        double width = parseSide(w, bitmap.getWidth());
        double height = parseSide(h, bitmap.getHeight());
        if (width <= 0 && height <= 0) {
            return bitmap;
        }
        if (width <= 0) {
            width = bitmap.getWidth() * height / bitmap.getHeight();
        } else if (height <= 0) {
            height = bitmap.getHeight() * width / bitmap.getWidth();
        }
        int newWidth = Math.max(1, (int) Math.round(width));
        int newHeight = Math.max(1, (int) Math.round(height));
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }
        // Sampling takes the nearest pixel, without smoothing.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * One side of a geometry in pixels; 0 when left out.
     */
    private static double parseSide(String side, int current) {
        if (side.isEmpty()) {
            return 0;
        }
        if (side.endsWith("%")) {
            return current * Double.parseDouble(stripPercent(side)) / 100d;
        }
        return Double.parseDouble(side);
    }

    private static Bitmap transform(Bitmap bitmap, float scaleX, float scaleY, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
