package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Puts the banner ad into a screen's ad container, and counts the screens left since the last
 * interstitial.
 */
public final class ActivityTracker {

    /** Screens stopped since the last interstitial. */
    static int stoppedSinceReset;

    private ActivityTracker() {
    }

    public static void setupAds(Activity activity, LinearLayout container) {
        setupAds(activity, container, AdManager.AdLayoutMode.NONE, false);
    }

    /**
     * The first provider that shows an ad fills the container; with none, the container is gone
     * and keeps no space.
     */
    public static void setupAds(Activity activity, LinearLayout container, AdManager.AdLayoutMode layoutMode,
            boolean suppressAdmob) {
        if (container == null) {
            return;
        }
        int height = -1;
        for (int i = suppressAdmob ? 1 : 0; i < AdManager.PROVIDERS.length && height < 0; i++) {
            final AdProvider provider = AdManager.PROVIDERS[i];
            if (provider.isAvailable() && provider.shouldShow(activity, container)
                    && provider.showAd(activity, container, layoutMode)) {
                height = provider.getAdHeight();
            }
        }
        container.setVisibility(height < 0 ? View.GONE : View.VISIBLE);
        container.setMinimumHeight(Math.max(height, 0));
    }

    public static void recordStop(Activity activity) {
        stoppedSinceReset++;
    }

    /** An interstitial was shown (or passed): counting starts again. */
    public static void reset() {
        stoppedSinceReset = 0;
    }
}
