// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private final AppLovinAdService adService;

	private AppLovinSdk(Context context) {
		adService = new AppLovinAdService(context.getApplicationContext());
	}

	// The stand-in has nothing to set up.
	public static void initializeSdk(Context context) {
	}

	public static AppLovinSdk getInstance(Context context) {
		return new AppLovinSdk(context);
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
