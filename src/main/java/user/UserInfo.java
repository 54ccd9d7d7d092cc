package user;

import com.alibaba.fastjson.JSONObject;

import app.util.TextUtils2;

import java.util.Date;

/**
 * The signed-in account, as the account API returns it ("data" of the login, token-login and
 * account-info replies). It is the server's JSON object itself, so keys without a getter (for
 * example currency_mark) stay readable through the JSONObject getters.
 *
 * Keys: id, token, account, nick, avatar, score, vipExpireAt, checkedIn, checkinScore,
 * rewardAdScore, deviceToken.
 */
public class UserInfo extends JSONObject {

    public UserInfo(JSONObject data) {
        super();
        if (data != null) {
            putAll(data);
        }
    }

    /**
     * A user is valid once the server has given it an id and a token.
     */
    public boolean isValid() {
        Long id = getId();
        return id != null && id > 0 && TextUtils2.isNotEmpty(getToken());
    }

    public Long getId() {
        return getLong("id");
    }

    public Long getAccountId() {
        return getId();
    }

    public Long getUserId() {
        return getId();
    }

    public String getToken() {
        return getString("token");
    }

    /**
     * The name the account signs in with (e-mail, phone or user name); empty for anonymous
     * accounts.
     */
    public String getAccount() {
        return getString("account");
    }

    public String getNick() {
        return getString("nick");
    }

    public String getNickname() {
        return getNick();
    }

    public String getAvatar() {
        return getString("avatar");
    }

    public String getAvatarUrl() {
        return getAvatar();
    }

    public int getScore() {
        return getIntValue("score");
    }

    /**
     * End of the VIP period, null when the account never had one.
     */
    public Date getExpireAt() {
        return getDate("vipExpireAt");
    }

    /**
     * The VIP end date as yyyy-MM-dd, or "" when there is none.
     */
    public String getVipExpireDate() {
        Date expireAt = getExpireAt();
        return expireAt == null ? "" : TextUtils2.formatDate(expireAt, "yyyy-MM-dd");
    }

    /**
     * VIP while the VIP period has not ended.
     */
    public boolean isVip() {
        Date expireAt = getExpireAt();
        return expireAt != null && expireAt.getTime() > System.currentTimeMillis();
    }

    public boolean getHyEnable() {
        return isVip();
    }

    /**
     * Whether the account has already checked in (signed in for its daily score) today.
     */
    public boolean isCheckedIn() {
        return getBooleanValue("checkedIn");
    }

    public boolean isSignedInToday() {
        return isCheckedIn();
    }

    public int getCheckinScore() {
        return getIntValue("checkinScore");
    }

    public int getSignInScore() {
        return getCheckinScore();
    }

    public int getRewardAdScore() {
        return getIntValue("rewardAdScore");
    }

    /**
     * The push token the server holds for this account (last sent through sync/push/token).
     */
    public String getSessionId() {
        return getString("deviceToken");
    }

    public String getPushToken() {
        return getSessionId();
    }
}
