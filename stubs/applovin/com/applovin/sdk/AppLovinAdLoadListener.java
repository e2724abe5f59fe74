// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
