package model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A media task of the API server (/api/image/proccess, /api/mediatask/list): what was asked
 * (action, input paths), its status (CREATING, READY, PROCESSING, DONE, SUCCESS, FAILD, CANCEL,
 * DELETED) and, once done, its output files (objects with path, url, shareCode, width, height,
 * size, modified and expired).
 */
public class MediaTask {

    private Long id;
    private String action;
    private String status;
    private List<String> inputs = new ArrayList<>();
    private List<JSONObject> outputs = new ArrayList<>();
    private Date createTime;

    public MediaTask(JSONObject data) {
        id = data.getLong("id");
        action = data.getString("action");
        status = data.getString("status");
        JSONArray inputArray = data.getJSONArray("inputs");
        if (inputArray != null) {
            for (int i = 0; i < inputArray.size(); i++) {
                inputs.add(inputArray.getString(i));
            }
        }
        JSONArray outputArray = data.getJSONArray("outputs");
        if (outputArray != null) {
            for (int i = 0; i < outputArray.size(); i++) {
                outputs.add(outputArray.getJSONObject(i));
            }
        }
        createTime = data.getDate("created");
    }

    public Long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getInputs() {
        return inputs;
    }

    public List<JSONObject> getOutputs() {
        return outputs;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
