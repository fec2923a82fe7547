/*
 * Handles Firebase Cloud Messaging callbacks. A new token is persisted through FcmTokenStore. Each
 * incoming message becomes a system notification and is then announced with a package-scoped
 * broadcast, which MainActivity listens for while resumed.
 */
package com.selrador.notification;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AppFirebaseMessaging";
    public static final String ACTION_NOTIFICATION_RECEIVED =
            "com.selrador.NOTIFICATION_RECEIVED";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new FcmTokenStore(this).save(token);
        Log.d(TAG, "FCM token updated. Length: " + token.length());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String title = null;
        String body = null;

        // The notification payload's title and body win. A null or empty value falls back to the
        // data keys "title" and "body".
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        if (title == null || title.isEmpty()) {
            title = remoteMessage.getData().get("title");
        }

        if (body == null || body.isEmpty()) {
            body = remoteMessage.getData().get("body");
        }

        String deepLink = remoteMessage.getData().get("url");
        // Missing values become empty strings before the notification is built.
        if (title == null) {
            title = "";
        }
        if (body == null) {
            body = "";
        }

        Log.d(TAG, "FCM message received.");
        NotificationHelper.show(
                this,
                title,
                body,
                deepLink
        );

        Intent notificationReceivedIntent = new Intent(ACTION_NOTIFICATION_RECEIVED);
        // setPackage keeps the broadcast inside this app, matching MainActivity's non-exported
        // receiver.
        notificationReceivedIntent.setPackage(getPackageName());
        sendBroadcast(notificationReceivedIntent);
    }
}
