package com.garrolix.libs.android.plugins.login;

import log.Logger;

import app.AppContext;

import account.AccountService;

import model.UserInfo;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import util.TextUtil;

public class PluginFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger logger = Logger.getLogger(PluginFirebaseMessagingService.class);

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Each received message records its data map, serialized as JSON, under the "FCM" event.
        AppContext.getInstance().recordEvent("FCM", JSON.toJSONString(message.getData()));
    }

    @Override
    public void onNewToken(String s) {
        // The token is stored even when no user is logged in, so the latest token is always kept
        // locally.
        AppContext.getInstance().setPushToken(s);

        UserInfo ui = AppContext.getInstance().getUserInfo();
        // Sync the new token to the account when it differs from the stored one
        if (ui != null && TextUtil.isNotEmpty(s) && !s.equals(ui.getPushToken())) {
            // The callback ignores the outcome, so a failed update is not retried here.
            AccountService.getInstance().updatePushToken(AppContext.getInstance(), s, (success, result, extra) -> {});
        }
        super.onNewToken(s);
    }
}
