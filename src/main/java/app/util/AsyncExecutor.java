package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncExecutor {
    private static ExecutorService executor;

    static {
        resize(4);
    }

    /**
     * This replaces the shared pool, and tasks already submitted stay on the previous one.
     */
    public static void resize(int size) {
        executor = Executors.newFixedThreadPool(size);
    }

    public static void execute(Runnable run) {
        executor.submit(run);
    }
}
