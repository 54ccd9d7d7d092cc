/*
 * Lists files under a directory tree in parallel and reports them once through a callback. Each
 * directory becomes a ScanTask on one shared pool, and that task submits a new task for every
 * subdirectory it finds. All tasks of one scan share a single results list and an AtomicInteger
 * count of unfinished tasks. Whichever task brings the count to zero calls the callback, on a pool
 * thread. Exclude prefixes and suffixes are lower-cased and trimmed once in scan, and each path is
 * normalised the same way before comparing.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FileScanner {
    /**
     * Every scan shares these six threads, so a large tree can delay other scans queued behind it.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(6);

    public interface ScanCallback {
        void onScanned(List files);
    }

    public static void scan(File file, String[] excludePaths, String[] suffixArr, ScanCallback callback) {
        AtomicInteger pending = new AtomicInteger(0);
        // A null or empty suffix array leaves this set empty, and then no entry matches. A "*"
        // entry matches every file and directory.
        Set suffixSet = new HashSet();
        if (suffixArr != null) {
            for (String suffix : suffixArr) {
                suffixSet.add(suffix.toLowerCase().trim());
            }
        }
        Set excludeSet = new HashSet();
        if (excludePaths != null) {
            for (String excludePath : excludePaths) {
                excludeSet.add(excludePath.toLowerCase().trim());
            }
        }
        // Counts the root task before submitting it, so the counter cannot reach zero before any
        // work exists.
        pending.incrementAndGet();
        executor.submit(new ScanTask(file, excludeSet, suffixSet, new ArrayList(), pending, callback));
    }

    private static class ScanTask implements Runnable {
        private Set excludePrefixes;
        private Set suffixes;
        private File dir;
        private List results;
        private AtomicInteger pending;
        private ScanCallback callback;

        public ScanTask(File dir, Set excludePrefixes, Set suffixes, List results, AtomicInteger pending, ScanCallback callback) {
            this.excludePrefixes = excludePrefixes;
            this.suffixes = suffixes;
            this.dir = dir;
            this.results = results;
            this.pending = pending;
            this.callback = callback;
        }

        /**
         * Plain prefix test on the lower-cased absolute path. For example, an exclude of
         * "/sdcard/dcim" also excludes "/sdcard/dcim2". An excluded directory is neither matched
         * nor descended into.
         */
        private boolean isExcluded(File file) {
            for (Object obj : this.excludePrefixes) {
                if (file.getAbsolutePath().toLowerCase().trim().startsWith((String) obj)) {
                    return true;
                }
            }
            return false;
        }

        public void run() {
            // An unreadable or non-directory root gives null here. The task still decrements the
            // counter, so the callback gets an empty list.
            File[] listFiles = this.dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (!isExcluded(file)) {
                        if (file.isDirectory()) {
                            // The increment happens before the submit so the count stays above
                            // zero while the child is pending, even if this task finishes first.
                            this.pending.incrementAndGet();
                            FileScanner.executor.submit(new ScanTask(file, this.excludePrefixes, this.suffixes, this.results, this.pending, this.callback));
                        }
                        String path = file.toString().toLowerCase().trim();
                        // Directories are tested against the suffixes too, so a directory whose
                        // name ends with a listed suffix, or any directory under "*", is added to
                        // the results.
                        boolean matched = this.suffixes == null || this.suffixes.contains("*");
                        if (!matched) {
                            Iterator it = this.suffixes.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                } else if (path.endsWith((String) it.next())) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (matched) {
                            // Tasks on several threads add to the same list, so each add is
                            // guarded by the list's own lock.
                            synchronized (this.results) {
                                this.results.add(file);
                            }
                        }
                    }
                }
            }
            // only the task that brings the counter to zero reports the result
            if (this.pending.decrementAndGet() == 0) {
                // The list handed over is the shared results list itself, and its order depends on
                // thread timing.
                ScanCallback cb = this.callback;
                if (cb != null) {
                    cb.onScanned(this.results);
                }
            }
        }
    }
}
