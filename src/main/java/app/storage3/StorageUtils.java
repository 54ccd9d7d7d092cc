/*
 * Resolves where the app keeps its files and builds paths for output files. Each folder getter
 * uses a fixed subfolder of the app's private files directory and creates it on demand.
 * getRootPath uses isUseInAppStorage, which reads encrypted preferences, to choose between a
 * private root and a public Downloads root, and marks the chosen root with a .nomedia file.
 * buildOutputFileWithSuffix places outputs in a per-day folder under that root, and
 * migrateLegacyDirs uses moveDirContents on a background executor to fold older folders into the
 * current roots. A static config map, filled by loadConfig from an encrypted asset, is read
 * through lookupConfig.
 */
package app.storage3;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;

import crypto.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util2.AppUtils;
import app.util2.UriFileUtils;

import app.model.ExternalFile;

import storage.dao.RecordDao;

public abstract class StorageUtils {
    /**
     * Shared by setConfig and lookupConfig, and null until loadConfig succeeds, so lookups made
     * before then return null.
     */
    private static Map config = null;

    /**
     * Eight palette colors, parsed once when the class loads; extColors cycles through them.
     */
    public static final int[] colors = {Color.parseColor("#1abc9c")
            , Color.parseColor("#2ecc71")
            , Color.parseColor("#3498db")
            , Color.parseColor("#9b59b6")
            , Color.parseColor("#34495e")
            , Color.parseColor("#f1c40f")
            , Color.parseColor("#e67e22")
            , Color.parseColor("#e74c3c")};

    // Each extension gets the next color in turn, based on the map size at insertion time
    public static final Map<String, Integer> extColors = new HashMap<String, Integer>() {
        {
            // Worked example: "" goes in at size 0 and gets colors[0], HEIC goes in at size 8 and
            // gets colors[8 % 8] = colors[0], ICO at size 10 gets colors[2], and SVG at size 16
            // wraps to colors[0]. The keys are uppercase, so a lookup only hits with an uppercased
            // extension, and "" covers names without one.
            this.put("", colors[this.size() % colors.length]);
            this.put("JPG", colors[this.size() % colors.length]);
            this.put("PNG", colors[this.size() % colors.length]);
            this.put("GIF", colors[this.size() % colors.length]);
            this.put("JPEG", colors[this.size() % colors.length]);
            this.put("BMP", colors[this.size() % colors.length]);
            this.put("WEBP", colors[this.size() % colors.length]);
            this.put("HDRI", colors[this.size() % colors.length]);
            this.put("HEIC", colors[this.size() % colors.length]);
            this.put("APNG", colors[this.size() % colors.length]);
            this.put("ICO", colors[this.size() % colors.length]);
            this.put("TIF", colors[this.size() % colors.length]);
            this.put("PCX", colors[this.size() % colors.length]);
            this.put("TGA", colors[this.size() % colors.length]);
            this.put("EXIF", colors[this.size() % colors.length]);
            this.put("FPX", colors[this.size() % colors.length]);
            this.put("SVG", colors[this.size() % colors.length]);
        }
    };

    /**
     * Creates an empty .nomedia marker, which tells Android's media scanner to skip the folder.
     * Failures are only printed, so the caller carries on without the marker.
     */
    private static void createNoMediaFile(String dirPath) {
        File nomediaFile = new File(dirPath + "/" + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every folder getter here works the same way: a fixed subfolder of getFilesDir(), created
     * with mkdirs when it is missing. The mkdirs result is ignored, so the File is returned even
     * when creation failed.
     */
    public static File getArchiveDir(Context context) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + "archive");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCoverCacheDir(Context context) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + "cover_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getMetaCacheDir(Context context) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + "meta_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getImportsDir(Context context) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + "imports");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Nested under the imports folder; getImportsDir runs first and creates the parent.
     */
    public static File getImportImagesDir(Context context) {
        File dir = new File(getImportsDir(context).getAbsolutePath() + "/" + "imgs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The two root builders only compute paths and create nothing; getRootPath creates the folder.
     * The external root sits in the public Downloads directory.
     */
    public static String getInternalRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + "photo_compressor_files";
    }

    public static String getExternalRootPath(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "photo_compressor_files";
    }

    /**
     * Each call re-reads the storage preference, creates the root if needed and checks the
     * .nomedia marker, so it touches disk every time.
     */
    public static String getRootPath(Context context) {
        String ret;
        if (isUseInAppStorage(context)) {
            ret = getInternalRootPath(context);
        } else {
            ret = getExternalRootPath(context);
        }
        File rootDir = new File(ret);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        createNoMediaFile(ret);
        return ret;
    }

    /**
     * Returns null for an empty key, when no config is loaded, or when the key is absent;
     * otherwise it returns the value's toString().
     */
    public static String lookupConfig(String key) {
        if (TextUtils2.hasEmpty(key)) {
            return null;
        }
        if (config != null && config.containsKey(key)) {
            return config.get(key).toString();
        }
        return null;
    }

    public static File getUriFileCacheDir(Context context) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + "uri_file_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void loadConfig(Context context) {
        try {
            // Reads the asset as UTF-8 text, decrypts it with BunkerCrypto and parses it as a JSON
            // object. Any failure is only printed and leaves the previous config in place, which
            // is null on the first call.
            String cs = BunkerCrypto.decryptToBase64(FileUtils.readString(context.getAssets().open("_ecripts"), "UTF-8"));
            setConfig(JSON.parseObject(cs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Defaults to in-app storage when no start time is stored or from the cut-over date on,
    // unless external storage mode is forced; an explicit user preference wins
    public static boolean isUseInAppStorage(Context context) {
        // -1 when no start time is stored, which makes the dataStartTime <= 0 test true.
        long dataStartTime = EncryptedPrefs.getInstance(context).getLong("pref_istt", -1L);
        String currentDate = TextUtils2.formatDate(new Date(), "yyyy-MM-dd");
        // yyyy-MM-dd strings are fixed-width and zero-padded from year down to day, so comparing
        // them as text orders them by date; a result <= 0 means today is on or after the fixed
        // date.
        boolean useInAppStorage = dataStartTime <= 0 || "2023-11-29".compareToIgnoreCase(currentDate) <= 0;
        if (AppUtils.isExternalStorageMode()) {
            useInAppStorage = false;
        }
        // With no stored preference and a stored start time, the default depends on today's date,
        // so getRootPath can point at a different root from one day to the next.
        return EncryptedPrefs.getInstance(context).getBoolean("PREF_KEY_USE_IN_APP_STORAGE", useInAppStorage);
    }

    public static File buildOutputFile(Context context, String inputFileName, String outputFileExt) {
        // Same naming rules as buildOutputFileWithSuffix, with no suffix added.
        return buildOutputFileWithSuffix(context, inputFileName, null, outputFileExt);
    }

    public static File buildOutputFileWithSuffix(Context context, String inputFileName, String suffix, String outputFileExt) {
        // Timestamps are on when the preference has never been set.
        boolean addTimestamp = EncryptedPrefs.getInstance(context).getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.TRUE);
        String targetFilePath, subDir, rootPath, targetFileExt, targetFileName;
        // An empty output extension keeps the input's extension. A given one gets a leading dot if
        // it lacks one, so "png" and ".png" give the same name.
        if (TextUtils2.hasEmpty(outputFileExt)) {
            targetFileExt = FileUtils.getExtension(inputFileName);
        } else {
            if (!outputFileExt.startsWith(".")) {
                outputFileExt = "." + outputFileExt;
            }
            targetFileExt = outputFileExt;
        }
        // inputFileName must contain a dot, or substring(0, -1) throws. Example: "photo.jpg" with
        // suffix "_small", outputFileExt "png" and timestamps on at 14:05:09 gives
        // "photo_small_140509.png" in a yyyyMMdd folder under the root.
        targetFileName = inputFileName.substring(0, inputFileName.lastIndexOf("."));
        if (TextUtils2.allNotEmpty(suffix)) {
            targetFileName += suffix;
        }
        // The timestamp has one-second resolution, so two outputs from the same input in the same
        // second get the same path, and nothing here checks for an existing file.
        if (addTimestamp) {
            targetFileName += ("_" + TextUtils2.formatDate(new Date(), "HHmmss"));
        }
        targetFileName += targetFileExt;
        // Outputs are grouped into one folder per day. getRootPath already creates the root, so
        // the exists check below normally finds it.
        subDir = TextUtils2.formatDate(new Date(), "yyyyMMdd");
        rootPath = getRootPath(context);
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File targetDir = new File(rootPath + File.separator + subDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // Only the path is built; the file itself is not created here.
        targetFilePath = targetDir.getAbsolutePath() + File.separator + targetFileName;
        return new File(targetFilePath);
    }

    /**
     * Moves by copying and then deleting, recursing into subfolders. A source file is deleted only
     * when copyFile reports success, so a failed copy leaves the original in place.
     */
    public static void moveDirContents(File fromDir, File toDir) {
        if (fromDir == null || !fromDir.exists() || !fromDir.isDirectory()) {
            return;
        }
        if (toDir == null) {
            return;
        }
        if (!toDir.exists()) {
            toDir.mkdirs();
        }
        // If toDir is an existing plain file, or mkdirs failed, nothing is moved.
        if (!toDir.isDirectory()) {
            return;
        }
        File[] files;
        files = fromDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f1 : files) {
                if (f1.isFile()) {
                    if (FileUtils.copyFile(f1, new File(toDir.getAbsolutePath() + "/" + f1.getName()))) {
                        f1.delete();
                    }
                } else {
                    moveDirContents(f1, new File(toDir.getAbsolutePath() + "/" + f1.getName()));
                }
            }
            // fromDir is removed only once it is empty, so a file whose copy failed keeps it
            // alive. Emptied subfolders are removed by the recursive calls. A source that was
            // empty from the start is left as is.
            File[] files2 = fromDir.listFiles();
            if (files2 == null || files2.length <= 0) {
                fromDir.delete();
            }
        }
    }

    public static void setConfig(Map config) {
        StorageUtils.config = config;
    }

    public static void migrateLegacyDirs(Context context) {
        // Runs off the caller's thread. Three legacy folders in private storage and three under
        // Downloads are merged into the current internal and external roots. After each move,
        // RecordDao.replaceTargetFile rewrites stored paths from the old prefix to the new one.
        // One catch covers every step, so an exception skips the migrations after it.
        AsyncExecutor.execute(() -> {
            try {
                final String internalRootPath = StorageUtils.getInternalRootPath(context);
                final String internalRootPath2 = context.getFilesDir().getAbsolutePath() + "/" + "Photo_Compressor";
                moveDirContents(new File(internalRootPath2), new File(internalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), internalRootPath2, internalRootPath);

                final String internalRootPath3 = context.getFilesDir().getAbsolutePath() + "/" + "MP3提取转换器";
                moveDirContents(new File(internalRootPath3), new File(internalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), internalRootPath3, internalRootPath);

                final String internalRootPath4 = context.getFilesDir().getAbsolutePath() + "/" + "照片壓縮工廠";
                moveDirContents(new File(internalRootPath4), new File(internalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), internalRootPath4, internalRootPath);

                // The external root is not created here; moveDirContents creates it only when a
                // legacy source folder exists.
                final String externalRootPath = getExternalRootPath(context);
                final String externalRootPath2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "Photo_Compressor";
                moveDirContents(new File(externalRootPath2), new File(externalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), externalRootPath2, externalRootPath);

                final String externalRootPath3 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "MP3提取转换器";
                moveDirContents(new File(externalRootPath3), new File(externalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), externalRootPath3, externalRootPath);

                final String externalRootPath4 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "照片壓縮工廠";
                moveDirContents(new File(externalRootPath4), new File(externalRootPath));
                RecordDao.replaceTargetFile(PCApp.getAppInstance().getDatabase(), externalRootPath4, externalRootPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The cache path is uri_file_cache/<hash of URI>/<name>, so files with the same name from
     * different URIs don't collide. An existing cached copy is returned without copying again, so
     * later changes behind the URI are not picked up.
     */
    public static File getCacheFileFor(Context context, ExternalFile externalFile) {
        String hash = HashUtils.hash(externalFile.getUri().toString());
        String cacheFilePath = getUriFileCacheDir(context).getAbsolutePath() + "/" + hash + "/" + externalFile.getName();
        File cacheFile = new File(cacheFilePath);
        // The name comes from the external file; a name containing ".." that resolves outside the
        // hash folder gets null instead of a file.
        if (!isInsideDir(cacheFile, new File(getUriFileCacheDir(context), hash))) {
            return null;
        }
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }
        if (cacheFile.exists()) return cacheFile;
        // Returns null when the copy from the URI fails.
        if (UriFileUtils.copyToFile(context, externalFile.getUri(), cacheFile, null)) {
            return cacheFile;
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The trailing separator
     * keeps "/a/b" from matching "/a/bc/x", and the folder itself does not count as inside. An
     * IOException yields false.
     */
    private static boolean isInsideDir(File file, File dir) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
