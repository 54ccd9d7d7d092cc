/*
 * Saves CropTask items on the shared AsyncExecutor pool and reports start, per-item progress and
 * final success/error/total counts to the SaveView. The subclass's saveItem does the actual
 * writing. saveImage then marks the task, writes or updates its RecordDao row and may register the
 * output with the media scanner. save handles one task. saveAll walks a list and checks the
 * cancelled flag before each item, so cancel only takes effect between items. All view callbacks
 * except the null and empty-input early exits run on a pool thread, not the caller's.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import net.renrofen.BasePresenter;

import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util2.AppUtils;

import contract.SavePresenter;

import model.CropTask;

import plugins.statistics.Analytics;

import storage.dao.RecordDao;

import view.SaveView;

import java.io.File;
import java.util.Date;
import java.util.List;

public abstract class SaveImageTask extends BasePresenter implements SavePresenter {
    protected PCApp app;
    private SaveView saveView;
    private RecordDao recordStore = null;
    private boolean running = false;
    /**
     * Volatile because cancel is called from another thread while the saveAll loop reads the flag
     * on a pool thread.
     */
    private volatile boolean cancelled = false;

    public SaveImageTask(PCApp app, SaveView view) {
        super(app, view);
        this.app = app;
        this.saveView = view;
        this.recordStore = new RecordDao(app.getApplicationContext(), app.getDatabase());
    }

    @Override
    public void cancel() {
        // Nothing in progress is interrupted; the item being saved finishes, and every later item
        // in the saveAll loop is counted as an error. The single-item save never reads this flag.
        cancelled = true;
        Analytics.getInstance().logEvent(app, "app_030");
    }

    @Override
    public void save(final CropTask taskInfo) {
        // A null task is reported at once on the caller's thread as one failure out of one.
        if (taskInfo == null) {
            saveView.onSaveFinished(0, 1, 1);
            return;
        }
        AsyncExecutor.execute(() -> {
            saveView.onSaveStart(1);
            saveView.onSaveProgress(1, 1);

            boolean b = saveImage(taskInfo);
            if (b) {
                saveView.onSaveFinished(1, 0, 1);
            } else {
                saveView.onSaveFinished(0, 1, 1);
                Analytics.getInstance().logEvent(app, "app_026");
            }
        });
    }

    @Override
    public void saveAll(final List infos) {
        // A null or empty list finishes synchronously with (0, 0, 0), and no pool work is
        // submitted.
        if (infos != null && infos.size() > 0) {
            running = true;
            // Cleared before the loop starts, so a cancel from an earlier batch does not skip this
            // one.
            cancelled = false;
            Analytics.getInstance().logEvent(app, "app_029");
            AsyncExecutor.execute(() -> {
                saveView.onSaveStart(infos.size());
                int succCnt = 0;
                int errorCnt = 0;
                int totalCnt = infos.size();
                for (int i = 0; i < totalCnt; i++) {
                    saveView.onSaveProgress(i + 1, totalCnt);
                    CropTask itemTask = (CropTask) infos.get(i);
                    // Progress is still reported for skipped items. For example, with 5 items and
                    // a cancel arriving while item 2 is saving, a successful item 2 gives succCnt
                    // 2 and errorCnt 3 out of 5.
                    if (cancelled) {
                        errorCnt++;
                    } else {
                        boolean b = saveImage(itemTask);
                        if (b) {
                            succCnt++;
                        } else {
                            errorCnt++;
                        }
                    }
                }
                running = false;
                saveView.onSaveFinished(succCnt, errorCnt, totalCnt);
            });
        } else {
            saveView.onSaveFinished(0, 0, 0);
        }
    }

    /**
     * Returns the subclass's result unchanged. On success it sets status 4, stamps the update time
     * and writes the record. On failure it sets status 5 and removes any partly written output
     * file.
     */
    private boolean saveImage(CropTask taskInfo) {
        File outFile = taskInfo.getOutputFile();
        boolean b = saveItem(taskInfo);
        if (b) {
            taskInfo.setStatus(4);
            taskInfo.setUpdateTime(new Date());
            // A task that already has a record key only gets its stored created time refreshed.
            // Only tasks without a key are added as new rows and may be sent to the album.
            if (taskInfo.getRecordKey() != null) {
                recordStore.updateCreatedTime(taskInfo.getRecordKey(), taskInfo.getCreateTime().getTime());
            } else {
                recordStore.add(taskInfo);

                // When the preference has never been set, it reads as true, so new saves go to the
                // album by default.
                if (EncryptedPrefs.getInstance(app).getBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", Boolean.TRUE)) {
                    addToAlbum(taskInfo.getOutputFile());
                }
            }
            Analytics.getInstance().logEvent(app, "app_027");
        } else {
            taskInfo.setStatus(5);
            if (FileUtils.exists(outFile)) {
                FileUtils.delete(outFile);
            }
            Analytics.getInstance().logEvent(app, "app_028");
        }

        return b;
    }

    protected abstract boolean saveItem(CropTask taskInfo);

    /**
     * Only existing files whose names pass the image, video or audio name checks are handed to the
     * media scan; anything else is ignored without a signal.
     */
    public void addToAlbum(File file) {
        if (FileUtils.exists(file)) {
            String fn = file.getName();
            if (FileUtils.isImageName(fn) || FileUtils.isVideoName(fn) || FileUtils.isAudioName(fn)) {
                AppUtils.scanMediaFile(app, file);
            }
        }
    }
}
