/*
 * Handles Firebase Cloud Messaging callbacks: each received message is counted as an analytics
 * event, and each new registration token becomes the application's session id and is synced to the
 * account when a user exists and their stored push token differs. Deleted-message notices only
 * reach the superclass.
 */
package com.garrolix.libs.android.plugins.login;

import app.util2.Logger;

import app.plugin.PluginApplication;

import app.account.AccountManager;

import user.UserInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.TextUtils2;

import plugins.statistics.Analytics;

public class PluginFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger logger = Logger.forClass(PluginFirebaseMessagingService.class);

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Each received message is counted as an "FCM" event.
        Analytics.getInstance().logEvent(this, "FCM");
    }

    @Override
    public void onNewToken(String token) {
        // Stored before any check, so even an empty token replaces the session id.
        PluginApplication.getInstance().setSessionId(token);

        UserInfo user = PluginApplication.getInstance().getUser();
        // Sync the new token to the account when it differs from the stored one
        if (user != null && TextUtils2.isNotEmpty(token) && !token.equals(user.getPushToken())) {
            // The callback ignores its outcome, so a failed sync is not retried here.
            AccountManager.getInstance().syncPushToken(PluginApplication.getInstance(), token, (success, result, extra) -> {});
        }
        super.onNewToken(token);
    }
}
