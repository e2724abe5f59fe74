// STAND-IN: not the AppLovin SDK (which is not served here). A plain stand-in of just the members
// that AppLovinInterstitialHelper calls; it serves a blank ad and reports it through the listeners.
package com.applovin.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AppLovinAdService {
	// The SDK's error code for a load without a network connection.
	private static final int NO_NETWORK = -103;

	private final Context context;

	AppLovinAdService(Context context) {
		this.context = context;
	}

	// Serves a blank ad at once, or fails as the SDK does when the device is offline.
	public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.failedToReceiveAd(NO_NETWORK);
			return;
		}
		listener.adReceived(new AppLovinAd() {
		});
	}
}
