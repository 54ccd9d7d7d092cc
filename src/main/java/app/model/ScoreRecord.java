package app.model;

import com.alibaba.fastjson.JSONObject;

import adapter.BaseListAdapter;

import java.util.Date;

/**
 * A row of the score list. Type 0 is a record from the server (what changed the score, by how much
 * and when); the list also builds rows of type 1 (an ad) and 2 ("more").
 */
public class ScoreRecord implements BaseListAdapter.ItemKind {
    private final int type;
    private String info;
    private int score;
    private long time;

    public ScoreRecord(int type) {
        this.type = type;
    }

    public ScoreRecord(JSONObject data) {
        this.type = 0;
        this.info = data.getString("info");
        this.score = data.getIntValue("score");
        Date created = data.getDate("created");
        this.time = created == null ? 0L : created.getTime();
    }

    public int getType() {
        return type;
    }

    /**
     * The row kind in the score list is the record's type.
     */
    @Override
    public int getKind() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public int getScore() {
        return score;
    }

    public long getTime() {
        return time;
    }
}
