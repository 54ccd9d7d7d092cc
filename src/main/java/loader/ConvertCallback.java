package loader;

import java.io.File;

/**
 * Starts and stops the Wi-Fi transfer of a folder.
 */
public interface ConvertCallback {
    /**
     * Serves rootDir on port.
     */
    public void startServer(File rootDir, int port);

    public void stopServer();
}
