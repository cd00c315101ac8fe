/*
 * Drives a repeating tick: start posts it after one interval, each tick runs the runnable and
 * posts itself again, and stop clears the flag and removes the pending post.
 */
package com.bellarix.lagurara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop().
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkController(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		// A second start while running is ignored, so ticks never double up.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
