/*
 * Writes the registered source files and directories into one ZIP file at the target path. It
 * reports an entry counter before each entry and a single success or failure at the end. compress
 * runs on the caller's thread, and compressAsync runs the same method on the AsyncExecutor pool,
 * so listeners fire on that pool thread. The running counters are instance fields, reset at the
 * start of every compress.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
    private List<File> sources = new ArrayList<>();
    private File target = null;
    private ProgressListener progressListener;
    private CompletionListener completionListener;

    private int entryCount = 0;
    private int totalCount = 0;

    /**
     * Recurses into directories with a growing base path. Every entry name starts with "/", so a
     * source directory "photos" holding "a.jpg" yields "/photos/a.jpg". A directory with no
     * children becomes a single entry ending in "/".
     */
    private void addToZip(File file, ZipOutputStream zos, byte[] buffer, String basePath) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] tempList = file.listFiles();
            if (tempList != null && tempList.length > 0) {
                // A non-empty directory is replaced in the total by its children. For example, one
                // source directory with 3 files gives 1 + (3 - 1) = 3 progress steps.
                totalCount += tempList.length - 1;
                String path = basePath + "/" + file.getName();
                for (File f : tempList) {
                    addToZip(f, zos, buffer, path);
                }
            } else {
                if (progressListener != null) {
                    // Progress is reported before the entry is written, so the last call means the
                    // final entry has started, not finished.
                    progressListener.onProgress(++entryCount, totalCount);
                }
                String name = basePath + "/" + file.getName() + "/";
                ZipEntry entry = new ZipEntry(name);
                zos.putNextEntry(entry);
                zos.closeEntry();
            }
        } else {
            if (progressListener != null) {
                progressListener.onProgress(++entryCount, totalCount);
            }
            String name = basePath + "/" + file.getName();
            ZipEntry entry = new ZipEntry(name);
            zos.putNextEntry(entry);
            // The stream is closed in finally even if a read or write fails partway through the
            // entry.
            InputStream is = new FileInputStream(file);
            try {
                int len;
                while ((len = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
            } finally {
                CloseUtils.closeQuietly(is);
            }
        }
    }

    public void addSource(File file) {
        // Missing or null paths are dropped here, although a file removed later is skipped
        // silently inside addToZip.
        if (file != null && file.exists()) {
            sources.add(file);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setTarget(File zipFile) {
        this.target = zipFile;
    }

    public void compressAsync() {
        AsyncExecutor.execute(this::compress);
    }

    public void compress() {
        boolean result = false;
        // With no target, the completion listener gets a failure at once and nothing is written.
        if (target == null) {
            if (completionListener != null) {
                completionListener.onCompleted(false, null);
            }
            return;
        } else if (target.getParentFile() != null && !target.getParentFile().exists()) {
            // Missing parent directories are created so the output stream can open the target.
            target.getParentFile().mkdirs();
        }

        ZipOutputStream zos = null;
        try {
            entryCount = 0;
            totalCount = sources.size();
            zos = new ZipOutputStream(new FileOutputStream(target));
            byte[] buffer = new byte[8192];

            for (File source : sources) {
                addToZip(source, zos, buffer, "");
            }
            // Closing writes the central directory, so a failure here fails the archive.
            zos.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure removes the partial archive, and the listener then gets false and a null
            // file.
            if (target.exists()) {
                target.delete();
            }
        } finally {
            if (zos != null) {
                CloseUtils.closeQuietly(zos);
            }
        }
        if (completionListener != null) {
            completionListener.onCompleted(result, result ? target : null);
        }
    }

    public interface ProgressListener {
        void onProgress(int current, int total);
    }

    public interface CompletionListener {
        void onCompleted(boolean success, File file);
    }
}
