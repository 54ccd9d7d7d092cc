package app.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * One output file of a remote task: its path on the file host (the FileCache key), the direct
 * download url when the server gives one, the share code of an earlier share, the picture's size
 * and whether the server has already removed it (expired). localPath is where this app keeps its
 * downloaded copy, null until then.
 */
public class RecordFile {

    private String remotePath;
    private String url;
    private String shareCode;
    private Integer width;
    private Integer height;
    private Long size;
    private Date modifiedTime;
    private boolean missing;
    private String localPath;

    public RecordFile(JSONObject data) {
        remotePath = data.getString("path");
        url = data.getString("url");
        shareCode = data.getString("shareCode");
        width = data.getInteger("width");
        height = data.getInteger("height");
        size = data.getLong("size");
        modifiedTime = data.getDate("modified");
        missing = data.getBooleanValue("expired");
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getUrl() {
        return url;
    }

    public String getShareCode() {
        return shareCode;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Long getSize() {
        return size;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public boolean isMissing() {
        return missing;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
