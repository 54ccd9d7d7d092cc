/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging); see
 * FirebaseMessagingService in this package. The app only receives it, so no member is kept.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
