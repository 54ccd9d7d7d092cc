package loaderimpl;

import app.util2.ConvertWorker;

import app.base.AppContextHolder;

import callback.listeners.StateListener;

import loader.ConvertCallback;

import java.io.File;
import java.io.IOException;

public class ConvertTask implements ConvertCallback {

    private AppContextHolder appContext;
    private StateListener listener;
    private ConvertWorker currentTask = null;

    public ConvertTask(AppContextHolder appContext, StateListener listener) {
        this.listener = listener;
        this.appContext = appContext;
    }

    @Override
    public void startConvert(File destDir, int startCount) {
        // Only one worker is kept; starting again cancels the previous one first.
        if (currentTask != null) {
            currentTask.cancel();
        }
        currentTask = new ConvertWorker(appContext, startCount, destDir);
        try {
            currentTask.convert();
            // Reached only if convert() returns normally; an IOException reports onFinish instead.
            listener.onCount(startCount);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFinish();
        }
    }

    @Override
    public void cancelConvert() {
        // onFinish fires even when nothing is running.
        if (currentTask == null) {
            listener.onFinish();
            return;
        }
        currentTask.cancel();
        listener.onFinish();
        currentTask = null;
    }
}
