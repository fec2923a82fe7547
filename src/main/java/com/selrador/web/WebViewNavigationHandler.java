package com.selrador.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.selrador.utils.UrlManager;

public class WebViewNavigationHandler {

    private final Activity activity;

    public WebViewNavigationHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * A disallowed URL is opened with ACTION_VIEW in another app, if one handles it, and true stops
     * the WebView from loading it.
     */
    public boolean shouldOpenOutsideWebView(WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        if (UrlManager.isAllowedUrl(requestUrl)) {
            return false;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)));
        } catch (ActivityNotFoundException e) {
            // No installed app handles the link; it still stays out of the WebView.
        }
        return true;
    }
}
