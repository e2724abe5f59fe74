// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
	private static boolean hasUserConsent;

	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean consent, Context context) {
		hasUserConsent = consent;
	}
}
