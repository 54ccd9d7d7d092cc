package app.model;

import com.alibaba.fastjson.JSONObject;

/**
 * What a redeemed code gave the account: VIP days and score, each null when the reply has none.
 */
public class RedeemResult {
    private Integer vipDays;
    private Integer score;

    public RedeemResult(JSONObject data) {
        if (data != null) {
            vipDays = data.getInteger("vipDays");
            score = data.getInteger("score");
        }
    }

    public Integer getVipDays() {
        return vipDays;
    }

    public Integer getScore() {
        return score;
    }
}
