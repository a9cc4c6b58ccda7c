/*
 * Wraps an activity and an intent so the start can be handed to code that takes a Runnable; run
 * and the static launch both end in startActivity on that activity.
 */
package com.mivorio.dev137436.app610400;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity, now or as a Runnable run later (e.g. once an ad is done).
 */
public final class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        launch(activity, intent);
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
