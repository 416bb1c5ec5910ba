/*
 * Wraps an action in a Runnable that posts itself to the handler again 500 ms after each run, as
 * long as running is true.
 */
package com.selberia.radiokediri;

import android.os.Handler;

/**
 * Runs an action again and again at a fixed interval while {@link #running} is set.
 */
public class TitleBlinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    /**
     * @param action The action to run at each interval.
     */
    public TitleBlinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Clearing running ends the cycle after the next run; the first post is left to
                // the code that holds the runnable.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
