/*
 * Checks when an interstitial's pending action runs relative to the ad's show, failure and close
 * events. It also checks that launching with no ad to show opens the target screen at once, and
 * how the audio state receiver records a paused item. A minimal subclass of InterstitialHelperBase
 * always reports a loaded ad that may be shown, so only the run timing differs between scenarios.
 * runsFor replays failure and close events and counts the action's runs. The receiver test works
 * on the static fields pendingItem and wasPlaying, so it sets them before the broadcasts and
 * unregisters the receiver at the end.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reset to 0 at the start of each runsFor call and increased by the action lambda, so it
     * counts how often the one pending action ran in a single scenario.
     */
    private int runs;
    private final Runnable action = () -> runs++;

    /** An interstitial whose ad shows whenever it is asked. */
    static final class Shown extends InterstitialHelperBase {
        private final RunTiming timing;

        Shown(RunTiming timing) {
            this.timing = timing;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean canShowFor(Activity activity) {
            return true;
        }

        @Override
        protected boolean shouldShowFor(Activity activity) {
            return true;
        }

        @Override
        protected RunTiming getRunTiming() {
            return timing;
        }
    }

    /** Shows an ad with the timing, ends it as the two events say, and counts the runs. */
    private int runsFor(RunTiming timing, boolean fail, boolean close) {
        runs = 0;
        final Shown ad = new Shown(timing);
        // show is given a null activity, which the overridden canShowFor and shouldShowFor ignore;
        // the assertion requires show to report that the ad was shown.
        assertTrue(ad.show(null, action));
        if (fail) {
            ad.onFailed();
        }
        if (close) {
            // onClosed is sent twice, so an action that ran on every close would count 2; the
            // expected counts of 1 require it to run at most once.
            ad.onClosed();
            ad.onClosed();
        }
        return runs;
    }

    @Test
    public void pendingActionRunsOnceAtItsTiming() {
        // The before and after timings run once even with a failure and two closes; on-closed
        // stays at 0 on a failure alone and runs once on close; on-closed-or-failed stays at 0
        // with no event and runs once when a failure and closes both arrive.
        assertEquals(1, runsFor(RunTiming.RUN_BEFORE_SHOWING, true, true));
        assertEquals(1, runsFor(RunTiming.RUN_AFTER_SHOWING, true, true));
        assertEquals(0, runsFor(RunTiming.RUN_ON_CLOSED, true, false));
        assertEquals(1, runsFor(RunTiming.RUN_ON_CLOSED, false, true));
        assertEquals(0, runsFor(RunTiming.RUN_ON_CLOSED_OR_FAILED, false, false));
        assertEquals(1, runsFor(RunTiming.RUN_ON_CLOSED_OR_FAILED, true, true));
    }

    @Test
    public void launchOpensTheScreenAtOnceWithNoAdToShow() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Intent intent = new Intent(activity, PodcastPreferences.class);
        // No ad is shown here, so launch must start the wrapped intent itself; the second
        // getNextStartedActivity returning null shows it was started exactly once.
        AdHelper.launch(activity, new IntentLauncher(activity, intent));
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void broadcastState(String state, AudioItem item) {
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app610400.extra.STATE", state)
                .putExtra("com.mivorio.dev137436.app610400.extra.CURRENT_ITEM", item));
        // Idling the main looper delivers the queued broadcast, so the assertions that follow see
        // the receiver's effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverKeepsTheItemThatWasPlayingWhenPaused() {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = "https://example.com/one.mp3";
        final AudioItem playing = builder.build();
        builder.file = "https://example.com/two.mp3";
        final AudioItem other = builder.build();
        // pendingItem and wasPlaying are static, so they are set before the broadcasts instead of
        // depending on earlier tests.
        InterstitialHelperBase.pendingItem = null;
        InterstitialHelperBase.registerAudioReceiver(app);
        InterstitialHelperBase.wasPlaying = true;
        broadcastState("Playing", other);
        // A Playing state records no pending item.
        assertNull(InterstitialHelperBase.pendingItem);
        broadcastState("Paused", playing);
        broadcastState("Paused", other);
        // The first Paused after playing records its item and clears wasPlaying; the second Paused
        // arrives with wasPlaying false and leaves the recorded item in place, so pendingItem is
        // the first item.
        assertEquals(playing, InterstitialHelperBase.pendingItem);
        assertFalse(InterstitialHelperBase.wasPlaying);
        InterstitialHelperBase.unregisterAudioReceiver(app);
    }
}
