/*
 * Stores and lists history items in the local database through AsyncExecutor, showing the view's
 * loading state around each read. addHistory inserts an item and then runs loadHistory, which
 * queues a second task that reads all items and passes them to the view.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import java.util.List;

import storage.dao.TemplateScaleDao;
import app.storage.MediaInfo;
import processor.TemplateProcessor;
import app.util.AsyncExecutor;
import views.TemplateView;

public class TaskHistoryPresenter extends ToolTaskBase implements TemplateProcessor {

    private TemplateView view;

    public TaskHistoryPresenter(PCApp _app, TemplateView view) {
        super(_app, view);
        this.view = view;
    }

    @Override
    public void addHistory(MediaInfo item) {
        view.showLoading();

        AsyncExecutor.execute(() -> {
            // A fresh DAO wraps the app database for each task.
            TemplateScaleDao historyDao = new TemplateScaleDao(app.getDatabase());
            historyDao.insert(item);
            loadHistory();
        });
    }

    @Override
    public void loadHistory() {
        view.showLoading();

        AsyncExecutor.execute(() -> {
            TemplateScaleDao historyDao = new TemplateScaleDao(app.getDatabase());
            List<MediaInfo> historyList = historyDao.findAll();
            view.showHistory(historyList);
            view.hideLoading();
        });
    }

}
