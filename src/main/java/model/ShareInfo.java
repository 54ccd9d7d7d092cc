package model;

import com.alibaba.fastjson.JSONObject;

/**
 * A share link of an uploaded file, as the API server returns it
 * (/api/mediatask/output/find/md5, /api/mediatask/output/create/share): the file code that the
 * mini-program landing page opens.
 */
public class ShareInfo {

    private String fileCode;

    public ShareInfo(JSONObject data) {
        fileCode = data.getString("fileCode");
    }

    public String getFileCode() {
        return fileCode;
    }
}
