/*
 * Repeats a Runnable on the main thread every 500 ms until it is stopped, re-posting itself after
 * each run.
 */
package com.miritix.kennyg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper between start() and stop().
 */
public class Blinker {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next run is posted after the tick, so a slow tick delays the next one. stop()
            // removes the pending post.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes a full period after start, not immediately.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
