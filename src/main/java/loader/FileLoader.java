package loader;

import model.FileItem;

/**
 * Lists the files of a folder and fills in media details of single files.
 */
public interface FileLoader {
    /**
     * Lists every file under path; the result goes to the implementation's listener.
     */
    public void loadFiles(String path);

    /**
     * Fills in size, duration and cover of an audio or video item. Blocks; call it off the UI
     * thread.
     */
    public void loadMediaInfo(FileItem file);
}
