/*
 * Reports notification permission from the runtime POST_NOTIFICATIONS grant on Android 13+ and the
 * system-level notification switch.
 */
package com.selrador.notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionManager {
    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean runtimePermissionGranted =
                    ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED;

            return runtimePermissionGranted
                    && NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * "granted" needs both checks. On Android 13+ a denied runtime permission gives "denied".
     * Every other case gives "default", such as a granted permission with notifications switched
     * off, or any disabled state below Android 13.
     */
    public static String getPermissionState(Context context) {
        if (isGranted(context)) {
            return "granted";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState =
                    ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                    );

            if (permissionState == PackageManager.PERMISSION_DENIED) {
                return "denied";
            }
        }

        return "default";
    }
}
