/*
 * Stand-in for Firebase Cloud Messaging's service base (com.google.firebase:firebase-messaging).
 * The real AAR resolves here, but it drags in Play services and Firebase's app set-up, which this
 * build does not carry and which cannot reach Google's servers anyway. This class keeps only the
 * hooks the app's service overrides; nothing calls them here, since no FCM token or message ever
 * arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * A message arrived while the app was running.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * The server deleted pending messages.
     */
    public void onDeletedMessages() {
    }

    /**
     * The device received a new registration token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
