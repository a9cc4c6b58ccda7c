/*
 * An interstitial helper with no ad source: load does nothing, and isLoaded and canShowFor both
 * return false, so shouldShowFor is never true for any activity.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;

/**
 * Stand-in for an interstitial ad network: it never has an ad, so show() runs the waiting action
 * at once.
 */
public final class NoOpInterstitial extends InterstitialHelperBase {

	@Override
	protected void load() {
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean canShowFor(Activity activity) {
		return false;
	}

	@Override
	protected boolean shouldShowFor(Activity activity) {
		// canShowFor is checked first, so isLoaded is never consulted here.
		return canShowFor(activity) && isLoaded();
	}

	@Override
	protected RunTiming getRunTiming() {
		// With an ad, the next screen would open once the ad is closed or could not show.
		return RunTiming.RUN_ON_CLOSED_OR_FAILED;
	}

}
