package com.selrador.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdStore {
    private static final String PREFERENCES_NAME = "device_preferences";
    private static final String DEVICE_ID_KEY = "device_id";

    private final SharedPreferences preferences;

    /**
     * Like FcmTokenStore, it keeps the application context's preferences, not an activity.
     */
    public DeviceIdStore(Context context) {
        preferences = context
                .getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A random UUID is made on the first call and saved; every later call, from any instance,
     * returns the same id. The lock keeps two bridge threads from making two ids.
     */
    public String getDeviceId() {
        synchronized (DeviceIdStore.class) {
            String deviceId = preferences.getString(DEVICE_ID_KEY, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
            }
            return deviceId;
        }
    }
}
