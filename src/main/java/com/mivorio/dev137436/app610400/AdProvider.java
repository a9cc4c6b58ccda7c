/*
 * Defines the four calls ActivityTracker makes on each provider, in the order it makes them:
 * isAvailable, shouldShow, showAd, and then getAdHeight only after showAd returned true.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network as the screens see it. No network is built in: NoOpAdLoader and NoOpAdDisplay
 * stand in for them.
 */
public abstract class AdProvider {

    protected abstract boolean isAvailable();

    /** @return true if an ad went into view. */
    public abstract boolean showAd(Activity activity, ViewGroup view, AdManager.AdLayoutMode layoutMode);

    protected abstract boolean shouldShow(Activity activity, View container);

    /** Height the ad takes in its container, in pixels. */
    protected abstract int getAdHeight();
}
