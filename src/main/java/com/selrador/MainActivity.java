/*
 * Hosts the web app in a WebView and connects it to native notification, push-token and
 * file-upload features. onCreate wires the shared ThemePreferences and LoadingOverlayController
 * into the bridge and the WebView manager, then loads the start page. Native results reach the
 * page as optional `window.onNative...` JavaScript calls posted to the WebView. A
 * notification-permission request is tracked by a single pending request id from request to
 * result. The push-received receiver is registered only between onResume and onPause.
 */
package com.selrador;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selrador.notification.AppFirebaseMessagingService;
import com.selrador.notification.FcmTokenStore;
import com.selrador.theme.ThemePreferences;
import com.selrador.ui.LoadingOverlayController;
import com.selrador.upload.ApiFileUploader;
import com.selrador.upload.UploadResultCallback;
import com.selrador.web.FilePicker;
import com.selrador.web.WebViewBridge;
import com.selrador.web.WebViewManager;

import org.json.JSONObject;

/**
 * 메인 액티비티 - WebView 화면과 생명주기 관리
 * 
 * 구성:
 * - WebViewManager: WebView 관리
 * - LoadingOverlayController: 로딩 UI 관리
 * - ThemePreferences: 테마 설정
 * - WebViewBridge: JavaScript ↔ Java 통신
 * - FilePicker: 파일 선택 관리
 * - ApiFileUploader: 파일 업로드 관리
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell their own results
     * apart.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;

    private WebView webView;
    private WebViewManager webViewManager;
    private FilePicker filePicker;
    private ApiFileUploader fileUploader;
    private FcmTokenStore fcmTokenStore;
    /**
     * Id of the one permission request awaiting a system result; null means none is in flight.
     */
    private String pendingNotificationRequestId;

    /**
     * Makes register and unregister idempotent, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean notificationReceiverRegistered = false;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action, even though the filter only admits this one.
            if (!AppFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                return;
            }
            notifyJavaScriptNotificationReceived();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1. UI 컴포넌트 초기화
        webView = findViewById(R.id.webview);
        FrameLayout loadingOverlay = findViewById(R.id.loadingOverlay);
        LottieAnimationView loadingAnimation = findViewById(R.id.loading);

        // 2. 컨트롤러/유틸리티 초기화
        ThemePreferences themePreferences = new ThemePreferences(this);
        LoadingOverlayController loadingOverlayController = new LoadingOverlayController(
            loadingOverlay, loadingAnimation, themePreferences);
        filePicker = new FilePicker(this, FILE_CHOOSER_REQUEST_CODE);
        fileUploader = new ApiFileUploader(getApplicationContext());
        fcmTokenStore = new FcmTokenStore(this);
        // Must run after fcmTokenStore is assigned, because the asynchronous listener saves into
        // it; webView is also already set, so the token can be pushed to the page.
        initializeFcmToken();

        // 3. WebViewBridge 생성 및 WebViewManager 초기화
        WebViewBridge webViewBridge = new WebViewBridge(this, themePreferences, loadingOverlayController, fcmTokenStore, 
                this::selectAndUploadFile);
        webViewManager = new WebViewManager(this, webView, loadingOverlayController, filePicker, webViewBridge, getAppVersionCode());

        // 4. 시작 페이지 로드
        webViewManager.loadStartPage(getIntent());
    }

    /**
     * Returns one of three states. On Android 13+ a missing runtime permission gives "default".
     * Otherwise the system switch decides, so API 33 with the permission granted but notifications
     * off gives "denied". Below 13 the result is never "default".
     */
    public String getNotificationPermissionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean runtimePermissionGranted =
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
            if (!runtimePermissionGranted) {
                return "default";
            }
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
                ? "granted"
                : "denied";
    }

    public void requestNotificationPermission(String requestId) {
        // Runs on the UI thread, so it may be called from any thread, and
        // pendingNotificationRequestId is only touched on that thread.
        runOnUiThread(() -> {
            // A blank id is dropped with no callback, because there is nothing to address the
            // answer to.
            if (requestId == null || requestId.trim().isEmpty()) {
                return;
            }

            boolean notificationsEnabled =
                    NotificationManagerCompat.from(this).areNotificationsEnabled();
            boolean runtimePermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;

            if (notificationsEnabled && runtimePermissionGranted) {
                notifyJavaScript(requestId, true, "Notification permission already granted.");
                return;
            }
            // Below Android 13 there is no runtime permission to ask for, so disabled
            // notifications can only be fixed in system settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                notifyJavaScript(
                        requestId,
                        false,
                        "Notifications are disabled in Android settings.");
                return;
            }
            // Only one system prompt may be outstanding; a second caller fails at once instead of
            // overwriting the pending id.
            if (pendingNotificationRequestId != null) {
                notifyJavaScript(
                        requestId,
                        false,
                        "Another notification permission request is pending.");
                return;
            }

            // Stored before the prompt so that onRequestPermissionsResult can find which caller to
            // answer.
            pendingNotificationRequestId = requestId;
            requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE);
        });
    }

    /**
     * JSONObject.quote escapes quotes and backslashes so the values stay string literals. For id
     * "abc" the script is `window.onNativeNotificationPermissionResult?.("abc",true,"...");`.
     * Optional call syntax avoids an error when the page defines no handler.
     */
    private void notifyJavaScript(String requestId, boolean success, String message) {
        if (webView == null || requestId == null) {
            return;
        }
        String js = "window.onNativeNotificationPermissionResult?.("
                + JSONObject.quote(requestId)
                + "," + success + ","
                + JSONObject.quote(message)
                + ");";
        // evaluateJavascript must run on the UI thread, so the call is posted to the view; the
        // null callback discards the return value.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void notifyJavaScriptNotificationReceived() {
        if (webView == null) {
            return;
        }

        String js = "window.onNativeNotificationReceived?.();";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Read and clear before any other check, so the next request is not blocked even if this
        // result is unusable.
        String requestId = pendingNotificationRequestId;
        pendingNotificationRequestId = null;
        if (requestId == null) {
            return;
        }

        // An empty grantResults array, as in an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean notificationsEnabled =
                NotificationManagerCompat.from(this).areNotificationsEnabled();
        // Success needs both the runtime grant and the system-level switch to be on.
        boolean success = granted && notificationsEnabled;
        String message = success
                ? "Notification permission granted."
                : "Notification permission denied. Please check Android settings.";
        notifyJavaScript(requestId, success, message);
    }

    /**
     * 파일을 선택하고 업로드
     */
    private void selectAndUploadFile() {
        // Upload starts only after a file URI comes back from the picker, and success or error is
        // reported to the page through webViewManager.
        filePicker.pickFileForUpload(uri -> 
            fileUploader.upload(uri, new UploadResultCallback() {
                @Override
                public void onSuccess(String fileId) {
                    webViewManager.sendUploadSuccess(fileId);
                }

                @Override
                public void onError(String error) {
                    webViewManager.sendUploadError(error);
                }
            })
        );
    }

    private long getAppVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // API 28+ exposes the long version code; older releases only have the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands in if the package lookup fails.
            return 0L;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            filePicker.onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this notification intent.
        setIntent(intent);

        if (webViewManager != null) {
            webViewManager.openNotificationLink(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // WebView에서 이전 페이지가 있으면 WebView에서 처리
        if (webViewManager == null || !webViewManager.goBack()) {
            // Falls back to default back handling when there is no WebView history or no manager
            // yet.
            super.onBackPressed();
        }
    }

    /**
     * Activity가 화면에 보이기 시작할 때
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Push broadcasts reach the page only while the activity is resumed.
        registerNotificationReceiver();
        if (webViewManager != null) {
            webViewManager.onResume();
        }
    }

    /**
     * Activity가 화면에서 사라질 때
     */
    @Override
    protected void onPause() {
        unregisterNotificationReceiver();
        if (webViewManager != null) {
            webViewManager.onPause();
        }
        super.onPause();
    }

    private void registerNotificationReceiver() {
        if (notificationReceiverRegistered) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter(AppFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED);
        ContextCompat.registerReceiver(
                this,
                notificationReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        notificationReceiverRegistered = true;
    }

    private void unregisterNotificationReceiver() {
        if (!notificationReceiverRegistered) {
            return;
        }

        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Notification receiver was not registered.", exception);
        } finally {
            // The flag is reset even if unregistering threw, so the next register call is not
            // skipped.
            notificationReceiverRegistered = false;
        }
    }

    /**
     * Activity가 파괴될 때 리소스 정리
     */
    @Override
    protected void onDestroy() {
        // Safe to repeat after onPause because the flag makes this a no-op.
        unregisterNotificationReceiver();
        if (webViewManager != null) {
            webViewManager.destroy();
        }
        if (fileUploader != null) {
            fileUploader.shutdown();
        }
        super.onDestroy();
    }

    private void initializeFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // On failure nothing is stored or sent to the page.
                        Log.e("FCM", "Failed to get FCM token", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    // Blank tokens are neither stored nor pushed.
                    if (token == null || token.trim().isEmpty()) {
                        return;
                    }

                    fcmTokenStore.save(token);
                    notifyJavaScriptFcmToken(token);
                    // Logs only the length, so the token itself does not appear in the log.
                    Log.d("FCM", "FCM token received. Length: " + token.length());
                });
    }

    private void notifyJavaScriptFcmToken(String token) {
        if (webView == null || token == null) {
            return;
        }

        String js = "window.onNativeFcmTokenReady?.(" + JSONObject.quote(token) + ");";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
