package com.mivorio.dev603083.app689680;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public final class UriUtils {
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** True for the app's own links (scheme "mivorio"), which name a screen of the app. */
	public static boolean isInternalUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The uri as a reader sees it, with escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A tel: uri holding only the dialable characters of the number ("tel://555 01-23" gives "tel:5550123"). */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** True for local pages that stay in the WebView rather than going to another app. */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();

		return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/** Cuts a long text to fit in a toast. */
	public static String formatDisplayString(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH)
			return text;

		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
