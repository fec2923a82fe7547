/*
 * Fades a full-screen loading overlay with a Lottie animation in and out, and tints it to the
 * saved theme at construction and on later applyTheme calls. show and hide may be called many
 * times as a page loads. show records when the overlay appeared, and hide posts a delayed fade-out
 * on a main-thread handler so the overlay stays up at least a second. The fadingOut flag, shared
 * by both, lets a show during a fade-out reverse it instead of restarting it.
 */
package com.selrador.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.selrador.theme.ThemePreferences;

public class LoadingOverlayController {

    private static final long MINIMUM_VISIBLE_TIME_MS = 1000L;

    private final LottieAnimationView animation;
    private final FrameLayout overlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock start of the current showing; it is set only when show actually makes the overlay
     * visible.
     */
    private long visibleSince;
    private boolean fadingOut;

    public LoadingOverlayController(
            FrameLayout overlay,
            LottieAnimationView animation,
            ThemePreferences themePreferences) {
        this.overlay = overlay;
        this.animation = animation;
        applyTheme(themePreferences.getTheme());
    }

    public void applyTheme(String theme) {
        int backgroundColor = Color.parseColor(
                ThemePreferences.DARK.equals(theme) ? "#16171a" : "#EEEEEE"
        );
        overlay.setBackgroundColor(backgroundColor);
    }

    public void show() {
        // A new load cancels a hide that still waits, and turns a running fade-out back.
        handler.removeCallbacksAndMessages(null);
        if (fadingOut) {
            fadingOut = false;
            overlay.animate().cancel();
            overlay.animate().alpha(1f).setDuration(250).start();
            return;
        }
        // Already showing: repeated calls keep the original start time and do not restart the
        // fade-in.
        if (overlay.getVisibility() == View.VISIBLE) {
            return;
        }

        visibleSince = System.currentTimeMillis();
        overlay.animate().cancel();
        overlay.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        animation.playAnimation();
        overlay.animate()
                .alpha(1f)
                .setDuration(250)
                .start();
    }

    public void hide() {
        long elapsed = System.currentTimeMillis() - visibleSince;
        // Example: hide 300 ms after show waits 700 ms; hide 1500 ms after show gives a negative
        // difference, so the delay is 0.
        long delay = Math.max(MINIMUM_VISIBLE_TIME_MS - elapsed, 0L);

        handler.postDelayed(() -> {
            // Nothing to fade if the overlay is not showing, for example on a hide with no earlier
            // show.
            if (overlay.getVisibility() != View.VISIBLE) {
                return;
            }
            overlay.animate().cancel();
            fadingOut = true;
            overlay.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(() -> {
                        // The end action runs only when the fade finishes normally, so a fade
                        // cancelled by show leaves the overlay visible and the animation playing.
                        fadingOut = false;
                        overlay.setVisibility(View.GONE);
                        animation.cancelAnimation();
                    })
                    .start();
        }, delay);
    }
}
