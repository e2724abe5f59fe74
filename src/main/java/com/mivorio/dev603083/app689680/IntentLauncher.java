/*
 * Holds a context and an intent, so that starting that activity can be passed on as a Runnable and
 * run later.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.content.Intent;

// Starts an activity when run.
public class IntentLauncher implements Runnable {
	private final Context context;
	private final Intent intent;

	public IntentLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
