package loader;

import java.io.File;

/**
 * Starts and stops the Wi-Fi transfer of a folder.
 */
public interface ConvertCallback {
    /**
     * Serves destDir on port startCount.
     */
    public void startConvert(File destDir, int startCount);

    public void cancelConvert();
}
