/*
 * Runs the given blink step on the main thread every 500 ms, starting one interval after start().
 * Each run posts itself again until stop() removes it.
 */
package com.mivorio.dev640835.app634405;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step every half second between start() and stop(). */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable blink) {
		this.blink = blink;
	}

	void start() {
		// Removing the pending run first means a repeated start() restarts the timing, where it
		// would otherwise chain a second loop that blinks twice as often.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
