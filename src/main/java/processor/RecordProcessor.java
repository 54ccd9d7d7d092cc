package processor;

import java.util.List;

import app.storage.FileRecord;

/**
 * The local records: listing them, zipping some for sharing, and clearing them.
 */
public interface RecordProcessor {
    void exportZip(List<FileRecord> records);

    void loadHistory();

    void deleteHistory(boolean deleteFile);
}
