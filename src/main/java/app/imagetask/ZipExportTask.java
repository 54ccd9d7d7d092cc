/*
 * Manages the local file-record history: listing it, clearing it and packing chosen records into a
 * zip that is then shared. All work runs through AsyncExecutor against one RecordDao made in the
 * constructor. loadHistory and deleteHistory both end in readHistory, which sends the full list to
 * the view and hides loading. exportZip hands compression to ZipCompressor, whose listeners update
 * progress and finish by sharing the zip or showing an error.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import com.garrolix.imagetools.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import app.records.RecordListAdapter;
import app.util2.Logger;
import app.util2.ShareUtils;
import storage.dao.RecordDao;
import app.storage.FileRecord;
import processor.RecordProcessor;
import plugins.statistics.Analytics;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util.ZipCompressor;
import views.RecordView;

public class ZipExportTask extends ToolTaskBase implements RecordProcessor {

    private static final Logger logger = Logger.forClass(ZipExportTask.class);

    private RecordView view;

    private RecordDao historyDao = null;

    public ZipExportTask(PCApp _app, RecordView view) {
        super(_app, view);
        this.view = view;
        historyDao = new RecordDao(_app.getApplicationContext(), _app.getDatabase());
    }

    private void readHistory() {
        List<FileRecord> historyList = historyDao.findAll();
        view.showItems(historyList);
        view.hideLoading();
    }

    // =============公开方法

    @Override
    public void exportZip(List<FileRecord> records) {
        // Loading starts at zero of zero, before any records are counted.
        view.showLoading(app.getString(2131887833, 0, 0));

        AsyncExecutor.execute(() -> {
            // The zip goes under the archive dir in a folder named after the app, with a name
            // built from the current time in the pattern yyyy_MM_dd_HH_mm_ss followed by .zip.
            String zipPath = StorageUtils.getArchiveDir(app).getAbsolutePath() + "/" + app.getString(R.string.app_name) + "/" + TextUtils2.formatDate(new Date(), "yyyy_MM_dd_HH_mm_ss") + ".zip";
            File zipFile = new File(zipPath);
            File zipParentDir = zipFile.getParentFile();
            if (!zipParentDir.exists()) {
                zipParentDir.mkdirs();
            }
            ZipCompressor zc = new ZipCompressor();
            int cc = 0;

            for (FileRecord fr : records) {
                File file = RecordListAdapter.resolveFile(app, fr);
                // A record is packed when its own file exists or its info reports available; the
                // file added is the one resolveFile returns.
                if (FileUtils.exists(fr.getFile()) || (fr.getInfo() != null && fr.getInfo().isAvailable(app))) {
                    zc.addSource(file);
                    cc++;
                }
            }
            // With nothing to pack, no zip is written and a dialog is shown instead; the parent
            // folder may already have been made.
            if (cc <= 0) {
                view.hideLoading();
                view.showMessageDialog(2131887696, 2131887562, 2131887580);
                return;
            }

            zc.setTarget(zipFile);
            zc.setProgressListener((c, t) -> view.showLoading(app.getString(2131887833, c, t)));
            zc.setCompletionListener((success, file) -> {
                view.hideLoading();
                if (success) {
                    ShareUtils.shareFile(app, file);
                } else {
                    view.showMessageDialog(2131887020, 2131886205, 2131887580);
                }
            });
            zc.compressAsync();
        });
        // Logged on the calling thread right after queuing, whether or not the export later
        // succeeds.
        Analytics.getInstance().logEvent(app, "app_025");
    }

    @Override
    public void loadHistory() {
        view.showLoading();
        AsyncExecutor.execute(() -> {
            readHistory();
        });
    }

    @Override
    public void deleteHistory(boolean deleteFile) {
        view.showLoading();
        AsyncExecutor.execute(() -> {
            List<FileRecord> fileRecords = historyDao.findAll();
            for (int i = 0; i < fileRecords.size(); i++) {
                FileRecord fr = fileRecords.get(i);
                // Every record row is removed; deleteFile only decides whether its local file and
                // info content are removed too.
                historyDao.deleteById(fr.getId());
                if (deleteFile) {
                    if (FileUtils.exists(fr.getFile())) {
                        FileUtils.delete(fr.getFile());
                    }
                    if (fr.getInfo() != null && fr.getInfo().isAvailable(app)) {
                        fr.getInfo().delete(app);
                    }
                }
            }
            // Reloads through loadHistory, which queues another task and shows loading again.
            loadHistory();
        });
    }

}
