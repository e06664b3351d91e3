package com.mivorio.dev546104.app957956;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(), e.g. to blink the
 * elapsed time while playback is paused. start() while already blinking does nothing.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The flag also stops a run already dequeued when stop() is called.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes at once, then one every 500 ms.
            handler.post(repeater);
        }
    }

    public void stop() {
        running = false;
        // Both the flag and the queued callback are cleared.
        handler.removeCallbacks(repeater);
    }
}
