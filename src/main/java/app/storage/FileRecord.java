/*
 * Holds one stored file entry on top of BaseRecord: a date, the file on disk, its ExternalFile
 * info and an int progress, through plain getters and setters that check nothing.
 */
package app.storage;

import java.io.File;
import java.util.Date;

import app.model.ExternalFile;
import app.record.BaseRecord;

public class FileRecord extends BaseRecord {

    private Date date;
    private File file;
    private ExternalFile info;
    /**
     * No range is enforced; whatever setProgress receives is returned unchanged.
     */
    private int progress;

    public Date getDate() {
        return date;
    }

    public File getFile() {
        return file;
    }

    public ExternalFile getInfo() {
        return info;
    }

    public int getProgress() {
        return progress;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setInfo(ExternalFile info) {
        this.info = info;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
