/*
 * Exposes app features to page JavaScript: toasts, theme changes, starting a native upload, the
 * FCM token, a device id and the notification permission. WebView calls these methods on a
 * background thread, so the ones that touch views or listeners post to the UI thread, while the
 * getters return at once. A theme change is both persisted and applied to the loading overlay. The
 * permission calls work only when the host activity is MainActivity.
 */
package com.selrador.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.selrador.MainActivity;
import com.selrador.notification.DeviceIdStore;
import com.selrador.notification.FcmTokenStore;
import com.selrador.theme.ThemePreferences;
import com.selrador.ui.LoadingOverlayController;

public class WebViewBridge {

    public interface UploadRequestListener {
        void onUploadRequested();
    }

    private final Activity activity;
    private final ThemePreferences themePreferences;
    private final LoadingOverlayController loader;
    private final FcmTokenStore fcmTokenStore;
    private final DeviceIdStore deviceIdStore;
    private final UploadRequestListener uploadListener;

    public WebViewBridge(
            Activity activity,
            ThemePreferences themePreferences,
            LoadingOverlayController loader,
            FcmTokenStore fcmTokenStore,
            UploadRequestListener uploadListener) {
        this.activity = activity;
        this.themePreferences = themePreferences;
        this.loader = loader;
        this.fcmTokenStore = fcmTokenStore;
        this.deviceIdStore = new DeviceIdStore(activity);
        this.uploadListener = uploadListener;
    }

    @JavascriptInterface
    public void showMessage(String message) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        );
    }

    @JavascriptInterface
    public void ThemeChanged(String theme) {
        // Normalizing once here keeps the overlay and the stored value in agreement; any unknown
        // value becomes light in both.
        String normalizedTheme = themePreferences.normalize(theme);
        themePreferences.saveTheme(normalizedTheme);
        activity.runOnUiThread(() -> loader.applyTheme(normalizedTheme));
    }

    @JavascriptInterface
    public void uploadFile() {
        // This only signals the listener on the UI thread; the listener decides what happens next.
        activity.runOnUiThread(uploadListener::onUploadRequested);
    }

    @JavascriptInterface
    public String getFcmToken() {
        return fcmTokenStore.get();
    }

    @JavascriptInterface
    public String getDeviceId() {
        return deviceIdStore.getDeviceId();
    }

    @JavascriptInterface
    public String getNotificationPermissionState() {
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getNotificationPermissionState();
        }
        // Other host activities have no permission logic, so JavaScript gets the string
        // "unsupported" instead.
        return "unsupported";
    }

    @JavascriptInterface
    public void requestNotificationPermission(String requestId) {
        // requestId is passed on unchanged; with any other activity the call does nothing.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestNotificationPermission(requestId);
        }
    }
}
