/*
 * Drives each of the four web-page screens under Robolectric and checks how they load pages and
 * route links, using the shadows of their WebView and activity. Each test opens a screen with
 * open, then calls the WebViewClient or DownloadListener that the screen installed, as the WebView
 * would, so no real page ever loads. The helpers follow, route and openLink build on one another
 * to turn a URL into a started intent or the next screen. Assertions read shared Robolectric state
 * (the next started activity, the latest toast, the latest dialog), so each check consumes or
 * resets that state before the next one reads it.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four web-page screens: start page, link routing through the WebViewClient each installs (called as the
 * WebView calls it on this SDK), the NAVIGATION_PAGE extra, refresh and the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class WebsiteTest {
	/**
	 * The extra key a screen's intent carries for the page to open; a link to a non-web screen
	 * must not carry it.
	 */
	private static final String PAGE = "com.mivorio.dev603083.app689680.NAVIGATION_PAGE";
	/**
	 * Every test loops over this list, so each web screen listed here gets the same checks.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			Website427113.class, Website427114.class, Website427115.class, Website427116.class);

	private static Activity open(Class<? extends Activity> screen, Intent intent) {
		// setup runs create, start and resume, so the WebView has asked for its start page and
		// installed its client before any test reads them; a null intent gives the screen its
		// default launch.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/**
	 * Robolectric records loadUrl calls instead of loading, so this is the URL most recently asked
	 * for, not a page actually rendered.
	 */
	private static String loaded(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	private static String string(Activity activity, String name) {
		// Looks the resource up by name, so per-screen names such as Website427113_activity_title
		// work for every screen in the loop; getIdentifier returns 0 for an unknown name, and
		// getString then throws.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	private static WebResourceRequest request(String url) {
		// Builds a WebResourceRequest without a real WebView: getUrl returns the parsed url, every
		// boolean getter answers true, getMethod answers GET, and anything else returns null.
		// Because isForMainFrame is also true, the error test's image request differs from the
		// page request only by its URL.
		return (WebResourceRequest) Proxy.newProxyInstance(WebsiteTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
						: method.getReturnType() == boolean.class ? (Object) true : method.getName().equals("getMethod") ? "GET" : null);
	}

	/** Follows a link as the WebView does: true when the screen took it rather than loading it in the page. */
	private static boolean follow(Activity activity, String url) {
		// Uses the client read back from the shadow, so the test reaches whichever client the
		// screen installed last.
		return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request(url));
	}

	/** Follows a link that must leave the page and returns the intent it started. */
	private static Intent route(Activity activity, String url, String action, String data) {
		assertTrue(url, follow(activity, url));
		// getNextStartedActivity pops the oldest started intent, so each route consumes its own
		// intent. When nothing was started it returns null, and getAction then fails the test with
		// a NullPointerException.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(url, action, started.getAction());
		// Decoding makes the check independent of how the screen escaped the URI, so a plus
		// written as %2B compares equal to a literal one; an intent with no data compares as null.
		assertEquals(url, data, started.getData() == null ? null : Uri.decode(started.getDataString()));
		return started;
	}

	/** Follows one of the app's own links and starts the screen it names, as Android would. */
	private static Activity openLink(Activity from, String url) throws ClassNotFoundException {
		// Passing null for both action and data asserts an explicit intent, one that names a
		// component and has no action or data.
		Intent intent = route(from, url, null, null);
		// Starts the named class with the very intent the link produced, so extras such as
		// NAVIGATION_PAGE reach the new screen as they would on a device.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	@Test
	public void eachScreenOpensItsStartPageWithLinksOfEachScheme() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity activity = open(screen, null);
			assertEquals(string(activity, name + "_activity_title"), activity.getTitle());
			String start = string(activity, name + "_webview_content");
			assertEquals(start, loaded(activity));
			assertTrue(start, start.startsWith("file:///android_asset/" + name + "/"));
			try (InputStream in = activity.getAssets().open(start.substring("file:///android_asset/".length()))) {
				// The \A delimiter matches only at the start of input, so next returns the whole
				// file as one token.
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				// Each start page must link every scheme that the routing test follows, so each
				// route is reachable from real page content.
				for (String scheme : "tel: sms: smsto: mailto: geo: market: vnd.youtube: mivorio:".split(" ")) {
					assertTrue(name + " " + scheme, html.contains("href=\"" + scheme));
				}
			}
		}
	}

	@Test
	public void eachKindOfLinkLeadsWhereTheScreenSendsIt() {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, null);
			// The dialed number loses its space and dash, so tel:+1 555-0100 must arrive as
			// tel:+15550100.
			route(activity, "tel:+1 555-0100", Intent.ACTION_DIAL, "tel:+15550100");
			// The body query moves out of the URI into the sms_body extra, decoded: Hello%20there
			// becomes "Hello there", and the data keeps only sms:+15550100.
			Intent sms = route(activity, "sms:+15550100?body=Hello%20there", Intent.ACTION_SENDTO, "sms:+15550100");
			assertEquals("Hello there", sms.getStringExtra("sms_body"));
			route(activity, "smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100");
			for (String url : new String[] {"mailto:info@example.com?subject=Hello", "geo:48.8584,2.2945?q=Eiffel+Tower",
					"market://details?id=com.example.app", "vnd.youtube:aqz-KE-bpKQ"}) {
				// These schemes must pass through unchanged, as ACTION_VIEW of the same URI.
				route(activity, url, Intent.ACTION_VIEW, url);
			}
			// A mivorio link with only a host is an explicit intent to the class that the host
			// names.
			Intent own = route(activity, "mivorio://Podcast27078", null, null);
			assertEquals(Podcast27078.class.getName(), own.getComponent().getClassName());
			assertFalse(own.hasExtra(PAGE));

			// an ordinary web link stays in the page
			assertFalse(follow(activity, "https://example.com/page.html"));
			assertNull(shadowOf(activity).getNextStartedActivity());

			// The download is handed off as ACTION_VIEW with the reported MIME type; the user
			// agent, disposition and length arguments are not checked.
			shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://example.com/doc.pdf", "agent", "attachment", "application/pdf", 1000);
			Intent download = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("https://example.com/doc.pdf", download.getDataString());
			assertEquals("application/pdf", download.getType());
		}
	}

	@Test
	public void withoutAnAppForALinkTheUserIsToldAndADownloadFallsBackToTheBrowser() {
		// With checkActivities on, startActivity throws ActivityNotFoundException for any intent
		// no registered activity resolves, so every link below finds no app and must end in a
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each row pairs a link with the exact toast text the screen must show; a mivorio host
		// that names no screen gets a message quoting the link.
		String[][] links = {
				{"tel:5550100", "No phone dialer is available on this device."},
				{"sms:5550100", "No app found to open this link."},
				{"mailto:info@example.com", "No email app is set up on this device."},
				{"geo:1.5,2.5", "No app found to show this map location."},
				{"market://details?id=com.example.app", "No app store found to open this link."},
				{"vnd.youtube:aqz-KE-bpKQ", "No app found to open this link."},
				{"mivorio://Nowhere/page.html", "Could not open mivorio://Nowhere/page.html"}};
		String pdf = "https://example.com/doc.pdf";
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, null);
			for (String[] link : links) {
				// Reset before each link, so the latest toast belongs to this link and is not a
				// leftover.
				ShadowToast.reset();
				assertTrue(link[0], follow(activity, link[0]));
				assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(activity).getNextStartedActivity());
			}

			// Removes the filter added at the end of the previous pass, so each screen first meets
			// a download that no app can open.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearIntentFilterForActivity(browser);
			ShadowToast.reset();
			shadowOf(web(activity)).getDownloadListener().onDownloadStart(pdf, "agent", "attachment", "application/pdf", 1000);
			assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

			// a browser takes the download that no viewer took
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addDataScheme("https");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
			shadowOf(web(activity)).getDownloadListener().onDownloadStart(pdf, "agent", "attachment", "application/pdf", 1000);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(pdf, started.getDataString());
			// Only the browser filter matches now, and it lists a scheme but no type. An intent
			// typed application/pdf would not match such a filter, so the fallback must drop the
			// type and add BROWSABLE.
			assertNull(started.getType());
			assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		}
	}

	@Test
	public void navigationPageOpensAnAssetPageAndWebsite427115RefusesPathsOutOfItsFolder() throws Exception {
		Activity from = open(Website427113.class, null);
		for (Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity page = openLink(from, "mivorio://" + name + "/page2.html");
			assertEquals(name, screen, page.getClass());
			assertEquals("file:///android_asset/" + name + "/page2.html", loaded(page));
		}

		String start = from.getString(R.string.Website427115_webview_content);
		// Three ways out of the folder: a plain .., a percent-encoded .. in mixed case, and ..
		// joined by backslashes encoded as %5C. Each one must be refused, leaving Website427115 on
		// its start page.
		for (String path : new String[] {"/../Website427113/page2.html", "/%2E%2e/Website427113/page2.html", "/..%5CWebsite427113%5Cpage2.html"}) {
			assertEquals(path, start, loaded(openLink(from, "mivorio://Website427115" + path)));
		}
		// ".." only in the query or fragment is no way out of the folder
		assertEquals("file:///android_asset/Website427115/page2.html?back=../x#..",
				loaded(openLink(from, "mivorio://Website427115/page2.html?back=../x#..")));
	}

	@Test
	public void refreshReloadsTheCurrentPageWithTheSpinnerShownWhileItLoads() {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, null);
			WebView web = web(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			String page = "file:///android_asset/" + screen.getSimpleName() + "/page2.html";

			// The refresh item's action view is the spinner: it is expanded while a load runs and
			// collapsed when the load finishes.
			client.onPageStarted(web, page, null);
			assertTrue(screen.getSimpleName(), refresh.isActionViewExpanded());
			client.onPageFinished(web, page);
			assertFalse(refresh.isActionViewExpanded());

			// page2.html was never passed to loadUrl, only seen in onPageStarted, so refresh must
			// reload the page that last started and not the start page.
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			assertEquals(page, loaded(activity));
		}
	}

	@Test
	public void aLoadErrorShowsTheRetryDialogAndRetryLoadsThePageAgain() {
		WebResourceError error = new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, null);
			WebView web = web(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			// .invalid is a reserved top-level domain, so this host can never resolve.
			String page = "https://offline.invalid/";
			client.onPageStarted(web, page, null);

			// a failing image of the page is no reason for the dialog
			Dialog before = ShadowDialog.getLatestDialog();
			client.onReceivedError(web, request("https://offline.invalid/logo.png"), error);
			assertSame(before, ShadowDialog.getLatestDialog());

			client.onReceivedError(web, request(page), error);
			// On an error for the page itself, the screen must blank the WebView with about:blank
			// and show the retry dialog.
			assertEquals("about:blank", loaded(activity));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotSame(before, dialog);
			assertTrue(dialog.isShowing());
			assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Retry", retry.getText().toString());
			retry.performClick();
			// Idling the main looper runs the work the click posted, before the reload and
			// dismissal are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, loaded(activity));
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void backGoesBackThroughThePageHistoryThenLeavesTheScreen() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, new Intent());
			String start = loaded(activity);
			// With two history entries the first Back goes back in the page; the second Back must
			// not call goBack again, so the count stays at 1 and the screen leaves.
			shadowOf(web(activity)).pushEntryToHistory(start);
			shadowOf(web(activity)).pushEntryToHistory(start.replace("index.html", "page2.html"));
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(screen.getSimpleName(), 1, shadowOf(web(activity)).getGoBackInvocations());

			// once the page's renderer is gone, Back still leaves the screen
			assertTrue(shadowOf(web(activity)).getWebViewClient().onRenderProcessGone(web(activity), null));
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		}
	}
}
