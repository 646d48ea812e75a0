/*
 * Keeps one self-reposting Runnable on a main-looper Handler. start posts it, each run calls the
 * tick and posts itself again, and stop removes it. The running flag stops a repeated start from
 * posting a second loop, which would make the tick run twice as often.
 */
package com.mivorio.dev614087.app992430;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the player screens flash the
 * elapsed time with it while paused.
 */
final class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running blinker changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /**
     * Drops the pending tick; what the last tick left stays as it is.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
