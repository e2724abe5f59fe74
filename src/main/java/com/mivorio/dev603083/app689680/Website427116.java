/*
 * Hosts a WebView that shows a page bundled in assets or named by a string resource. It routes
 * taps on links to other apps by URI scheme, replaces a failed main page with a blank page and a
 * retry dialog, and passes the page's location prompts on to Android runtime permissions. The
 * fields currentUrl, pageLoading and refreshItem join the page-load callbacks to the toolbar
 * refresh action. A pending geolocation callback waits in fields until the permission result for
 * request code 1 arrives. The lifecycle methods pause and resume the WebView and cookie syncing.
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

public class Website427116 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult allows access only if every returned result is granted.
	 */
	private static String locationPermissions [] =
	{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper ();

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first; an expanded action
	 * view on this item serves as the loading indicator.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; showNoConnectionDialog reads it so that no dialog is
	 * built for an activity that is not in the foreground.
	 */
	private boolean resumed;
	WebView webView;
	/**
	 * -1 means the ad type has not been fetched yet, and onCreate fills it in once.
	 */
	int adType = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrlScheme and, like ordinary
	 * links, go through the external-opening branch.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to start
	 * the indicator if a load began before the menu existed.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the last real page that started loading (never about:blank); refresh, retry and the
	 * error filter in showNoConnectionDialog all rely on it.
	 */
	private String currentUrl;
	/**
	 * This field and geolocationOrigin carry a pending page request from the prompt to the dialog
	 * listeners or onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is ignored, so the call just does nothing, and a null
	 * webView is skipped.
	 */
	private void invokeWebViewMethod (String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod (methodName);
				m.invoke (webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
	
	/**
	 * Decides for each navigation whether the WebView loads it or the activity handles it. lastUrl
	 * remembers the last address handled or handed off, which the about:blank branch uses to
	 * recover.
	 */
	final class PageWebViewClient extends WebViewClient
	{
		String lastUrl = "";
		
		/**
		 * Records the URI in lastUrl before trying, so a failed launch still updates it; any
		 * exception from building or starting the intent ends in a toast and a false result.
		 */
		private boolean launchUriIntent (Uri uri, String scheme)
		{
			lastUrl = uri.toString ();
			
			try
			{
				Intent intent = IntentHelper.createIntent (uri, scheme);
				startActivity (intent);
				return true;
			}
			catch (Exception e)
			{
			}
			
			Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
			
			return false;
		}
		
		/**
		 * Same pattern with a plain action intent; passing 0 as errorStringResId suppresses the
		 * toast. The callers shown ignore the returned flag.
		 */
		private boolean launchActionIntent (String action, Uri uri, int errorStringResId)
		{
			lastUrl = uri.toString ();
			
			try
			{
				Intent intent = new Intent (action, uri);
				startActivity (intent);
				return true;
			}
			catch (Exception e)
			{
			}
			
			if (errorStringResId != 0)
				Toast.makeText (getApplicationContext (), errorStringResId, Toast.LENGTH_SHORT).show ();
			
			return false;			
		}
		
	    public void onLoadResource(WebView view, String url)
	    {
	    }
	       
	    /**
	     * Clears the loading state, collapses the indicator and flushes cookies to storage. For
	     * about:blank it clears the whole back/forward list, so Back no longer steps through the
	     * blank error page or the pages before it.
	     */
	    public void onPageFinished(WebView view, String url) 
	    {
	    	pageLoading = false;
	    	
	    	if (refreshItem != null)
	    		MenuItemCompat.collapseActionView (refreshItem);
	    	
			CookieSyncManager.getInstance().sync ();
			
	    	if (url.equals ("about:blank"))
	    		view.clearHistory ();
	    }

	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	// about:blank is not recorded, so currentUrl keeps the real page after the error page
	    	// replaces it, and retry or refresh reloads that page.
	    	if (!url.equals ("about:blank"))
			{
	    		currentUrl = url;
			}
	    	
	    	pageLoading = true;
	    	
	    	startRefreshAnimation ();
	    }
	    
		@SuppressWarnings ("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error overloads reduce to the failing URL and hand it to
			// showNoConnectionDialog.
			showNoConnectionDialog (view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
				// This overload also fires for failed subresources such as images; the currentUrl
				// comparison in showNoConnectionDialog filters those out.
				showNoConnectionDialog (view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After this, webView is null, and the null checks in onKeyDown,
			// onOptionsItemSelected, onSaveInstanceState and onDestroy skip it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Return true to indicate that the host application handled the situation.
			return true;
		}

		private void showNoConnectionDialog (final WebView view, String url)
		{
			// Acts only when the failure is for the main page. For example, a failing script URL
			// differs from currentUrl and is ignored.
			if (currentUrl != null && currentUrl.equals (url))
			{
				view.loadUrl ("about:blank");
				
				// The dialog is skipped for a paused or finishing activity, but the blank page is
				// still loaded.
				if (resumed && !isFinishing ())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder (Website427116.this);
					builder.setTitle ("No Internet connection");
					builder.setMessage ("Please check your connection and try again.");
			    	builder.setPositiveButton ("Retry", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int id)
			    		{
			    			if (currentUrl != null)
			    				view.loadUrl (currentUrl);
			    		}
			    	});
			    	builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick (DialogInterface dialog, int id)
						{
							dialog.dismiss ();
						}
					});
			    	AlertDialog alert = builder.create ();
			    	alert.show ();
				}
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			// Passes every request through unchanged.
			return super.shouldInterceptRequest (view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: returning true stops the WebView from loading it.
			if (url == null || url.equals (""))
			{
				lastUrl = url;
	            return true;
			}

			return handleUrlScheme (view, Uri.parse (url));
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlScheme (view, request.getUrl ());
		}
		
		/**
		 * Returns true when the activity has handled or dropped the URI, and false only for URIs
		 * the WebView should load. Checks run in order: internal URIs, tel, sms or smsto, mailto,
		 * geo, market, vnd.youtube, the external branch, the asset page, about:blank recovery,
		 * then the plain fall-through. For example, a mailto link opens the mail intent and
		 * returns true even if no app exists, so the WebView never tries to load it.
		 */
		private boolean handleUrlScheme (WebView view, Uri uri)
		{
			String scheme = uri.getScheme ();
			String url = uri.toString ();

			// Internal URIs are consumed whether or not opening them succeeded; a failure only
			// adds a toast.
			if (UriUtils.isInternalUri (uri))
			{
				if (!IntentHelper.openInternalUri (Website427116.this, uri))
				{
					Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show ();
				}

				lastUrl = uri.toString ();

				return true;
			}

			if ("tel".equals (scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchActionIntent (Intent.ACTION_DIAL, UriIntentFactory.rewrite (UriUtils.toDialUri (uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With openExternally set, these schemes fall through to the external branch below.
			if (!openExternally && (
					"sms".equals (scheme) ||
							"smsto".equals (scheme)))
			{
				launchUriIntent (UriIntentFactory.rewrite (uri, 5432), scheme);
				return true;
			}

			if (("mailto".equals (scheme)))
			{
				launchActionIntent (Intent.ACTION_VIEW, UriIntentFactory.rewrite (uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if (("geo".equals (scheme)))
			{
				launchActionIntent (Intent.ACTION_VIEW, UriIntentFactory.rewrite (uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if (("market".equals (scheme)))
			{
				launchActionIntent (Intent.ACTION_VIEW, UriIntentFactory.rewrite (uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals (scheme))
			{
				launchActionIntent (Intent.ACTION_VIEW, UriIntentFactory.rewrite (uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// URIs that UriUtils marks for the WebView load in place. Other URIs are converted and
			// opened in a browser, and only ActivityNotFoundException is caught there; any other
			// exception reaches the outer catch.
			if (openExternally)
			{
				Uri outUri = null;
				String outUrl = null;

				try
				{
					if (UriUtils.shouldLoadInWebView (uri))
					{
						lastUrl = url;

						return false;
					}

					outUri = UriIntentFactory.toViewUri (uri);
					outUrl = outUri.toString ();

					try
					{
						IntentHelper.openInBrowser (view.getContext (), outUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
					}

					lastUrl = outUrl;

					return true;
				}
				catch (Exception e)
				{
					/*
					 * Failed to open the URI in an external application;
					 * show a Toast message saying it could not be opened.
					 */
					if (UriUtils.shouldLoadInWebView (uri))
					{
						Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.formatDisplayString (UriUtils.toDisplayString (uri))), Toast.LENGTH_SHORT).show ();
						lastUrl = url;
					}
					else
					{
						// A non-null outUri means the conversion succeeded and the failure came
						// later, so the toast names the converted address; every path through this
						// catch returns true.
						if (outUri != null)
						{
							Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (outUri)), Toast.LENGTH_SHORT).show ();
							lastUrl = outUrl;

							return true;
						}
						
						Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show ();
						lastUrl = url;
					}

					return true;
				}
			}
			
			if ("file:///android_asset/webkit/".equals (url))
			{
				// The user is trying to load a page hosted in assets/webkit.
				// Don't treat this as an external link.
				return false;
			}

			// Recovers after a blank page. If lastUrl had one of the app-handled schemes, that URI
			// is dispatched again; otherwise lastUrl is reloaded in the WebView. For example, a
			// last URL of tel:123 opens the dialer again, while a last https page is reloaded.
			if ("about:blank".equalsIgnoreCase (url))
			{
				Uri lastUri = Uri.parse (lastUrl);
				
				if (lastUri != null)
				{
					boolean schemeRecognised = false;
					
					String lastScheme = lastUri.getScheme ();
					if ("mivorio".equals (lastScheme) || 
							"tel".equals (lastScheme) || 
							"mailto".equals (lastScheme) ||
							"geo".equals (lastScheme) ||
							"market".equals (lastScheme) ||
							"vnd.youtube".equals (lastScheme) ||
							"sms".equals (lastScheme) ||
							"smsto".equals (lastScheme))
						schemeRecognised = true;
					
					if (schemeRecognised)
						uri = lastUri;
				}
				
				// When uri was not replaced, its scheme is "about", which matches none of these,
				// so lastUrl is reloaded.
				String targetScheme = uri.getScheme ();
				if ("mivorio".equals (targetScheme) || 
						"tel".equals (targetScheme) || 
						"mailto".equals (targetScheme) ||
						"geo".equals (targetScheme) ||
						"market".equals (targetScheme) ||
						"vnd.youtube".equals (targetScheme) ||
						"sms".equals (targetScheme) ||
						"smsto".equals (targetScheme))
				{
					handleUrlScheme (view, uri);
				}
				else
				{
					view.loadUrl (lastUrl);
				}
				
				return true;
			}
			
			// An ordinary link: remember it and let the WebView load it.
			lastUrl = url;
			
			return false;
		}
    };
    
	final class ChromeWebClient extends WebChromeClient
	{
		/**
		 * Grants the enlarged quota without comparing it to currentQuota or totalUsedQuota; for
		 * example, an estimate of 5 MB yields 10 MB.
		 */
		@Override
		public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// 用2倍估算值进行扩容
			quotaUpdater.updateQuota (estimatedSize * 2);
		}

		/**
		 * With geolocation disabled, the page is refused at once. Otherwise access is allowed if
		 * both permissions are already held; if not, the callback is stored and the user is asked,
		 * with a rationale dialog first when Android advises one. The final false in each invoke
		 * means the decision is not remembered by the WebView.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// For Android 6.0 and above, we need to get runtime permission from user.
				if (ContextCompat.checkSelfPermission (Website427116.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission (Website427116.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// We already have permission for location access.
					callback.invoke (origin, true, false);
					return;
				}

				// Stored before asking because the answer arrives later, in the dialog listeners
				// or onRequestPermissionsResult, which read these fields.
				geolocationCallback = callback;
				geolocationOrigin = origin;

				if (ActivityCompat.shouldShowRequestPermissionRationale (Website427116.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale (Website427116.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					// Provide an additional rationale to the user. This would happen if the user denied the
					// request previously, but didn't check the "Don't ask again" checkbox.

					final String message = getString(R.string.location_permission_request);

					// OK starts the permission request, whose answer comes back with request code
					// 1; Cancel refuses the page at once.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions (Website427116.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geolocationCallback.invoke (geolocationOrigin, false, false);
									break;
							}
						}
					};

					// Dismissing the dialog without a button also refuses the page, so the page
					// still gets an answer.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							geolocationCallback.invoke (geolocationOrigin, false, false);
						}
					};

					AlertDialog dialog = (new AlertDialog.Builder(Website427116.this))
							.setMessage (message)
							.setPositiveButton (android.R.string.ok, listener)
							.setNegativeButton (android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener).create();
					dialog.show();

					return;
				}

				// request the permission. It's an asynchronous call. The results are handled in onRequestPermissionsResult.
				ActivityCompat.requestPermissions (Website427116.this, locationPermissions, 1);

				return;
			}

			callback.invoke (origin, false, false);
		}
    };
    
	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up through pageLoading.
	 */
	protected final void startRefreshAnimation ()
	{
    	if (refreshItem != null)
    		MenuItemCompat.expandActionView (refreshItem);
	}

    /**
     * These overrides give the base activity fixed answers for this screen: its analytics title
     * and type, no custom window color, not a detail screen, and a toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics ()
    {
    	return getString (R.string.Website427116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
    	return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
    	return getResources ().getStringArray (R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity ()
    {
		return false;
    }
    
    @Override
    protected boolean isParentReachable ()
    {
		// Reachability of the parent is left to the shared helper under the key "material".
		return navigationHelper.isReachable (this, "material");
    }	

    @Override
    protected boolean isToolbarEnabled ()
    {
    	return true;
    }

    /**
     * Web history is handled in onKeyDown first, so this runs only when the WebView cannot go
     * back.
     */
    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // The cookie sync manager is created before anything calls getInstance in the page and
        // lifecycle callbacks. After that the clients and settings are configured and one startup
        // source is chosen.
        super.onCreate (savedInstanceState);
             
        if (adType == -1)
        {
        	adType = AdConfig.getAdType (this);
        }

        setToolbarTitle (R.string.Website427116_activity_title);
        
 		CookieSyncManager.createInstance (this);

 		webView = (WebView) findViewById (R.id.webView1);

    	webView.setWebChromeClient (new ChromeWebClient ());
    	
    	if (geolocationEnabled)
    	{
    		webView.getSettings ().setGeolocationEnabled (true);
    	}

		webView.setWebViewClient (new PageWebViewClient ());
		webView.getSettings ().setJavaScriptEnabled (true);
		webView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
		webView.getSettings ().setLightTouchEnabled (true);
		webView.getSettings ().setDatabaseEnabled (true);
		webView.getSettings ().setDatabasePath (("/data/data/" + getPackageName () + "/databases/"));
		webView.getSettings ().setDomStorageEnabled (true);

		// From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings ().setMixedContentMode (WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance ().setAcceptThirdPartyCookies (webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings ().setPluginState (WebSettings.PluginState.ON);
		}

        // With zoomEnabled true, pinch zoom works without on-screen buttons, and pages get a wide
        // viewport zoomed out to fit.
        webView.getSettings ().setBuiltInZoomControls (zoomEnabled);
        webView.getSettings ().setDisplayZoomControls(false);
        webView.getSettings ().setSupportZoom (zoomEnabled);
        webView.getSettings ().setLoadWithOverviewMode (zoomEnabled);
        webView.getSettings ().setUseWideViewPort (zoomEnabled);

        // Offers each download first to an app that views its URL and MIME type, then to a
        // browser, then gives up with a toast.
        webView.setDownloadListener (new DownloadListener ()
        {
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        	{
    			// Preferably open the download in an external application.
			    Intent intent = new Intent (Intent.ACTION_VIEW);
			    intent.setDataAndType (Uri.parse (url), mimetype);

			    try
			    {
			    	startActivity (intent);
			    }
			    catch (ActivityNotFoundException e) 
			    {
			    	try
			    	{
			    		IntentHelper.openInBrowser (webView.getContext (), url);
			    	}
			    	catch (ActivityNotFoundException e2)
			    	{
			    		Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
			    	}
			    }
        	}
        });
        
        Intent intent = getIntent ();
        
        String navigationPage = "";
        // The extra may be absent, leaving navigationPage null; the check below covers that.
        if (intent != null)
        	navigationPage = intent.getStringExtra ("com.mivorio.dev603083.app689680.NAVIGATION_PAGE");
        
        String startupUrl;
        
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals (""))
        {
        	startupUrl = "file:///android_asset/Website427116" + navigationPage;
        	webView.loadUrl (startupUrl);
        }
        else if (savedInstanceState != null)
        	webView.restoreState (savedInstanceState);
        else
        {
    		startupUrl = getString (R.string.Website427116_webview_content);
    		
    		webView.loadUrl (startupUrl);
        }
        
        // Loaded here and again from onDelayedAdLoad into the same layout.
        ActivityTracker.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) 
    {
        MenuInflater inflater = getMenuInflater ();
        
        inflater.inflate (R.menu.webview_options_menu, menu);
        
        // A load may have started before the menu was built, so the indicator is started here when
        // pageLoading is set.
        refreshItem = menu.findItem (R.id.refresh);

        if (pageLoading)
        {
        	startRefreshAnimation ();
        }

        return super.onCreateOptionsMenu (menu);
    }
    
    @Override
    public void onDelayedAdLoad ()
    {
    	super.onDelayedAdLoad();

        ActivityTracker.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }
    
	@Override
	public void onDestroy ()
	{
		// Null after a renderer crash, in which case the WebView was already destroyed.
		if (webView != null)
			webView.destroy ();

		super.onDestroy ();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Back steps through the WebView's history first; only when none is left does the key
		// reach the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack ())
		{
			webView.goBack ();
			return true;
		}
		
		return super.onKeyDown (keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () != R.id.refresh)
            return super.onOptionsItemSelected (item);
        
        if (webView != null)
        {
        	// Loading currentUrl rather than calling reload() restores the real page after the
        	// blank error page; reload() is used only before any page has started.
        	if (currentUrl != null)
        		webView.loadUrl (currentUrl);
        	else
        		webView.reload ();
        }
        
    	return true;
    }

    @Override
	public void onPause ()
	{
		super.onPause ();

		// Pauses the WebView, stops cookie syncing and clears resumed, mirroring onResume.
		invokeWebViewMethod ("onPause");
		
		CookieSyncManager.getInstance ().stopSync ();
		
		resumed = false;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; all other results go to the
        // base class.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null)
        {
            boolean allowed = false;

            // An empty result array, as when the request is interrupted, counts as refused;
            // otherwise every result must be granted.
            if (grantResults.length > 0)
            {
                allowed = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }

            geolocationCallback.invoke (geolocationOrigin, allowed, false);
            // Cleared so that a later result cannot answer an old request again.
            geolocationCallback = null;
            geolocationOrigin = null;

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
	public void onResume ()
	{
		super.onResume ();
		
		invokeWebViewMethod ("onResume");
		CookieSyncManager.getInstance ().startSync ();
		
		resumed = true;
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// Saved into the same bundle that onCreate passes to restoreState.
		if (webView != null)
			webView.saveState (outState);
	}
   
	@Override
	public void onStart ()
	{
		super.onStart ();
	}
	
	@Override
	public void onStop ()
	{
		super.onStop ();
	}
	
    @Override
    protected void setContentView ()
    {
    	// Supplies the layout that holds the webView1 and contentAdLayout views looked up in
    	// onCreate.
    	setContentView (R.layout.webview_main);
    }
}
