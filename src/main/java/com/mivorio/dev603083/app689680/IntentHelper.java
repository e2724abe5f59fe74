package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
	/**
	 * Opens the app screen that a "mivorio://ClassName/page.html" link names: the activity ClassName of this
	 * package, with the rest of the link ("/page.html", and any query or fragment) as its NAVIGATION_PAGE extra.
	 * Returns false when the link names no screen of the app.
	 */
	public static boolean openInternalUri(Activity activity, Uri uri) {
		String screen = uri.getAuthority();
		if (screen == null)
			return false;

		Intent intent = new Intent().setClassName(activity, IntentHelper.class.getPackage().getName() + "." + screen);
		if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null)
			return false;

		String page = uri.getEncodedPath();
		if (uri.getEncodedQuery() != null)
			page += "?" + uri.getEncodedQuery();
		if (uri.getEncodedFragment() != null)
			page += "#" + uri.getEncodedFragment();
		if (page.length() > 0)
			intent.putExtra("com.mivorio.dev603083.app689680.NAVIGATION_PAGE", page);

		activity.startActivity(intent);

		return true;
	}

	/** Opens the url in a browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		context.startActivity(intent);
	}

	/** The messaging intent for an sms: or smsto: uri: the number as data, "?body=" as the "sms_body" extra. */
	public static Intent createIntent(Uri uri, String scheme) {
		String part = uri.getEncodedSchemeSpecificPart();
		int query = part.indexOf('?');

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query < 0 ? part : part.substring(0, query))));

		if (query >= 0) {
			for (String parameter : part.substring(query + 1).split("&")) {
				if (parameter.startsWith("body="))
					intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
			}
		}

		return intent;
	}
}
