/*
 * Ticks through a self-reposting Runnable on a main-looper Handler. running stops start from
 * posting a second loop, and stop removes the pending post.
 */
package com.solmetix.laguminang.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread (twice a second) between start and stop, such as a
 * blinking time display.
 */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts itself after each tick, so the spacing is 500 ms plus the tick's
            // own running time.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after one period, not at once.
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
