package app.model;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import adapter.BaseListAdapter;
import model.MediaTask;

/**
 * One row of the remote record list. Kind 0 is a task of the API server with its inputs and
 * output files, kind 1 a title row (its title shown), kind 2 an ad row and kind 3 the footer.
 */
public class Record implements BaseListAdapter.ItemKind {

    private final int kind;
    private String title;
    private Long id;
    private String action;
    private String status;
    private Date createTime;
    private List<RecordInput> inputs = new ArrayList<>();
    private List<RecordFile> files = new ArrayList<>();

    /**
     * A title, ad or footer row; title is shown by title rows only.
     */
    public Record(int kind, String title) {
        this.kind = kind;
        this.title = title;
    }

    /**
     * The row of a server task.
     */
    public Record(MediaTask task) {
        this.kind = 0;
        this.id = task.getId();
        this.action = task.getAction();
        this.status = task.getStatus();
        this.createTime = task.getCreateTime();
        for (String path : task.getInputs()) {
            inputs.add(new RecordInput(path));
        }
        for (JSONObject output : task.getOutputs()) {
            files.add(new RecordFile(output));
        }
    }

    /**
     * The label of the record's task type, e.g. "Watermark removal"; null for a type this app
     * does not name.
     */
    public static String getTypeLabel(Context context, Record record) {
        if ("IMAGE_DEWATERMARK".equalsIgnoreCase(record.getAction())) {
            return context.getString(R.string.rt_dewatermark);
        }
        return null;
    }

    @Override
    public int getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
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

    public Date getCreateTime() {
        return createTime;
    }

    public List<RecordInput> getInputs() {
        return inputs;
    }

    public List<RecordFile> getFiles() {
        return files;
    }

    /**
     * A task run on more than one input.
     */
    public boolean isBatch() {
        return inputs.size() > 1;
    }
}
