/*
 * Wraps a step so that it runs, and then, while running is true, posts itself again after interval
 * milliseconds.
 */
package com.mivorio.dev137436.app610400;

import android.os.Handler;

/**
 * Runs a step every interval while running; the screens post runnable to start and remove it
 * to stop.
 */
public final class BlinkController {

    /**
     * new Handler() binds to the looper of the thread that builds the controller, so the step runs
     * on that thread.
     */
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    public BlinkController(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
