package com.mivorio.dev603083.app689680;

import android.net.Uri;

public final class UriIntentFactory {
	/** Characters left as they are: the reserved ones and '%', so that existing escapes stay. */
	private static final String ALLOWED = ":/?#[]@!$&'()*+,;=%";

	/**
	 * The uri in the form handed to another app's intent: characters that may not stand in a uri (spaces, quotes,
	 * non-ASCII) are escaped. code is the per-scheme code the callers pass (5432 tel, sms, smsto, market; 5418
	 * mailto, geo; 5383 vnd.youtube); the form does not depend on it.
	 */
	public static Uri rewrite(Uri uri, int code) {
		return Uri.parse(Uri.encode(uri.toString(), ALLOWED));
	}

	/** A form a browser can open: a uri without a scheme is taken as an http address. */
	public static Uri toViewUri(Uri uri) {
		if (uri.getScheme() == null)
			return Uri.parse("http://" + uri.toString());

		return rewrite(uri, 0);
	}
}
