/*
 * Drives AppFirebaseMessagingService, MainActivity and WebViewBridge together to check push
 * delivery, deep-link loading, token storage and the notification permission flow. receive builds
 * a RemoteMessage from a Bundle and returns the single notification it posts. loadedAtLaunch
 * starts a fresh activity with one extra and returns the URL it loaded. Checks on the page read
 * the last script evaluated in the WebView's shadow, and the main looper is idled first because
 * those scripts are posted there.
 */
package com.selrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.selrador.notification.AppFirebaseMessagingService;
import com.selrador.notification.NotificationHelper;
import com.selrador.notification.NotificationPermissionManager;
import com.selrador.web.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Push messages, deep links, the FCM token and notification permission. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The URL loaded when no deep link is given or the given link is rejected.
     */
    private static final String START = "https://app.example/admin";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    private static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Lets the service handle a message built from a Bundle, as Firebase builds it. */
    private Notification receive(String... keysAndValues) {
        // Clearing first makes the size check below count only what this message posted.
        notificationManager.cancelAll();
        Bundle bundle = new Bundle();
        // The arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service instance for each message.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = notifications.getAllNotifications();
        // Exactly one notification is expected per message, even one with no title, body or link.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void pushMessageIsPostedAndToldToTheResumedPage() {
        MainActivity activity = AppStartTest.start(AppStartTest.launcherIntent()).get();
        // The gcm.notification keys carry a notification payload alongside the data keys; the
        // asserts show the payload title wins over the data title, while url becomes the deep
        // link.
        Notification notification = receive(
                "gcm.n.e", "1", "gcm.notification.title", "Order", "gcm.notification.body", "Shipped",
                "title", "data title", "url", "orders/1");
        assertEquals("Order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shipped", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what the PendingIntent starts on tap: MainActivity with the link as
        // an extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("orders/1", tap.getStringExtra(NotificationHelper.EXTRA_DEEP_LINK));
        // The page is told through main-looper work, so no script is evaluated until the looper
        // idles.
        ShadowLooper.idleMainLooper();
        assertEquals("window.onNativeNotificationReceived?.();", webViewOf(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void titleAndBodyFallBackToDataThenEmpty() {
        // Without a notification payload, the data keys title and body fill the notification; with
        // no url, no deep-link extra is added.
        Notification fromData = receive("title", "Hello", "body", "World");
        assertEquals("Hello", fromData.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", fromData.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(fromData.contentIntent).getSavedIntent().hasExtra(NotificationHelper.EXTRA_DEEP_LINK));
        // When none of those keys is present, title and text are empty strings rather than null.
        Notification empty = receive("other", "x");
        assertEquals("", empty.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", empty.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The URL that MainActivity loads when started with the extra, which it then removes. */
    private static String loadedAtLaunch(String extra, String link) {
        MainActivity activity = AppStartTest.start(AppStartTest.launcherIntent().putExtra(extra, link)).get();
        // The activity must strip the extra from its intent once it has used it.
        assertFalse(activity.getIntent().hasExtra(extra));
        return webViewOf(activity).getLastLoadedUrl();
    }

    @Test
    public void deepLinkAtLaunchIsResolvedAgainstTheStartPage() {
        assertEquals("https://app.example/orders/1", loadedAtLaunch(NotificationHelper.EXTRA_DEEP_LINK, "orders/1"));
    }

    @Test
    public void deepLinkRules() {
        String link = NotificationHelper.EXTRA_DEEP_LINK;
        assertEquals("https://app.example/x?y=1#z", loadedAtLaunch(link, "/x?y=1#z"));
        assertEquals("https://app.example/a/b?c=d", loadedAtLaunch(link, "https://app.example/a/b?c=d"));
        // The plain "url" extra is accepted as a deep link too.
        assertEquals("https://app.example/from-url", loadedAtLaunch("url", "/from-url"));
        // Another host, plain http, a blank string and the bare "/" each fall back to START; the
        // message argument names the case that failed.
        for (String rejected : new String[]{"https://other.example/x", "http://app.example/x", " ", "/"}) {
            assertEquals(rejected, START, loadedAtLaunch(link, rejected));
        }
    }

    @Test
    public void notificationTapLoadsAllowedLinksInTheRunningActivity() {
        ActivityController<MainActivity> controller = AppStartTest.start(AppStartTest.launcherIntent());
        ShadowWebView webView = webViewOf(controller.get());
        // newIntent delivers the tap to the running activity, so the same WebView loads the link.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(NotificationHelper.EXTRA_DEEP_LINK, "orders/2"));
        assertEquals("https://app.example/orders/2", webView.getLastLoadedUrl());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(NotificationHelper.EXTRA_DEEP_LINK, "https://other.example/"));
        // A rejected link in a new intent leaves the current page as it was instead of reloading
        // START.
        assertEquals("https://app.example/orders/2", webView.getLastLoadedUrl());
        // The extra is cleared from the activity's current intent after a tap too.
        assertFalse(controller.get().getIntent().hasExtra(NotificationHelper.EXTRA_DEEP_LINK));
    }

    @Test
    public void fcmTokenIsSavedAndReturnedByTheBridge() throws Exception {
        MainActivity activity = AppStartTest.start(AppStartTest.launcherIntent()).get();
        // Without Google Play services the token request fails: logged, and nothing reaches the page.
        WebPageTest.await(() -> ShadowLog.getLogsForTag("FCM").stream()
                .anyMatch(log -> log.msg.equals("Failed to get FCM token")));
        // null means no script has reached the page since the activity started.
        assertNull(webViewOf(activity).getLastEvaluatedJavascript());

        // The token is given to a separate service instance, and the bridge still reads it back,
        // so it is stored outside both objects.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", WebPageTest.bridgeOf(activity).getFcmToken());
    }

    @Test
    public void permissionStateFollowsTheGrantAndTheSwitch() {
        WebViewBridge bridge = WebPageTest.bridgeOf(AppStartTest.start(AppStartTest.launcherIntent()).get());
        // Before any grant, the bridge reports "default".
        assertEquals("default", bridge.getNotificationPermissionState());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", bridge.getNotificationPermissionState());
        // With notifications switched off for the app, the state is "denied" although the runtime
        // permission stays granted.
        notifications.setNotificationsEnabled(false);
        assertEquals("denied", bridge.getNotificationPermissionState());
    }

    /**
     * Builds the exact script the activity evaluates for a permission answer: the request id and
     * message in double quotes, with the boolean between them.
     */
    private static String answer(String id, boolean ok, String message) {
        return "window.onNativeNotificationPermissionResult?.(\"" + id + "\"," + ok + ",\"" + message + "\");";
    }

    @Test
    public void permissionRequestIsAnsweredUnderItsId() {
        MainActivity activity = AppStartTest.start(AppStartTest.launcherIntent()).get();
        WebViewBridge bridge = WebPageTest.bridgeOf(activity);
        ShadowWebView webView = webViewOf(activity);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already granted, the request is answered at once and no system
        // dialog is requested.
        bridge.requestNotificationPermission("a");
        ShadowLooper.idleMainLooper();
        assertEquals(answer("a", true, "Notification permission already granted."), webView.getLastEvaluatedJavascript());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestNotificationPermission("b");
        ShadowLooper.idleMainLooper();
        // After the denial, request "b" starts a system permission request instead of being
        // answered.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // While "b" is pending, "c" is refused at once under its own id, and "b" stays pending.
        bridge.requestNotificationPermission("c");
        ShadowLooper.idleMainLooper();
        assertEquals(answer("c", false, "Another notification permission request is pending."),
                webView.getLastEvaluatedJavascript());
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        // The result comes back under the activity's own request code, and it answers "b", not
        // "c".
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(answer("b", true, "Notification permission granted."), webView.getLastEvaluatedJavascript());

        String denied = "Notification permission denied. Please check Android settings.";
        bridge.requestNotificationPermission("d");
        ShadowLooper.idleMainLooper();
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(answer("d", false, denied), webView.getLastEvaluatedJavascript());
        bridge.requestNotificationPermission("e");
        ShadowLooper.idleMainLooper();
        // An empty results array, which Android gives when a request is interrupted, also counts
        // as denied.
        activity.onRequestPermissionsResult(requestCode, permissions, new int[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(answer("e", false, denied), webView.getLastEvaluatedJavascript());

        // A blank id gets no answer: the last script is still the one for "e".
        bridge.requestNotificationPermission(" ");
        ShadowLooper.idleMainLooper();
        assertEquals(answer("e", false, denied), webView.getLastEvaluatedJavascript());
    }

    @Test
    public void permissionManagerStatesAreTheOnesItsCommentsDescribe() {
        // The manager alone reports "denied" before any grant; with the permission granted but
        // notifications switched off, isGranted is false and the state is "default".
        assertFalse(NotificationPermissionManager.isGranted(app));
        assertEquals("denied", NotificationPermissionManager.getPermissionState(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(NotificationPermissionManager.isGranted(app));
        assertEquals("granted", NotificationPermissionManager.getPermissionState(app));
        notifications.setNotificationsEnabled(false);
        assertFalse(NotificationPermissionManager.isGranted(app));
        assertEquals("default", NotificationPermissionManager.getPermissionState(app));
    }
}
