/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by the
 * launching intent, a saved WebView state, or a configured start URL. A custom WebViewClient
 * routes link navigation and hands phone, SMS, mail, map, store and video links to other apps. The
 * inner client and chrome client share the activity's fields. pageUrl records the last real page
 * for retry and refresh, loading and refreshItem drive the toolbar's loading indicator, and
 * geoCallback with geoOrigin carry a pending location prompt across the runtime permission
 * request. Lifecycle callbacks pause and resume the WebView and cookie syncing, and save its
 * history into the instance state.
 */
package com.mivorio.dev603083.app689680;

import android.Manifest;
import android.annotation.TargetApi;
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
import java.lang.reflect.Method;

public class Website427115 extends MivorioActivity {
    
    /**
     * Request code checked in onRequestPermissionsResult to tell the location request apart from
     * requests left to the superclass.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Both permissions are requested together, because the geolocation prompt grants access only
     * when both are already held.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Shared by all instances and used only to answer isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    
    /**
     * Decides for each navigation whether the WebView loads the URL or the URL is sent elsewhere.
     * lastUrl remembers the most recent URL routed, so a following about:blank navigation can be
     * replayed as a redirect.
     */
    final class UrlClient extends WebViewClient {
        /**
         * Overwritten by nearly every routing decision. The string overload of
         * shouldOverrideUrlLoading may also set it to null.
         */
        String lastUrl = "";
        
        /**
         * Acts only when the failing URL equals pageUrl, so failed subresources such as images or
         * scripts with other URLs leave the page alone. A main-page failure replaces the browser
         * error page with about:blank. onPageStarted does not record that blank page in pageUrl.
         */
        private void showConnectionError(final WebView view, String url) {
            if ((pageUrl != null) && (pageUrl.equals(url))) {
                // Clear browser window
                view.loadUrl("about:blank");

                // Display a dialog if activity present
                if (resumed && !isFinishing()) {
                    // The dialog is built only while the activity is resumed and not finishing, so
                    // an error arriving in the background shows nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website427115.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                // pageUrl is read when Retry is clicked, not when the dialog was
                                // built, so it targets the latest real page started.
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        /**
         * Starts an implicit intent and turns any exception, such as no app handling it, into a
         * toast. A stringResourceId of 0 suppresses the toast. lastUrl is set before the attempt,
         * so it records failures too. handleUrl ignores the boolean result.
         */
        private boolean launchAction(String action, Uri data, int stringResourceId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (stringResourceId != 0) {
                    Toast.makeText(getApplicationContext(), stringResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Works like launchAction, but IntentHelper builds the intent from the URI and its scheme,
         * and a failure always shows the generic no-app toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Returns true when this code has dealt with the URL and the WebView must not load it, or
         * false to let the WebView load it. Checks run in order: internal URIs, then fixed
         * schemes, then the openExternally branches. For example, with openExternally false,
         * "tel:123" opens the dialer and returns true, while an ordinary https page sets lastUrl
         * and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            
            // Internal URIs are handled before any scheme check and whatever openExternally is. A
            // failure only shows a toast, and true is still returned, so the WebView never loads
            // them.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentHelper.openInternalUri(Website427115.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            
            // Dial links are caught before the openExternally test, so they always go to the
            // dialer. The second argument to rewrite is passed as given.
            if ("tel".equals(scheme)) {
                launchAction(Intent.ACTION_DIAL, UriIntentFactory.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            
            // SMS links are launched here only when openExternally is false. Otherwise they fall
            // through to the external branch below.
            if (!openExternally && (
                    "sms".equals(scheme) || "smsto".equals(scheme)
                )) {
                startExternalIntent(UriIntentFactory.rewrite(uri, 5432), scheme);
                return true;
            }
            
            // Like the other fixed schemes, this returns true even if the launch failed, since
            // launchAction has already reported the failure.
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            
            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            
            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            
            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            
            // With openExternally set, URIs that shouldLoadInWebView accepts stay in the WebView.
            // Every other URI is converted to a view URI and handed to a browser.
            if (openExternally) {
                Uri alternateUri = null;
                String alternateUrl = null;
                // An exception from shouldLoadInWebView, toViewUri or toString lands in the outer
                // catch. ActivityNotFoundException from openInBrowser is caught inside and does
                // not reach it.
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        alternateUri = UriIntentFactory.toViewUri(uri);
                        alternateUrl = alternateUri.toString();
                    }
                    try {
                        // Open the alternate representation of the uri externally
                        IntentHelper.openInBrowser(view.getContext(), alternateUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Records the converted URL, not the original, as the last URL handled.
                    lastUrl = alternateUrl;
                    return true;
                } catch (Exception e) {
                    // We reach here if unable to invoke the external activity
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // The outer catch picks its message from how far routing got. A non-null
                        // alternateUri means the conversion succeeded before the failure. Every
                        // path here returns true, so the WebView never loads the URL after an
                        // error.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (alternateUri != null) {
                        // Report failure to open using an alternate representation of the uri
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(alternateUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = alternateUrl;
                        return true;
                    } else {
                        // Unable to create an alternate uri representation of the original uri
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else {
                // The branch below runs only with openExternally false. This exact asset URL is
                // loaded without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                // Allow the redirect for the "about:blank" url handling
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    if ((lastUri != null) && (
                            "mivorio".equals(lastUri.getScheme()) ||
                            "tel".equals(lastUri.getScheme()) ||
                            "mailto".equals(lastUri.getScheme()) ||
                            "geo".equals(lastUri.getScheme()) ||
                            "market".equals(lastUri.getScheme()) ||
                            "vnd.youtube".equals(lastUri.getScheme()) ||
                            "sms".equals(lastUri.getScheme()) ||
                            "smsto".equals(lastUri.getScheme())
                        )) {

                        // Process the intent instead of loading the redirect
                        handleUrl(view, lastUri);
                    } else {
                        // Load the web page redirect
                        view.loadUrl(lastUrl);
                    }
                    // Returning true keeps the WebView from showing the blank page itself.
                    return true;
                } else {
                    // Ordinary URLs are remembered and left for the WebView to load.
                    lastUrl = url;
                    return false;
                }
            }
        }
        
        /**
         * API 24 and later call this overload. It routes the request's Uri through the same
         * handleUrl logic as the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: true stops any load, and lastUrl takes that value.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag stops onCreateOptionsMenu from restarting the indicator after the
            // page has finished. Cookies are flushed after every page.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Synchronize cookies across webview sessions
            CookieSyncManager.getInstance().sync();
            // Clearing history drops the blank page left by showConnectionError, along with every
            // earlier entry. Without this, the back key handled in onKeyDown would return to an
            // empty page.
            if (url.equals("about:blank")) {
                // Wipe history so "about:blank" is removed
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so retry and refresh still target the last real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older string-based error callback. It shares showConnectionError's check against
            // pageUrl.
            showConnectionError(view, failingUrl);
        }
        
        /**
         * Empty override with no per-resource handling.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also reports subresource failures. The pageUrl comparison in
            // showConnectionError ignores those.
            showConnectionError(view, request.getUrl().toString());
        }
        
        /**
         * Returning true tells the system the renderer loss was handled, so the app keeps running.
         * The field is nulled so that the null checks in onKeyDown, the refresh menu item,
         * onSaveInstanceState, onDestroy and callWebViewMethod skip the dead view.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // We ignore crashes in the WebView and just destroy the WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    /**
     * Answers storage quota requests and mediates web page requests for the device location.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, every prompt is denied at once.
            if (geolocationEnabled) {
                if (((ContextCompat.checkSelfPermission(Website427115.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        ((ContextCompat.checkSelfPermission(Website427115.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))) {
                    // The third argument, false, means the decision is not retained, so the origin
                    // is asked again on later requests.
                    callback.invoke(origin, true, false);
                } else {
                    // Saved because the permission result arrives later in
                    // onRequestPermissionsResult. A second prompt before that result overwrites
                    // the first one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Requests permissions directly unless the system suggests showing a rationale
                    // for either permission. In that case a dialog explains the request first.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(Website427115.this, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                            !(ActivityCompat.shouldShowRequestPermissionRationale(Website427115.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        ActivityCompat.requestPermissions(Website427115.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                    } else {
                        String requestString =  getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Negative denies the page immediately. Positive starts the
                                // permission request, whose result completes the callback later.
                                // Positive then falls into default, which only breaks.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website427115.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with back, counts as
                        // a denial so the page is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website427115.this).
                                setMessage(requestString).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancelListener).
                                create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Becomes null after the render process is gone.
     */
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, hence the null checks before
     * use.
     */
    MenuItem refreshItem;
    /**
     * Last non-blank page started. It is the target for retry and refresh.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause. It gates the connection error dialog.
     */
    private boolean resumed;
    /**
     * -1 marks the ad type as not yet resolved.
     */
    int adType = -1;

    private int pendingCode = -1;
    /**
     * When false, sites stay in the WebView and only the fixed schemes leave the app.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Pending location prompt. Both fields are cleared once the permission result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    
    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed invocation is silently ignored, and nothing happens when the view is gone.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (NoSuchMethodException e) {
                // Ignore exceptions
            }
        }
    }

	/**
	 * Expanding the refresh item's action view shows loading. onPageFinished collapses it again.
	 */
	protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Rejects a page path if any segment is "..". Query and fragment are cut off first, then the
     * path is percent-decoded, backslashes become slashes, and segments are trimmed. For example,
     * "/a/%2E%2E/b" becomes "/a/../b" and is rejected, while "/a/b.html?x=.." keeps only
     * "/a/b.html" and passes.
     */
    private static boolean isAssetPagePath(String page) {
        int end = page.length();
        // The earlier of '?' and '#' ends the path part.
        int query = page.indexOf('?');
        int fragment = page.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        String path = Uri.decode(page.substring(0, end)).replace('\\', '/');
        for (String segment : path.split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }


    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website427115_activity_title);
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
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared helper with the fixed key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
	/**
	 * When the WebView can go back, onKeyDown consumes the back key first, so this handles only
	 * the remaining presses.
	 */
	@Override
    public void onBackPressed() {
        // Let the base activity handle the back press
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolve the configured ad network once
        if (adType == -1) {
            adType = AdConfig.getAdType(this);
        }
        
        setToolbarTitle(R.string.Website427115_activity_title);
        
        // Process cookies across webview sessions
        CookieSyncManager.createInstance(this);

        // CookieSyncManager.createInstance above must run before the getInstance calls in
        // onPageFinished, onPause and onResume. findViewById needs the webview_main layout to be
        // in place.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the settings only when the flag is set. Otherwise the
        // chrome client denies prompts anyway.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and later, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use compatibility mode for mixed HTTPS / HTTP content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are turned on only above API 7.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Invoke the external application to handle downloads
        webView.setDownloadListener(new DownloadListener() {
            // Downloads first try an app registered for the URL and MIME type, then fall back to a
            // browser, and finally show a toast if neither can be found.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stays null if the extra is missing, which the checks below handle.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev603083.app689680.NAVIGATION_PAGE");
        }
        if ((savedInstanceState == null) && (page != null) && !page.equals("") && isAssetPagePath(page)) {
            String urlString = "file:///android_asset/Website427115" + page;
            webView.loadUrl(urlString);
        } else if (savedInstanceState != null) {
            // Restores history saved by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website427115_webview_content));
        }

        // Set up the content ad layout
        ActivityTracker.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so the WebView client can drive the loading indicator.
        refreshItem = menu.findItem(R.id.refresh);
                        
        // Sync current loading state to refresh animation
        if (loading) {
            // A page may start loading before the menu exists. This catches the indicator up.
            startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Ads delayed at creation are loaded into the same layout once available.
        super.onDelayedAdLoad();

        // Set up the content ad layout again if ads were delayed
        ActivityTracker.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Skipped when the renderer crash handler has already destroyed the view.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first walks the WebView history, and only with no history does it reach the
    	// activity.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)
    			&& webView != null && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reloading pageUrl instead of calling reload() means refresh after a connection error
        // returns to the real page rather than the blank one. reload() is used only before any
        // page has started.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing. Clearing resumed stops
        // error dialogs while in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handled only for the location request with a pending prompt. Anything else goes to the
        // superclass.
        if ((requestCode == PERMISSIONS_REQUEST_LOCATION) && 
                (geoCallback != null) && (geoOrigin != null)) {

            boolean allPermissionsGranted = true;
            // An empty result array, as from an interrupted request, counts as denial.
            if (grantResults.length > 0) {
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }

            // Grants only when every result is granted, and does not retain the decision. Clearing
            // the fields sends a later duplicate result to the superclass.
            geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves WebView history into the bundle that onCreate restores from.
            webView.saveState(outState);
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
    	// The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
    	setContentView(R.layout.webview_main);
    }
}
