package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

// The screens' ads: the banner and the interstitial of the configured network (AdConfig.getAdType).
public final class ActivityTracker {
	private static InterstitialHelperBase interstitialHelper;
	// The screen the helper's interstitial was loaded for.
	private static WeakReference<Activity> adActivity = new WeakReference<Activity>(null);

	private ActivityTracker() {
	}

	// Puts a banner into the screen's ad layout, or hides the layout when the app has no ads.
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		adLayout.removeAllViews();
		if (AdConfig.getAdType(activity) == AdNetwork.NONE) {
			adLayout.setVisibility(View.GONE);
			return;
		}
		// the banner service is not part of the app: a blank banner holds its place
		View banner = new View(activity);
		banner.setBackgroundColor(Color.LTGRAY);
		adLayout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.ad_banner_height)));
		adLayout.setVisibility(View.VISIBLE);
	}

	// Runs the launcher once an interstitial has been shown and closed, or at once when none can be shown.
	public static void runOnActivity(Activity activity, IntentLauncher launcher) {
		InterstitialHelperBase helper = getInterstitialHelper(activity);
		if (adActivity.get() != activity) {
			helper.release(adActivity.get());
			adActivity = new WeakReference<Activity>(activity);
		}
		if (helper.isAvailable() && !helper.isLoaded(activity)) {
			helper.loadAd(activity);
		}
		if (!helper.isLoaded(activity) || !helper.showAdThenRun(activity, launcher)) {
			launcher.run();
		}
	}

	// A screen came back: drop the held interstitial so that the next one is fresh.
	public static void onRestart() {
		if (interstitialHelper != null) {
			interstitialHelper.reset();
		}
	}

	public static void recordStop(Activity activity) {
		if (interstitialHelper != null && adActivity.get() == activity) {
			interstitialHelper.release(activity);
			adActivity.clear();
		}
	}

	private static InterstitialHelperBase getInterstitialHelper(Activity activity) {
		if (interstitialHelper == null) {
			int adType = AdConfig.getAdType(activity);
			if (adType == AdNetwork.APPLOVIN) {
				AppLovinInterstitialHelper.initSdk(activity.getApplicationContext());
				interstitialHelper = new AppLovinInterstitialHelper(activity.getString(R.string.applovin_sdk_key));
			} else if (adType == AdNetwork.NONE) {
				interstitialHelper = new NoAdInterstitialHelper();
			} else {
				// a network this build has no helper for
				interstitialHelper = new DisabledInterstitialHelper();
			}
		}
		return interstitialHelper;
	}
}
