/*
 * Defines the storage access, media loading, metadata and folder scanning operations a picker
 * uses.
 */
package app.filepick;

import media.MediaItem;

public interface FileSource
{
    boolean hasPermission();
    void loadMediaStore(String[] types);
    void fillMetadata(MediaItem item);
    void scanFolder(String[] exts, String root, String[] excludeTokens);
}
