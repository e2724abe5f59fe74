package com.mivorio.dev603083.app689680;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class RepeatingRunnable implements Runnable {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	public RepeatingRunnable(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(this);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (running) {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	}
}
