/*
 * Stores the chosen theme in a private SharedPreferences file and reads back LIGHT when nothing is
 * saved. saveTheme normalizes first, so it only ever writes one of the two constants.
 */
package com.selrador.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemePreferences {
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String LAST_THEME_KEY = "last_theme";

    private final SharedPreferences preferences;

    public ThemePreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getTheme() {
        return preferences.getString(LAST_THEME_KEY, LIGHT);
    }

    public void saveTheme(String theme) {
        preferences.edit()
                .putString(LAST_THEME_KEY, normalize(theme))
                .apply();
    }

    /**
     * Null, mixed case such as "Dark", and any unknown text all map to LIGHT; only an exact match
     * with DARK stays DARK.
     */
    public String normalize(String theme) {
        return DARK.equals(theme) ? DARK : LIGHT;
    }
}
