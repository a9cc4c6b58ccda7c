/*
 * An AdProvider that never shows ads: it reports itself unavailable, declines every container,
 * returns false from showAd and gives an ad height of zero.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdDisplay extends AdProvider {

	@Override
	protected boolean isAvailable() {
		return false;
	}

	@Override
	public boolean showAd(Activity activity, ViewGroup view, AdManager.AdLayoutMode layoutMode) {
		return false;
	}

	@Override
	protected boolean shouldShow(Activity activity, View container) {
		return false;
	}

	@Override
	protected int getAdHeight() {
		return 0;
	}

}
