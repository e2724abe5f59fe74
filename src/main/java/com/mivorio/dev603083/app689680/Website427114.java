/*
 * Hosts one WebView screen that loads a bundled asset page chosen by an intent extra, a saved
 * WebView state, or a start URL from resources, then routes each link either into the WebView or
 * out to another app. PageViewClient.handleUrl picks the route by URI scheme and records the last
 * handled URL in lastUrl, so a later about:blank navigation can replay it. Page start and finish
 * callbacks set the loading flag and drive the refresh menu animation. A failed main-page load
 * swaps in about:blank and offers a retry dialog. Geolocation prompts wait in geoCallback and
 * geoOrigin until the permission result for request code 1 arrives.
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

public class Website427114 extends MivorioActivity {
  /**
   * Both location permissions are requested together under request code 1, which is the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * -1 means the ad type is not resolved yet; onCreate fills it from AdConfig only while it still
   * holds -1.
   */
  int adType = -1;
  MenuItem refreshItem;
  /**
   * Static, so every instance of this activity shares one helper.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();
  WebView webView;
  /**
   * Last URL passed to onPageStarted other than about:blank. Refresh and the error retry reload
   * it, and handleLoadError compares against it to tell a main-page failure from a failed
   * subresource.
   */
  private String pageUrl;
  private int navigationState = -1;
  /**
   * When true, sms and smsto links skip their own branch, and any other URL goes to the browser
   * unless UriUtils says it belongs in the WebView.
   */
  private boolean openExternally = false;
  /**
   * Set by the page callbacks so a menu created after a load has begun can still start the refresh
   * animation.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting and whether page location prompts are denied at
   * once.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * geoCallback and geoOrigin hold a pending page prompt across the asynchronous permission
   * request and are cleared once a permission result answers it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * True between onResume and onPause; the connection error dialog is shown only while it holds.
   */
  private boolean resumed;


  /**
   * Looks up a public no-argument WebView method by name and calls it reflectively. A lookup or
   * invocation failure is swallowed, so a method absent on a platform becomes a no-op. Nothing
   * happens while webView is null, for example after the render process is gone.
   */
  private void invokeWebViewMethod(String name) {
    if (this.webView != null) {
      try {
        WebView.class.getMethod(name).invoke(this.webView);
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
        /* Ignore */
      }
    }
  }


  @Override protected void setContentView() { setContentView(R.layout.webview_main); }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() { return true; }

  @Override protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override public String[] getParentClassNamesArray() {
    String[] parentActivityClassNames = getResources().getStringArray(R.array.activity_000_classes);
    return parentActivityClassNames;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website427114_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);

    // Resolves the ad type once per instance.
    if (adType == -1) {
      adType = AdConfig.getAdType(this);
    }

    setToolbarTitle(R.string.Website427114_activity_title);

    // Creates the CookieSyncManager singleton that onResume, onPause and onPageFinished later
    // fetch with getInstance.
    CookieSyncManager.createInstance(this);

    this.webView = (WebView) findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) { this.webView.getSettings().setGeolocationEnabled(true); }
    this.webView.setWebViewClient(new PageViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);

    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie control exist only from Lollipop onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // zoomEnabled switches the four zoom and viewport settings together, while the on-screen zoom
    // buttons stay hidden either way.
    this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are offered to any app that handles the URL and MIME type. If none exists, the URL
    // goes to the browser, and if that fails too a toast is shown.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openInBrowser(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // Becomes null when the extra is absent, which the check below treats like an empty string.
    String navigationPage = "";
    final Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev603083.app689680.NAVIGATION_PAGE");
    }

    if (state == null && navigationPage != null && !navigationPage.equals("")) {
      String urlString = "file:///android_asset/Website427114" + navigationPage;
      this.webView.loadUrl(urlString);
    } else {
      if (state != null) {
        this.webView.restoreState(state);
      } else {
        this.webView.loadUrl(getString(R.string.Website427114_webview_content));
      }
    }

    ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so the page callbacks can expand and collapse the refresh action view.
    this.refreshItem = menu.findItem(R.id.refresh);
    // Covers a page load that began before the menu existed.
    if (this.loading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (this.webView != null) {
          // Reloading pageUrl instead of the current page retries the real page after an error has
          // replaced it with about:blank; reload() would only reload the blank page.
          if (this.pageUrl != null) {
            this.webView.loadUrl(this.pageUrl);
          } else {
            this.webView.reload();
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through WebView history; only when it has none does the default back
    // handling apply.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
      this.webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onResume() {
    super.onResume();

    // Resumes the WebView and cookie syncing; onPause undoes both in the same order.
    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();

    this.resumed = true;
  }

  @Override
  public void onPause() {
    super.onPause();

    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();

    this.resumed = false;
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onDestroy() {
    if (this.webView != null) {
      // Destroyed before super.onDestroy so the view is released while the activity is still
      // intact.
      this.webView.destroy();
    }
    super.onDestroy();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Writes the back and forward list into the same bundle that onCreate passes to
      // restoreState.
      this.webView.saveState(outState);
    }
  }

  /**
   * Answers the pending page prompt only for request code 1. Every result must be granted, so
   * {GRANTED, DENIED} gives false, and an empty result array counts as denial. The callback gets
   * retain=false, so the choice is not remembered, and the pending fields are then cleared.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean canAccessLocation = true;
      if (grantResults.length > 0) {
        for (int perm : grantResults) {
          if (perm != PackageManager.PERMISSION_GRANTED) {
            canAccessLocation = false;
            break;
          }
        }
      } else {
        canAccessLocation = false;
      }

      geoCallback.invoke(geoOrigin, canAccessLocation, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      // Other request codes, or a result with nothing pending, go to the superclass.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * The expanded action view serves as the busy indicator; it does nothing before the menu has
   * been created.
   */
  protected final void startRefreshAnimation() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Handles the WebView's storage-quota and geolocation requests.
   */
  class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website427114.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(Website427114.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // Stored before any request because the result comes back asynchronously in another
          // callback.
          geoCallback = callback;
          geoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Website427114.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Website427114.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The same request code 1 routes the result back to the pending prompt.
                    ActivityCompat.requestPermissions(Website427114.this, locationPermissions, 1);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    // Declining the rationale denies the page without asking the system.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };

            // Dismissing the dialog by back or an outside tap also denies the page.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Website427114.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener);
            builder.create().show();
          } else {
            ActivityCompat.requestPermissions(Website427114.this, locationPermissions, 1);
          }
        } else {
          // Both permissions are already held, so the page is allowed without retaining the
          // choice.
          callback.invoke(origin, true, false);
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Decides for each navigation whether the WebView loads it, and reports load errors and renderer
   * loss.
   */
  class PageViewClient extends WebViewClient {
    /**
     * Starts empty and records the URL most recently loaded or handed off, for replay when
     * about:blank is requested.
     */
    String lastUrl = "";

    @Override public void onLoadResource(WebView view, String url) {
    }

    /**
     * Older string overload. A null or empty URL is consumed, so nothing loads.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
      if (urlString != null && !urlString.equals("")) {
        Uri uri = Uri.parse(urlString);
        return handleUrl(webView, uri);
      } else {
        lastUrl = urlString;
        return true;
      }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
      return super.shouldInterceptRequest(webView, urlString);
    }

    @SuppressWarnings("deprecation")
    private boolean handleUrl(WebView webView, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();
      if (UriUtils.isInternalUri(uri)) {
        if (!IntentHelper.openInternalUri(Website427114.this, uri)) {
          Toast.makeText(getApplicationContext(),
            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
            Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing a call.
        startIntent(Intent.ACTION_DIAL, UriIntentFactory.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri smsUri = UriIntentFactory.rewrite(uri, 5432);
        openIntent(smsUri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri youtubeUri = UriIntentFactory.rewrite(uri, 5383);
        startIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
        return true;
      } else if (openExternally) {
        String fixedUrl = null;
        Uri fixedUri = null;
        try {
          // URLs that UriUtils marks for the WebView load there, even in external mode.
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = urlString;
            return false;
          }
          fixedUri = UriIntentFactory.toViewUri(uri);
          fixedUrl = fixedUri.toString();
          try {
            try {
              // A missing browser only shows a toast; the link still counts as handled.
              IntentHelper.openInBrowser(webView.getContext(), fixedUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(),
                      R.string.no_app_found_to_open_url,
                      Toast.LENGTH_SHORT).show();
            }
            lastUrl = fixedUrl;
            return true;
          } catch (Exception e2) { /* Ignore */ }
        } catch (Exception e) { /* Ignore */ }

        // Fallback after an exception; the toast shows the converted URI when one was built,
        // otherwise the original. Every branch ends by consuming the navigation.
        if (UriUtils.shouldLoadInWebView(uri)) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))),
                  Toast.LENGTH_SHORT).show();
        } else if (fixedUri != null) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)),
                  Toast.LENGTH_SHORT).show();
          lastUrl = fixedUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                  Toast.LENGTH_SHORT).show();
        }

        lastUrl = urlString;
        return true;
      } else {
        // This asset directory URL loads in the WebView without updating lastUrl.
        if ("file:///android_asset/webkit/".equals(urlString)) {
          return false;
        } else if ("about:blank".equalsIgnoreCase(urlString)) {
          Uri last = Uri.parse(lastUrl);
          boolean knownScheme = false;
          if (last != null) {
            String lastScheme = last.getScheme();
            knownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(
              lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
          }
          if (knownScheme) {
            handleUrl(webView, last);
          } else {
            webView.loadUrl(lastUrl);
          }
          return true;
        } else {
          // Ordinary URLs are recorded and left to the WebView.
          lastUrl = urlString;
          return false;
        }
      }
    }

    /**
     * Records the URI before trying so an about:blank replay can retry it. On failure it returns
     * false and shows the given message, and a resource id of 0 suppresses the toast.
     */
    private boolean startIntent(String action, Uri uri, int exceptionMessageResourceId) {
      lastUrl = uri.toString();
      try {
        Intent i = new Intent(action, uri);
        startActivity(i);
        return true;
      } catch (Exception e) {
        if (exceptionMessageResourceId != 0) {
          Toast.makeText(getApplicationContext(), exceptionMessageResourceId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Like startIntent, but IntentHelper builds the intent from the URI and scheme, and failure
     * always shows the generic message.
     */
    private boolean openIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent i = IntentHelper.createIntent(uri, scheme);
        startActivity(i);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(),
          R.string.no_app_found_to_open_url,
          Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * about:blank is skipped so pageUrl still names the failed page after handleLoadError loads
     * the blank page, which is what refresh and retry reload.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        pageUrl = url;
      }

      loading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }

      // Flushes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();

      // Clearing history when the blank placeholder finishes keeps Back from landing on it, and it
      // also drops all earlier entries.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * Both error overloads pass the failing URL into handleLoadError.
     */
    @Override public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
      String failingUrl = request.getUrl().toString();
      handleLoadError(view, failingUrl);
    }

    /**
     * Acts only when the failing URL equals pageUrl, so failed subresources are ignored. The page
     * is replaced by about:blank, and the dialog is built only while the activity is resumed and
     * not finishing.
     */
    private void handleLoadError(final WebView view, String failingUrl) {
      if (pageUrl != null && pageUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");

        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Website427114.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dlgInterface, int i) {
              // pageUrl still holds the failed page here, because onPageStarted ignores
              // about:blank.
              if (pageUrl != null) {
                view.loadUrl(pageUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * The outer webView field, not the parameter, is destroyed and nulled, and returning true
     * tells the framework the app has handled the lost renderer. The null checks in the lifecycle
     * and menu methods then skip the WebView.
     */
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
