/*
 * Stand-in for the app's API server (see ApiServer): accounts and scores. Login is a plain stand-in:
 * anonymous login creates an account with a new token, token login finds it again. Scores come from
 * the daily sign-in and paid orders; no redeem codes are issued.
 */
package apiserver;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    static final int CHECKIN_SCORE = 10;
    static final int REWARD_AD_SCORE = 5;
    private static final int PAGE_SIZE = 20;

    static final class Account {
        final long id;
        final String token;
        final long created = System.currentTimeMillis();
        int score;
        Long vipExpireAt;
        String pushToken;
        LocalDate lastSignIn;
        long lastPing;
        final List<JSONObject> scoreRecords = new ArrayList<>();

        Account(long id, String token) {
            this.id = id;
            this.token = token;
        }

        boolean isVip() {
            return vipExpireAt != null && vipExpireAt > System.currentTimeMillis();
        }

        /** The user object the login, token and info calls return (the keys user.UserInfo reads). */
        JSONObject toJson() {
            JSONObject json = new JSONObject(true);
            json.put("id", id);
            json.put("token", token);
            // Anonymous accounts have no sign-in name.
            json.put("account", "");
            json.put("nick", "Guest " + id);
            json.put("score", score);
            json.put("vipExpireAt", vipExpireAt);
            json.put("checkedIn", LocalDate.now().equals(lastSignIn));
            json.put("checkinScore", CHECKIN_SCORE);
            json.put("rewardAdScore", REWARD_AD_SCORE);
            json.put("deviceToken", pushToken);
            json.put("created", created);
            return json;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> byId = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private long nextAccountId = 10001;
    private long nextRecordId = 1;

    void register(Map<String, ApiServer.Endpoint> api) {
        api.put("/api/app/account/login/anonymous", call -> create().toJson());
        api.put("/api/app/account/login/token", this::loginByToken);
        api.put("/api/app/account/info", call -> call.account().toJson());
        api.put("/api/app/account/sync/push/token", this::syncPushToken);
        api.put("/api/app/account/signin", this::signIn);
        api.put("/api/app/account/ping2", this::ping);
        api.put("/api/app/account/unregister", this::unregister);
        api.put("/api/app/account/score/list", this::scoreList);
        api.put("/api/app/score/deduct", this::deductScore);
        api.put("/api/app/account/redeem", this::redeem);
        // The app asks without its token (AccountManager.fetchTicket): the ticket goes to the device that asks.
        api.put("/api/app/account/ticket", call -> "TK" + randomHex(16));
        api.put("/api/infra/sfid/random", this::randomSfid);
        api.put("/api/app/account/feedback", this::feedback);
    }

    Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    boolean expire(String token) {
        return token != null && byToken.remove(token) != null;
    }

    Account byId(Long id) {
        return id == null ? null : byId.get(id);
    }

    List<JSONObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** Adds (or, negative, takes) score and records it in the account's score list. */
    void addScore(Account account, int score, String info) {
        account.score += score;
        JSONObject record = new JSONObject(true);
        record.put("id", nextRecordId++);
        record.put("score", score);
        record.put("info", info);
        record.put("created", System.currentTimeMillis());
        account.scoreRecords.add(0, record);
    }

    private Account create() {
        Account account = new Account(nextAccountId++, randomHex(32));
        byId.put(account.id, account);
        byToken.put(account.token, account);
        return account;
    }

    private Object loginByToken(ApiServer.Call call) {
        Account account = byToken(call.string("token"));
        Long accountId = call.number("accountId");
        if (account == null || (accountId != null && accountId != account.id)) {
            throw new ApiServer.ApiError(100003, "session expired");
        }
        return account.toJson();
    }

    private Object syncPushToken(ApiServer.Call call) {
        call.account().pushToken = call.string("deviceToken");
        return null;
    }

    private Object signIn(ApiServer.Call call) {
        Account account = call.account();
        LocalDate today = LocalDate.now();
        if (today.equals(account.lastSignIn)) {
            throw new ApiServer.ApiError(100004, "already signed in today");
        }
        account.lastSignIn = today;
        addScore(account, CHECKIN_SCORE, "Daily sign-in");
        return account.toJson();
    }

    private Object ping(ApiServer.Call call) {
        call.account().lastPing = System.currentTimeMillis();
        return null;
    }

    private Object unregister(ApiServer.Call call) {
        Account account = byToken(call.string("token"));
        if (account == null) {
            account = call.account();
        }
        byId.remove(account.id);
        byToken.remove(account.token);
        return null;
    }

    private Object scoreList(ApiServer.Call call) {
        Long page = call.number("page");
        return ApiServer.page(call.account().scoreRecords, page == null ? 0 : page.intValue(), PAGE_SIZE);
    }

    private Object deductScore(ApiServer.Call call) {
        Account account = call.account();
        Long score = call.number("score");
        if (score == null || score <= 0) {
            throw new ApiServer.ApiError(100001, "bad score");
        }
        if (account.score < score) {
            throw new ApiServer.ApiError(100003, "not enough score");
        }
        String info = call.string("info");
        addScore(account, -score.intValue(), info == null ? "Score used" : info);
        return null;
    }

    private Object redeem(ApiServer.Call call) {
        call.account();
        // The stand-in issues no redeem codes, so every code is unknown.
        throw new ApiServer.ApiError(100016, "invalid code");
    }

    private Object randomSfid(ApiServer.Call call) {
        // "decimal" asks for a decimal id; otherwise a hex one.
        long id = (System.currentTimeMillis() << 20) | random.nextInt(1 << 20);
        return call.body.getBooleanValue("decimal") ? Long.toString(id) : Long.toHexString(id);
    }

    private Object feedback(ApiServer.Call call) {
        if (call.string("content") == null || call.string("content").trim().isEmpty()) {
            throw new ApiServer.ApiError(100001, "empty feedback");
        }
        JSONObject feedback = new JSONObject(true);
        Account account = byToken(call.token);
        feedback.put("accountId", account == null ? null : account.id);
        feedback.put("content", call.string("content"));
        feedback.put("contact", call.string("contact"));
        feedback.put("time", System.currentTimeMillis());
        feedbacks.add(feedback);
        return null;
    }

    String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
