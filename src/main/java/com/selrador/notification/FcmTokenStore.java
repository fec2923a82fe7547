/*
 * Persists the single push token under one key in private SharedPreferences; reads return null
 * when none is saved.
 */
package com.selrador.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class FcmTokenStore {
    private static final String PREFERENCES_NAME = "fcm_preferences";
    private static final String TOKEN_KEY = "token";

    private final SharedPreferences preferences;

    public FcmTokenStore(Context context) {
        // The application context avoids holding an activity or service.
        preferences = context
                .getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(String token) {
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public String get() {
        return preferences.getString(TOKEN_KEY, null);
    }

    public void clear() {
        preferences.edit().remove(TOKEN_KEY).apply();
    }
}
