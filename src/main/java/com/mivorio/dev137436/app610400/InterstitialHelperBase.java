/*
 * Base for interstitial ad helpers. It decides when a caller's pending action runs relative to the
 * ad, following the subclass's RunTiming, and resets ActivityTracker each time the action runs.
 * Subclasses report a close or a failure through onClosed and onFailed. Static fields and a single
 * receiver also track audio playback: when the audio service reports a pause while wasPlaying is
 * set, the current item is kept in pendingItem.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	boolean ready = true;
	private Runnable pendingAction;

	protected abstract void load();

	protected abstract boolean isLoaded();

	protected abstract boolean canShowFor(Activity activity);

	protected abstract boolean shouldShowFor(Activity activity);

	protected abstract RunTiming getRunTiming();

	/**
	 * @return true if the displaying of ads for this activity was attempted, regardless of whether the ad was eventually
	 * displayed or not.
	 */
	public final boolean show(Activity activity, Runnable pendingAction)
	{
		// RUN_BEFORE_SHOWING runs the action before the check and RUN_AFTER_SHOWING runs it right
		// after. The on-closed timings wait for onClosed or onFailed, unless no ad is shown, in
		// which case the action runs now.
		this.pendingAction = pendingAction;

		if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			ActivityTracker.reset();
		}

		final boolean showing = shouldShowFor(activity);
		if (!showing || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			ActivityTracker.reset();
		}

		return showing;
	}

	static boolean showing;
	static boolean wasPlaying;
	static AudioItem pendingItem;
	static Context appContext;
	private static AudioServiceReceiver audioReceiver;

	static void registerAudioReceiver(final Context context)
	{
		// At most one receiver is registered at a time. unregisterAudioReceiver clears the field
		// so it can be registered again.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterAudioReceiver(final Context context)
	{
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	protected void onShown()
	{
		// left blank by default
	}

	protected final void onClosed()
	{
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		ActivityTracker.reset();
	}

	protected final void onFailed()
	{
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		ActivityTracker.reset();
	}

	private void runPendingAction()
	{
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running so each action runs at most once, even if several timing paths
			// fire.
			pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (intent == null || !"com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED"
					.equals(intent.getAction()))
			{
				return;
			}
			final String stateString = 
				intent.getStringExtra("com.mivorio.dev137436.app610400.extra.STATE");

			// Enum.valueOf throws on a missing or unknown state string.
			switch (AudioService.PlaybackState.valueOf(stateString)) {
			case Paused:
				if (wasPlaying) {
					pendingItem = intent.getParcelableExtra("com.mivorio.dev137436.app610400.extra.CURRENT_ITEM");
					wasPlaying = false;
				}
				break;
			default:
				break;
			}
		}
	}
}
