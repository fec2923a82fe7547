/*
 * Sets up and drives the given WebView: settings, cookies, the MPAWVA JavaScript bridge, the file
 * chooser, downloads, link routing and the loading overlay. Page start, page finish and progress
 * updates all feed the overlay's show and hide. At launch, a notification deep link is loaded if
 * it resolves to an allowed URL; otherwise the start page loads. Upload results go back to the
 * page as DOM events. The host activity forwards back presses, pause, resume and destroy here.
 */
package com.selrador.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrador.ui.LoadingOverlayController;
import com.selrador.utils.UrlManager;

import org.json.JSONObject;

public class WebViewManager {

    private final Activity activity;
    private final WebView webView;
    private final LoadingOverlayController loader;
    private final FilePicker filePicker;
    private final DownloadHandler downloadHandler;
    private final WebViewNavigationHandler navigationHandler;

    public WebViewManager(
            Activity activity,
            WebView webView,
            LoadingOverlayController loader,
            FilePicker filePicker,
            WebViewBridge bridge,
            long appVersionCode) {
        this.activity = activity;
        this.webView = webView;
        this.loader = loader;
        this.filePicker = filePicker;
        this.downloadHandler = new DownloadHandler(activity);
        this.navigationHandler = new WebViewNavigationHandler(activity);

        configure(appVersionCode, bridge);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure(long appVersionCode, WebViewBridge bridge) {
        WebSettings settings = webView.getSettings();
        // Appends " MPAWVA/" and the version code to the default user agent; for example, version
        // 42 gives "... MPAWVA/42".
        settings.setUserAgentString(settings.getUserAgentString() + " MPAWVA/" + appVersionCode);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Plain HTTP subresources are never loaded into an HTTPS page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Pre-rasters offscreen content and uses a hardware layer, trading memory for smoother
        // drawing.
        settings.setOffscreenPreRaster(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the renderer keeps important priority; false means that priority
            // is kept even when the view is not visible.
            webView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT,
                    false
            );
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies, third-party ones included, are accepted for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The bridge appears to page scripts as window.MPAWVA, and its @JavascriptInterface
        // methods can be called from there.
        webView.addJavascriptInterface(bridge, "MPAWVA");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // false tells the WebView that no chooser was opened.
                return filePicker.pickFileForWebView(filePathCallback, fileChooserParams);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 keeps or brings up the overlay; 100 starts the minimum-time hide.
                // These calls overlap with onPageStarted and onPageFinished, which show and hide
                // tolerate.
                if (newProgress < 100) {
                    loader.show();
                } else {
                    loader.hide();
                }
            }
        });
        // Only the URL, Content-Disposition and MIME type are used; the user agent and length are
        // ignored.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                downloadHandler.download(url, contentDisposition, mimetype)
        );
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // true stops the WebView from loading a URL that was sent elsewhere; false lets an
                // allowed URL load here.
                return navigationHandler.shouldOpenOutsideWebView(request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loader.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loader.hide();
            }
        });
    }

    public void loadStartPage(Intent intent) {
        // A notification link takes precedence; the start page loads only when there is no link or
        // the link is rejected.
        if (!openNotificationLink(intent)) {
            webView.loadUrl("https://app.example/admin");
        }
    }

    public boolean openNotificationLink(Intent intent) {
        if (intent == null) {
            return false;
        }

        // notification_deep_link wins; url is read only when the first is missing or blank.
        String deepLink = intent.getStringExtra("notification_deep_link");
        if (deepLink == null || deepLink.trim().isEmpty()) {
            deepLink = intent.getStringExtra("url");
        }

        // Both extras are removed before validation, so a later call with the same intent finds
        // nothing and returns false.
        intent.removeExtra("notification_deep_link");
        intent.removeExtra("url");

        // A blank link or a bare "/" counts as no link.
        if (deepLink == null || deepLink.trim().isEmpty() || deepLink.trim().equals("/")) {
            return false;
        }

        String targetUrl = resolveNotificationUrl(deepLink);
        if (targetUrl == null) {
            return false;
        }

        webView.loadUrl(targetUrl);
        return true;
    }

    private String resolveNotificationUrl(String deepLink) {
        try {
            Uri uri = Uri.parse(deepLink);
            String targetUrl;

            if (uri.getScheme() == null) {
                // Relative links are resolved against the start page
                Uri adminUri = Uri.parse("https://app.example/admin");
                // Example: "orders/5?x=1#top" keeps the start page's scheme and host, gets path
                // "/orders/5" from normalizeRelativePath, query "x=1" and fragment "top".
                targetUrl = adminUri.buildUpon()
                        .encodedPath(normalizeRelativePath(adminUri.getPath(), uri.getEncodedPath()))
                        .encodedQuery(uri.getEncodedQuery())
                        .encodedFragment(uri.getEncodedFragment())
                        .build()
                        .toString();
            } else {
                // A link with a scheme is taken as it is, but it must still pass the allow check
                // below.
                targetUrl = deepLink;
            }

            // Relative and absolute results both go through UrlManager.isAllowedUrl; a rejected
            // one becomes null.
            return UrlManager.isAllowedUrl(targetUrl) ? targetUrl : null;
        } catch (Exception e) {
            // Any exception while parsing or building also returns null, so a malformed link falls
            // back the same way as a rejected one.
            return null;
        }
    }

    /**
     * A leading slash replaces the path; otherwise relativePath goes after the base path's last
     * slash. For example, base "/admin" with "orders" gives "/orders", base "/admin/" gives
     * "/admin/orders", and "/x" gives "/x". Dot segments are kept as written.
     */
    private String normalizeRelativePath(String basePath, String relativePath) {
        if (relativePath.startsWith("/")) {
            return relativePath;
        }

        // A null base path counts as the root.
        String normalizedBasePath = basePath == null ? "/" : basePath;
        if (!normalizedBasePath.endsWith("/")) {
            int slashIndex = normalizedBasePath.lastIndexOf('/');
            // A base with no slash at all, such as "admin", falls back to "/".
            normalizedBasePath = slashIndex >= 0
                    ? normalizedBasePath.substring(0, slashIndex + 1)
                    : "/";
        }
        return normalizedBasePath + relativePath;
    }

    public void sendUploadSuccess(String fileId) {
        // JSONObject.quote escapes the id into a quoted string literal, so quotes and backslashes
        // stay inside it; for example, abc gives the detail {fileId:"abc"}. The page gets an
        // androidFileUploadSuccess event on window with this object as event.detail.
        String detail = "{fileId:" + JSONObject.quote(fileId) + "}";
        evaluateJavaScript("window.dispatchEvent(new CustomEvent('androidFileUploadSuccess',{detail:" + detail + "}));");
    }

    public void sendUploadError(String message) {
        // Same pattern: the page gets androidFileUploadError with the escaped text in
        // event.detail.message.
        String detail = "{message:" + JSONObject.quote(message) + "}";
        evaluateJavaScript("window.dispatchEvent(new CustomEvent('androidFileUploadError',{detail:" + detail + "}));");
    }

    private void evaluateJavaScript(String script) {
        // WebView methods must run on the UI thread; posting here lets upload results arrive from
        // any thread.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public boolean goBack() {
        // false tells the caller there is no history, so it can apply its own back handling.
        if (!webView.canGoBack()) {
            return false;
        }

        webView.goBack();
        return true;
    }

    public void onResume() {
        webView.onResume();
        // resumeTimers undoes pauseTimers from onPause.
        webView.resumeTimers();
    }

    public void onPause() {
        webView.onPause();
        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, not only this one.
        webView.pauseTimers();
    }

    public void destroy() {
        // Order: stop loading, replace the page with about:blank, remove child views, then
        // destroy. Nothing may call this WebView afterwards.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        webView.destroy();
    }
}
