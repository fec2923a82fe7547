/*
 * Starts MainActivity under Robolectric the way a launcher tap would and checks the web screen it
 * builds. PushTest and WebPageTest reuse launcherIntent and start for every activity they create.
 */
package com.selrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.FirebaseApp;
import com.selrador.web.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher intent that the package manager gives for com.selrador. */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric installs no content providers: this is FirebaseInitProvider's part.
        if (FirebaseApp.getApps(context).isEmpty()) {
            // The getApps check lets this run again, for example when one test launches several
            // activities, without initialising the default app twice.
            FirebaseApp.initializeApp(context);
        }
        // The intent carries the launcher action and category, so the activity receives the same
        // intent as at a real cold start.
        return context.getPackageManager().getLaunchIntentForPackage("com.selrador");
    }

    /** Creates, starts and resumes MainActivity with the intent, as Android does. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs main-looper work that setup posted, for up to 100 ms of clock time, so the tests
        // read state only after it has run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller;
    }

    @Test
    public void launcherIntentStartsTheWebAdmin() {
        MainActivity activity = start(launcherIntent()).get();
        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(activity.findViewById(R.id.loadingOverlay));
        assertTrue(activity.findViewById(R.id.loading) instanceof LottieAnimationView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The WebView's default user agent is kept and only the suffix is appended.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MPAWVA/1"));
        assertTrue(shadowOf(webView).getJavascriptInterface("MPAWVA") instanceof WebViewBridge);
        // With no extras on the intent, the start page is loaded.
        assertEquals("https://app.example/admin", shadowOf(webView).getLastLoadedUrl());
    }
}
