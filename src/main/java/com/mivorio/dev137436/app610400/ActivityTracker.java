/*
 * Fills a screen's ad container from AdManager.PROVIDERS, trying each in order until one reports
 * an ad shown, and hides the container when none does.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Puts the banner ad into a screen's ad container. The screens' stops and the interstitials are
 * reported here too; with no ad network built in, nothing keeps count of them.
 */
public final class ActivityTracker {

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
        // height stays -1 until a provider shows an ad, and it also serves as the loop's stop
        // condition, so the first success ends the search.
        int height = -1;
        // With suppressAdmob the loop begins at index 1 and skips the first provider.
        for (int i = suppressAdmob ? 1 : 0; i < AdManager.PROVIDERS.length && height < 0; i++) {
            final AdProvider provider = AdManager.PROVIDERS[i];
            // The && chain short-circuits, so showAd is called only on a provider that is
            // available and agrees to show.
            if (provider.isAvailable() && provider.shouldShow(activity, container)
                    && provider.showAd(activity, container, layoutMode)) {
                height = provider.getAdHeight();
            }
        }
        container.setVisibility(height < 0 ? View.GONE : View.VISIBLE);
        // A shown ad's height becomes the container's minimum height; with no ad the -1 is clamped
        // to 0.
        container.setMinimumHeight(Math.max(height, 0));
    }

    public static void recordStop(Activity activity) {
    }

    /** An interstitial was shown (or passed). */
    public static void reset() {
    }
}
