/*
 * Posts a system notification that opens MainActivity, optionally carrying a deep-link URL as an
 * intent extra. The channel is ensured first, then a pending intent and notification are built
 * that share one random code.
 */
package com.selrador.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selrador.MainActivity;
import com.selrador.R;

import java.util.UUID;

public final class NotificationHelper {
    public static final String EXTRA_DEEP_LINK = "notification_deep_link";

    private static final String CHANNEL_ID = "general_notifications";

    private NotificationHelper() {
    }

    public static void show(Context context, String title, String body, String deepLink) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        createChannel(notificationManager);

        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives the intent in
        // onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (deepLink != null && !deepLink.trim().isEmpty()) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
        }

        // One random value serves as both the PendingIntent request code and the notification id.
        // Separate notifications therefore keep separate extras under FLAG_UPDATE_CURRENT and do
        // not replace each other.
        int requestCode = UUID.randomUUID().hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager.notify(requestCode, builder.build());
    }

    /**
     * Called on every show. Creating a channel that already exists does not reset the importance
     * the user has chosen.
     */
    private static void createChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "General notifications",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        notificationManager.createNotificationChannel(channel);
    }
}
