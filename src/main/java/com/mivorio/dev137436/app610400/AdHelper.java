/*
 * Routes screen launches through one shared interstitial, a NoOpInterstitial, and asks it to load
 * again when a screen comes back.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;

/**
 * Shows an interstitial between screens.
 */
public final class AdHelper {

	private static final InterstitialHelperBase interstitial = new NoOpInterstitial();

	private AdHelper() {
	}

	/**
	 * Runs launcher through the interstitial, at the time its RunTiming gives.
	 */
	public static void launch(Activity activity, Runnable launcher) {
		interstitial.show(activity, launcher);
	}

	/**
	 * A screen is back: the interstitial for the next launch is loaded if it is not yet.
	 */
	public static void onActivityRestart() {
		// load is called only when isLoaded reports false, so repeated restarts don't ask for it
		// twice.
		if (!interstitial.isLoaded()) {
			interstitial.load();
		}
	}
}
