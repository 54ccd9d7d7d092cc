package app.util;

import java.io.Closeable;

public abstract class CloseUtils {

    /**
     * Closes the stream, cursor or other Closeable. A null argument is ignored, and an error while
     * closing is printed, not thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
