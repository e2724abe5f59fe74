/*
 * Hosts a WebView that opens a bundled asset page, restores its saved history, or loads a URL
 * taken from resources, and shows an ad below it. ChromeClient answers WebView geolocation prompts
 * through Android runtime permissions, and parks the WebView callback in pendingCallback and
 * pendingOrigin until onRequestPermissionsResult answers it. PageClient keeps the shared loading
 * and currentUrl state that drives the refresh menu item and the retry dialog. It also sends
 * non-web schemes such as tel, mailto, geo and market to other apps. onCreate must configure the
 * WebView before the lifecycle, menu and permission callbacks use it; each of them skips its work
 * once the render-process handler has nulled webView.
 */
package com.mivorio.dev603083.app689680;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website427113 extends MivorioActivity {
	/**
	 * Request code that lets onRequestPermissionsResult tell its own location requests apart from
	 * others, which it passes to super.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	/**
	 * Both permissions are requested together; the prompt handler allows only when both are held,
	 * and the result handler needs every result granted.
	 */
	private static String[] locationPermissions = {
		permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one helper serves every instance of this activity; used here only for the
	 * reachability check.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AdConfig.
	 */
	int adType = -1;

	/**
	 * Last URL whose load started, excluding about:blank; refresh reloads it, and showRetryDialog
	 * ignores errors for any other URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int lastErrorCode = WebViewClient.ERROR_UNKNOWN;
	/**
	 * When false, sms and smsto links go through openExternalUri; when true, they skip that branch
	 * and most other URIs go to the external browser.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still start
	 * the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * When false, every geolocation prompt is denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related WebView settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation answer while the system permission dialog is open;
	 * onRequestPermissionsResult invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	/**
	 * Calls a no-argument WebView method by name through reflection. A missing method or a failure
	 * inside it is swallowed, so lifecycle forwarding never throws, and a null webView is skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null)
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
	}

	/**
	 * The expanded action view of the refresh item acts as the loading indicator, and
	 * onPageFinished collapses it; nothing happens before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website427113_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Website427113.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.adType == -1)
			this.adType = AdConfig.getAdType(this);

		this.setToolbarTitle(R.string.Website427113_activity_title);

		// The cookie sync instance must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		android.webkit.CookieSyncManager.createInstance(this);

		this.webView = (WebView) this.findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new ChromeClient());

		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);

		this.webView.setWebViewClient(new PageClient());

		// Enable Javascript for the webview
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);

		this.webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. a package "a.b" gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		this.webView.getSettings().setDatabasePath(databasePath);

		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
		// hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// A download is handed to any app that can view its URL and MIME type; if none exists it
		// falls back to the browser, and if that fails too a toast is shown.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					Website427113.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openInBrowser(Website427113.this.webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(Website427113.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";

		Intent intent = this.getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("com.mivorio.dev603083.app689680.NAVIGATION_PAGE");

		if ((savedInstanceState == null) && (navigationPage != null) && (!navigationPage.equals(""))) {
			String url = "file:///android_asset/Website427113" + navigationPage;
			this.webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Website427113_webview_content));
		}

		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so page callbacks can animate the item; if a page is already loading when the menu
		// is built, the animation starts now.
		this.refreshItem = menu.findItem(R.id.refresh);

		if (this.loading)
			this.startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the activity's own teardown; it is null here if the
		// render process already died.
		if (this.webView != null)
			this.webView.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the activity handles it only when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh :
				if (this.webView != null) {
					// After showRetryDialog swaps a failed page for about:blank, loading
					// currentUrl returns to the failed page, which reload alone would not do. The
					// item is consumed even when webView is null.
					if (this.currentUrl != null)
						this.webView.loadUrl(this.currentUrl);
					else
						this.webView.reload();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		android.webkit.CookieSyncManager.getInstance().stopSync();

		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only handles results while a geolocation answer is pending; any other result goes to
		// super.
		if (requestCode != LOCATION_PERMISSION_REQUEST || this.pendingCallback == null || this.pendingOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array counts as denied, and so does any single denied entry.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		// retain=false, so the WebView asks again on the next request; the fields are cleared so
		// later results are not routed to a stale callback.
		this.pendingCallback.invoke(this.pendingOrigin, granted, false);
		this.pendingCallback = null;
		this.pendingOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		android.webkit.CookieSyncManager.getInstance().startSync();

		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (this.webView != null) {
			// Writes the WebView back/forward list into the same bundle that onCreate passes to
			// restoreState.
			this.webView.saveState(bundle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota; the current
			// and total quotas are not considered.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!Website427113.this.geolocationEnabled) {
				callback.invoke(origin, false, false);

				return;
			}

			if (ContextCompat.checkSelfPermission(Website427113.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website427113.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);

				return;
			}

			Website427113.this.pendingCallback = callback;
			Website427113.this.pendingOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Website427113.this, permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website427113.this, permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE :
								// The system dialog's answer arrives later in
								// onRequestPermissionsResult, which completes the parked callback.
								ActivityCompat.requestPermissions(Website427113.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								// Declining the explanation denies the origin at once, without
								// asking the system.
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
						}

					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Dismissing the dialog by back or an outside tap also denies.
						pendingCallback.invoke(pendingOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Website427113.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
						.setOnCancelListener(cancelListener).create().show();
			} else {
				ActivityCompat.requestPermissions(Website427113.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
			}
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL routed by this client or its launchers; when the WebView asks for about:blank,
		 * shouldHandleUri replays it. Starts empty.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			Website427113.this.loading = false;

			if (Website427113.this.refreshItem != null)
				MenuItemCompat.collapseActionView(Website427113.this.refreshItem);

			// Pushes cookies set by the finished page to storage right away.
			CookieSyncManager.getInstance().sync();

			// Clears the history so that back cannot land on the blank page that showRetryDialog
			// loads after an error.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out, so refresh and retry still target the real page.
			if (!url.equals("about:blank"))
				Website427113.this.currentUrl = url;

			Website427113.this.loading = true;

			Website427113.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass the failing URL to showRetryDialog, which ignores
			// everything except the current page.
			this.showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			this.showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and nulled; later code checks webView for null before
			// using it. Returning true tells the system the crash was handled.
			if (Website427113.this.webView != null) {
				Website427113.this.webView.destroy();
				Website427113.this.webView = null;
			}

			// Returns true so that the application is not terminated
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.shouldHandleUri(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and its navigation blocked.
			if ((url == null) || (url.equals(""))) {
				this.lastUrl = url;

				return true;
			}

			return this.shouldHandleUri(view, Uri.parse(url));
		}

		/**
		 * Returns true when the app handles the URI itself, which blocks the WebView, or false to
		 * let the WebView load it. Checks run in order: internal URIs, tel, sms/smsto, mailto,
		 * geo, market, vnd.youtube, the openExternally branch, the asset webkit path, about:blank,
		 * and finally ordinary loading.
		 */
		private boolean shouldHandleUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isInternalUri(uri)) {
				if (!IntentHelper.openInternalUri(Website427113.this, uri))
					Toast.makeText(Website427113.this.getApplicationContext(),
							Website427113.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

				this.lastUrl = uri.toString();

				return true;

			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				this.launchActivityIntent(Intent.ACTION_DIAL, UriIntentFactory.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

				return true;
			}

			if (!Website427113.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.openExternalUri(UriIntentFactory.rewrite(uri, 5432), scheme);

				return true;
			}

			if ("mailto".equals(scheme)) {
				this.launchActivityIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(scheme)) {
				this.launchActivityIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);

				return true;
			}

			if ("market".equals(scheme)) {
				this.launchActivityIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);

				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				this.launchActivityIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5383), R.string.no_app_found_to_open_url);

				return true;
			}

			// URIs that shouldLoadInWebView accepts stay in the WebView; others are converted to a
			// view URI and opened in the browser. If anything in the try throws, a toast names the
			// original URI, or the converted one when conversion succeeded, and the navigation is
			// still blocked.
			if (Website427113.this.openExternally) {
				Uri viewUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = url;

						return false;
					}

					viewUri = UriIntentFactory.toViewUri(uri);
					url = viewUri.toString();

					try {
						IntentHelper.openInBrowser(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Website427113.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = url;

					return true;

				} catch (Exception e) {
				}

				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(Website427113.this.getApplicationContext(),
							Website427113.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (viewUri != null) {
					Toast.makeText(Website427113.this.getApplicationContext(),
							Website427113.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(viewUri)), Toast.LENGTH_SHORT).show();

					this.lastUrl = url;

					return true;
				} else {
					Toast.makeText(Website427113.this.getApplicationContext(),
							Website427113.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = url;

				return true;
			}

			// This asset path always loads inside the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Replays the last routed URL: if its scheme is one of those listed, it goes through
			// this method again, e.g. "mailto:x" reopens the mail app. Any other URL is loaded
			// into the WebView. The blank page itself is always blocked here.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(this.lastUrl);

				if (lastUri != null) {
					scheme = lastUri.getScheme();
				} else {
					scheme = "";
				}

				boolean knownUri = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
						|| "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);

				if (knownUri) {
					this.shouldHandleUri(view, lastUri);
				} else {
					view.loadUrl(this.lastUrl);
				}

				return true;
			}

			// An ordinary URL is recorded and loaded by the WebView.
			this.lastUrl = url;

			return false;
		}

		/**
		 * Records the URI before launching, so an about:blank replay can reuse it. Any launch
		 * failure becomes a toast unless notFoundMessage is 0, and the result tells whether an
		 * activity started.
		 */
		private boolean launchActivityIntent(String action, Uri uri, int notFoundMessage) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);

				Website427113.this.startActivity(intent);

				return true;
			} catch (Exception e) {
				if (notFoundMessage != 0) {
					Toast.makeText(Website427113.this.getApplicationContext(), notFoundMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Like launchActivityIntent, but the intent comes from IntentHelper.createIntent and every
		 * failure shows the generic no-app message.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Website427113.this.startActivity(intent);

				return true;
			} catch (Exception ignored) {
				Toast.makeText(Website427113.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private void showRetryDialog(final WebView view, String url) {
			// Errors for subresources or any URL other than currentUrl are ignored.
			if (Website427113.this.currentUrl == null || !Website427113.this.currentUrl.equals(url)) {
				// Not the page we are targeting
				return;
			}

			// The failed page is replaced with a blank one before the dialog; currentUrl keeps the
			// failed URL because onPageStarted skips about:blank.
			view.loadUrl("about:blank");

			// The dialog is not shown while the activity is paused or finishing; the blank page
			// still replaces the failed one.
			if (Website427113.this.resumed && !Website427113.this.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Website427113.this);

				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						if (Website427113.this.currentUrl != null) {
							// Retry reloads the page that failed, which is still held in
							// currentUrl.
							view.loadUrl(Website427113.this.currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				Dialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}
}
