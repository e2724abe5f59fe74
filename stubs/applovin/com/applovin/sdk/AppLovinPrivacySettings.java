// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
	private AppLovinPrivacySettings() {
	}

	// The stand-in serves no personalised ads: it has no use for the consent.
	public static void setHasUserConsent(boolean consent, Context context) {
	}
}
