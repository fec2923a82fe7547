/*
 * Drives a started MainActivity from both sides: it calls WebViewBridge methods as the page would
 * and the WebView's clients and listeners as the WebView would. It then checks the views, started
 * intents, downloads, toasts and evaluated scripts. setUp starts one activity per test and caches
 * its WebView, shadow and bridge, and PushTest reuses bridgeOf and await. Work the activity posts
 * shows only after ShadowLooper idles the main looper, and results from background threads need
 * await, which idles while it polls.
 */
package com.selrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.airbnb.lottie.LottieAnimationView;
import com.selrador.notification.AppFirebaseMessagingService;
import com.selrador.web.WebViewBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The page and the WebView drive MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Overlay background colours for the light and the dark theme.
     */
    private static final int LIGHT = Color.parseColor("#EEEEEE");
    private static final int DARK = Color.parseColor("#16171a");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewBridge bridge;

    @Before
    public void setUp() {
        controller = AppStartTest.start(AppStartTest.launcherIntent());
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        bridge = bridgeOf(activity);
    }

    static WebViewBridge bridgeOf(Activity activity) {
        // The bridge is found under the interface name the activity registers it with.
        return (WebViewBridge) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("MPAWVA");
    }

    static int overlayColour(Activity activity) {
        // The cast requires the overlay background to be a plain colour drawable.
        return ((ColorDrawable) activity.findViewById(R.id.loadingOverlay).getBackground()).getColor();
    }

    /** Waits for what a background thread hands to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // posted results are delivered; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static String awaitScript(ShadowWebView webView, String part) throws InterruptedException {
        // String.valueOf turns a not-yet-evaluated null script into "null", so the wait doesn't
        // throw before any script runs.
        await(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains(part));
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void overlayShowsWhileLoadingAndHidesAfterOneSecond() throws Exception {
        View overlay = activity.findViewById(R.id.loadingOverlay);
        LottieAnimationView loading = activity.findViewById(R.id.loading);
        assertEquals(LIGHT, overlayColour(activity));
        // Calling the clients directly imitates a page load: onPageStarted shows the overlay, then
        // progress 100 and onPageFinished begin the hide.
        shadowWebView.getWebViewClient().onPageStarted(webView, "https://app.example/admin", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        shadowWebView.getWebViewClient().onPageFinished(webView, "https://app.example/admin");
        // The overlay is still visible 800 ms after the finish, so the hide waits longer than
        // that.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Robolectric keeps the window GONE; a device shows it, and Lottie then plays.
        loading.getDrawable().setVisible(true, false);
        // Waits until Lottie reports that the animation is running.
        await(loading::isAnimating);
        // After another 500 ms, at least 1.3 s past the finish, the one-second delay has run out:
        // the overlay is gone and the animation stopped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(loading.isAnimating());
    }

    @Test
    public void themeFromThePageIsSavedAndUsedAtTheNextStart() {
        // The theme call is handled on the main looper, hence the idle before the colour check.
        bridge.ThemeChanged("dark");
        ShadowLooper.idleMainLooper();
        assertEquals(DARK, overlayColour(activity));
        // A second activity shows the saved dark theme at start, before its page reports anything.
        MainActivity next = AppStartTest.start(AppStartTest.launcherIntent()).get();
        assertEquals(DARK, overlayColour(next));

        // Only the exact lower-case "dark" gives the dark colour; "Dark", null and "blue" each
        // switch back to light, and the last start shows light was saved.
        for (String other : new String[]{"Dark", null, "blue"}) {
            bridge.ThemeChanged("dark");
            bridge.ThemeChanged(other);
            ShadowLooper.idleMainLooper();
            assertEquals(LIGHT, overlayColour(activity));
        }
        assertEquals(LIGHT, overlayColour(AppStartTest.start(AppStartTest.launcherIntent()).get()));
    }

    @Test
    public void messageFromThePageIsAToast() {
        bridge.showMessage("Saved");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadFromThePageReportsTheUploadersError() throws Exception {
        // uploadFile opens an ACTION_OPEN_DOCUMENT picker for a result, posted to the main looper.
        bridge.uploadFile();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File file = new File(activity.getCacheDir(), "report.txt");
        Files.write(file.toPath(), "report".getBytes());

        // The picked file Uri goes to the uploader, whose failure comes back to the page as an
        // androidFileUploadError script.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // UPLOAD_URL is "" as committed, so the upload ends in the error event.
        String script = awaitScript(shadowWebView, "androidFileUploadError");
        // The uploader's error message is passed inside the event's detail object.
        assertTrue(script, script.contains("{detail:{message:\"no protocol"));
    }

    @Test
    public void cancelledUploadPickSendsNothing() throws Exception {
        bridge.uploadFile();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick starts no upload; the sleep and idle give any background answer time to
        // arrive before the check that no script ran.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void fileInputGetsThePickedUrisOrNull() {
        // Minimal params whose createIntent supplies the intent the activity starts for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        Uri picked = Uri.parse("content://com.example.documents/1");

        // Returning true means the app takes the chooser and will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A single picked Uri arrives as a one-element array.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(webView, callback, params);
        // Opening a chooser while another is pending answers the older callback with null; the
        // newer one then stays pending until the cancelled result also answers null.
        chrome.onShowFileChooser(webView, callback, params);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void downloadIsEnqueuedIntoDownloads() {
        String url = "https://app.example/files/42";
        // The file name comes from the Content-Disposition filename, and the request keeps the URL
        // and the MIME type.
        shadowWebView.getDownloadListener().onDownloadStart(
                url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("application/pdf", request.getMimeType());
        // The destination is the public Download folder under that name.
        assertTrue(request.getDestination().toString(), request.getDestination().getPath().endsWith("/Download/report.pdf"));

        // A blob: URL is not enqueued, so the request count stays at one.
        shadowWebView.getDownloadListener().onDownloadStart(
                "blob:https://app.example/5f1c", "agent", "", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void ownSiteStaysInTheWebViewAndOtherUrlsOpenElsewhere() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Returning false lets the WebView load the page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/orders?id=1")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host, http on the same host, and a host that only begins with the allowed one
        // are each sent to an ACTION_VIEW intent instead of the WebView.
        for (String other : new String[]{"https://other.example/", "http://app.example/", "https://app.example.evil/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(other)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(other), view.getData());
        }
        // checkActivities(true) makes startActivity throw when nothing handles the intent; the
        // market URL still returns true, so that exception is caught and the URL kept out of the
        // WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example")));
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every WebResourceRequest method with the Uri, which serves getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebPageTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        shadowWebView.setCanGoBack(true);
        // With history, back goes back one page in the WebView and the activity stays open.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWebView.setCanGoBack(false);
        pressBack();
        // Without history, goBack is not called again and the activity finishes.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both a down and an up event are sent, as with a real key press; the idle runs any back
        // handling posted to the looper.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceIdIsStableForThisInstall() {
        // The id is non-blank, repeats on a second call, and is the same from a second activity's
        // bridge.
        String id = bridge.getDeviceId();
        assertFalse(id.trim().isEmpty());
        assertEquals(id, bridge.getDeviceId());
        assertEquals(id, bridgeOf(AppStartTest.start(AppStartTest.launcherIntent()).get()).getDeviceId());
    }

    @Test
    public void pauseAndResumeTurnTheReceiverAndWebViewOffAndOn() {
        Intent received = new Intent(AppFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED).setPackage("com.selrador");
        // While paused, a notification broadcast evaluates no script on the page.
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        activity.sendBroadcast(received);
        ShadowLooper.idleMainLooper();
        assertNull(shadowWebView.getLastEvaluatedJavascript());

        // After resume, the same broadcast notifies the page again.
        controller.resume();
        activity.sendBroadcast(received);
        ShadowLooper.idleMainLooper();
        assertEquals("window.onNativeNotificationReceived?.();", shadowWebView.getLastEvaluatedJavascript());

        // Destroying the activity destroys its WebView as well.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
    }
}
