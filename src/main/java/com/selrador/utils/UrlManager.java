package com.selrador.utils;

import android.net.Uri;

/**
 * Tells the app's own site, which stays in the WebView, from every other URL.
 */
public final class UrlManager {
    private static final String ALLOWED_HOST = "app.example";

    private UrlManager() {
    }

    /**
     * Only https URLs on the start page's host are allowed; anything else, null included, is not.
     */
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && ALLOWED_HOST.equalsIgnoreCase(uri.getHost());
    }
}
