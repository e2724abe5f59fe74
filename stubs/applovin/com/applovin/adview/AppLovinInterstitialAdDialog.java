// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public final class AppLovinInterstitialAdDialog {
	private AppLovinAdDisplayListener displayListener;

	// The stand-in's ads are loaded by AppLovinAdService.loadNextAd, which reports to its own listener.
	public void setAdLoadListener(AppLovinAdLoadListener listener) {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		displayListener = listener;
	}

	// The blank ad has nothing to show: it is reported displayed, then hidden.
	public void showAndRender(AppLovinAd ad) {
		if (displayListener != null) {
			displayListener.adDisplayed(ad);
			displayListener.adHidden(ad);
		}
	}
}
