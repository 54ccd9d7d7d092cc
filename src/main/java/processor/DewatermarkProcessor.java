package processor;

import java.io.File;

/**
 * Removes a watermark on the server: the source and a mask (white where to remove, black
 * elsewhere, the source's size) are uploaded and a removal task is created for them.
 */
public interface DewatermarkProcessor {
    void process(File sourceFile, File maskFile);
}
