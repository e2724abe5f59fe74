package com.mivorio.dev603083.app689680;

import android.content.Context;

// The app's configured values that the screens ask for.
public final class AdConfig {
	private AdConfig() {
	}

	// The configured ad network, an AdNetwork constant.
	public static int getAdType(Context context) {
		return context.getResources().getInteger(R.integer.ad_network);
	}

	// The string resource of the app's title.
	public static int getDefaultTitleId(Context context) {
		return R.string.app_name;
	}

	public static String resolveTitle(Context context, int titleId) {
		return context.getString(titleId);
	}

	// The name of the screen at this index of R.array.activity_000_classes, or "" when there is none.
	public static String getActivityName(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		return (index >= 0 && index < names.length) ? names[index] : "";
	}
}
