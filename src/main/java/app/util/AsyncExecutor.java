package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncExecutor {
    private static volatile ExecutorService executor;

    static {
        resize(4);
    }

    /**
     * This replaces the shared pool, and tasks already submitted stay on the previous one, which
     * then shuts down once they are done.
     */
    public static void resize(int size) {
        ExecutorService previous = executor;
        executor = Executors.newFixedThreadPool(size);
        if (previous != null) {
            previous.shutdown();
        }
    }

    public static void execute(Runnable run) {
        executor.submit(run);
    }
}
