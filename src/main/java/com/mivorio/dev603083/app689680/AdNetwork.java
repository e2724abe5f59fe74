package com.mivorio.dev603083.app689680;

// The ad networks an app can be configured with (R.integer.ad_network).
public final class AdNetwork {
	public static final int NONE = 0;
	public static final int APPLOVIN = 1;

	private AdNetwork() {
	}
}
