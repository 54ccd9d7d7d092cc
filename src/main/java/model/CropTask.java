package model;

import java.io.File;
import java.util.Date;

import app.storage.FileRecord;

/**
 * One image job of the tools (crop, flip, rotate, convert, compress): a source file turned into an
 * output file. Once saved it is kept as a record, so the output file is the record's file, its
 * create time the record's date and its record key the record's id (null until it was saved).
 * Status: 1 waiting, 2 queued, 3 working, 4 done, 5 failed.
 */
public class CropTask extends FileRecord {

    private int taskType;
    private File sourceFile;
    private int status;
    private boolean completed;
    private Date updateTime;

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public File getOutputFile() {
        return getFile();
    }

    public void setOutputFile(File outputFile) {
        setFile(outputFile);
    }

    public Date getCreateTime() {
        return getDate();
    }

    public void setCreateTime(Date createTime) {
        setDate(createTime);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The id of the record this output was saved under; null for an output not saved yet.
     */
    public Long getRecordKey() {
        return getId();
    }
}
