package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Context;

// An interstitial ad of one network. ActivityTracker shows it before it runs an action.
public abstract class InterstitialHelperBase {
	// Runs once the interstitial on screen is gone.
	private Runnable afterAd;

	protected abstract int getAdType();

	protected abstract boolean isAvailable();

	protected abstract boolean isLoaded(Context context);

	protected abstract boolean loadAd(Activity activity);

	protected abstract void reset();

	protected abstract boolean showAd(Activity activity);

	// Lets go of what the helper holds for the activity.
	protected void release(Activity activity) {
	}

	// Shows the loaded interstitial and runs the action when it is gone; false if none was shown.
	final boolean showAdThenRun(Activity activity, Runnable action) {
		afterAd = action;
		if (showAd(activity)) {
			return true;
		}
		afterAd = null;
		return false;
	}

	protected final void onInterstitialShowing(Context context) {
	}

	protected final void onInterstitialHidden() {
	}

	protected final void onInterstitialDismissed() {
		runAfterAd();
	}

	protected final void onInterstitialLoadFailed() {
		runAfterAd();
	}

	private void runAfterAd() {
		Runnable action = afterAd;
		afterAd = null;
		if (action != null) {
			action.run();
		}
	}
}
