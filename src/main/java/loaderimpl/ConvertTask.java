/*
 * Turns the ConvertCallback start and stop calls into work on a single ConvertWorker and reports
 * each outcome to the StateListener: onCount with the port after a successful start, and onFinish
 * after a failed start or any stop.
 */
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
    private ConvertWorker server = null;

    public ConvertTask(AppContextHolder appContext, StateListener listener) {
        this.listener = listener;
        this.appContext = appContext;
    }

    @Override
    public void startServer(File rootDir, int port) {
        // Stopping the old worker first means a task holds only one worker, so calling startServer
        // again with a new port replaces the earlier worker.
        if (server != null) {
            server.stop();
        }
        server = new ConvertWorker(appContext, port, rootDir);
        try {
            server.start();
            // Reached only if start() returns normally; an IOException reports onFinish instead.
            listener.onCount(port);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFinish();
        }
    }

    @Override
    public void stopServer() {
        // A stop with no worker still reports onFinish, so the listener hears it on every stop
        // call.
        if (server == null) {
            listener.onFinish();
            return;
        }
        server.stop();
        listener.onFinish();
        // Clearing the field lets the next startServer skip its stop step.
        server = null;
    }
}
