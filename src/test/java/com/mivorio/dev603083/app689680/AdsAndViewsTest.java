/*
 * Robolectric tests of how tapping a podcast episode passes through the interstitial ad helpers,
 * plus checks of Glide's decode format, a tinted image view and a column-count layout manager.
 * Recorder is handed to ActivityTracker.runOnActivity as the launcher and, at the moment it runs,
 * notes which methods of classes whose name contains InterstitialHelper are on the call stack, so
 * each test can assert the path taken. Before each test Host is reset and the tracker's static
 * helper field is set to null by reflection, so no helper carries over from an earlier test.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndViewsTest {

	/** A launcher that notes the ad helpers' calls it runs inside. */
	private static class Recorder extends IntentLauncher {
		/**
		 * Helper method names in stack order, followed by "run".
		 */
		final List<String> calls = new ArrayList<>();

		Recorder(Context context) {
			// The launch target is the episode screen, so tests can check the next started
			// activity.
			super(context, new Intent(context, Podcast27078_Episode.class));
		}

		@Override
		public void run() {
			// Stack frames come innermost first, so names are noted from the nearest caller
			// outward.
			for (StackTraceElement frame : new Throwable().getStackTrace()) {
				if (frame.getClassName().contains("InterstitialHelper")) {
					calls.add(frame.getMethodName());
				}
			}
			calls.add("run");
			// Performs the real launch after recording.
			super.run();
		}
	}

	@Before
	public void forgetAdHelper() throws Exception {
		Host.reset();
		setHelper(null);
	}

	private static void setHelper(InterstitialHelperBase helper) throws Exception {
		Field field = ActivityTracker.class.getDeclaredField("interstitialHelper");
		field.setAccessible(true);
		// The target is null because the field is static.
		field.set(null, helper);
	}

	/** Starts the podcast list and taps its first episode once the feed is in. */
	private static Activity openFirstEpisode(Activity podcasts) {
		// Null builds and sets up a fresh list activity; a given one is reused for a second tap.
		if (podcasts == null) {
			podcasts = Robolectric.buildActivity(Podcast27078.class).setup().get();
		}
		RecyclerView list = (RecyclerView) podcasts.findViewById(R.id.recycler);
		// Waits for the first row in up to 40 calls of Host.settle(100).
		for (int i = 0; i < 40 && list.getChildCount() == 0; i++) {
			Host.settle(100);
		}
		list.getChildAt(0).performClick();
		return podcasts;
	}

	private static void assertEpisodeStarted(Activity podcasts) {
		// getNextStartedActivity removes the intent it returns, so each launch can be checked only
		// once.
		Intent next = shadowOf(podcasts).getNextStartedActivity();
		assertEquals(Podcast27078_Episode.class.getName(), next.getComponent().getClassName());
		// The -1 default makes a missing index fail the check.
		assertEquals(0, next.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void openingAnEpisodeShowsTheAppLovinInterstitialFirst() {
		Activity podcasts = openFirstEpisode(null);
		assertEpisodeStarted(podcasts);
		LinearLayout banner = (LinearLayout) podcasts.findViewById(R.id.contentAdLayout);
		assertEquals(1, banner.getChildCount());

		Recorder launcher = new Recorder(podcasts);
		// The expected list reads innermost first: showAdThenRun is the outermost helper frame,
		// and onInterstitialDismissed precedes runAfterAd.
		ActivityTracker.runOnActivity(podcasts, launcher);
		// run once, from the dismissal of the shown ad
		assertEquals(Arrays.asList("runAfterAd", "onInterstitialDismissed", "adHidden", "showAd", "showAdThenRun", "run"),
				launcher.calls);
	}

	@Test
	public void aFailedLoadStillOpensTheEpisode() {
		Activity podcasts = openFirstEpisode(null);
		// Discards the first tap's launch so the later assertion sees only the second one.
		shadowOf(podcasts).getNextStartedActivity();
		ConnectivityManager connectivity = (ConnectivityManager) podcasts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports no active network before the second tap, the case this test treats as a failed
		// load.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		openFirstEpisode(podcasts);
		assertEpisodeStarted(podcasts);

		Recorder launcher = new Recorder(podcasts);
		ActivityTracker.runOnActivity(podcasts, launcher);
		// Only "run" means no helper method was on the stack when the launcher ran.
		assertEquals(Arrays.asList("run"), launcher.calls);
	}

	@Test
	public void withoutAdsTheLauncherRunsAtOnce() throws Exception {
		Activity podcasts = Robolectric.buildActivity(Podcast27078.class).setup().get();
		// Both helpers are tried in turn against the same activity, each with a new Recorder.
		for (InterstitialHelperBase helper : new InterstitialHelperBase[] {new NoAdInterstitialHelper(), new DisabledInterstitialHelper()}) {
			setHelper(helper);
			Recorder launcher = new Recorder(podcasts);
			ActivityTracker.runOnActivity(podcasts, launcher);
			assertEquals(Arrays.asList("run"), launcher.calls);
			// Reading the started intent also removes it, so the next loop checks its own launch.
			assertEquals(Podcast27078_Episode.class.getName(),
					shadowOf(podcasts).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void glideDecodesWithTheManifestModulesFormat() throws Exception {
		Context context = Robolectric.buildActivity(Activity.class).setup().get();
		// an opaque JPEG: Glide's own default would decode it as RGB_565
		File jpeg = new File(context.getCacheDir(), "opaque.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// An 8x8 ARGB bitmap saved as JPEG, which stores no alpha channel.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final Bitmap[] decoded = new Bitmap[1];
		Glide.with(context).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
				decoded[0] = resource;
			}
		});
		// Polls the same way as the episode list until the target has received a bitmap.
		for (int i = 0; i < 40 && decoded[0] == null; i++) {
			Host.settle(100);
		}
		assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
	}

	@Test
	public void tintFollowsThePressedState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The tint attribute points at a colour state list, whose normal and pressed colours are
		// compared below.
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@color/abc_search_url_text").build());
		assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.abc_search_url_text_normal), PorterDuff.Mode.SRC_IN),
				view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.abc_search_url_text_pressed), PorterDuff.Mode.SRC_IN),
				view.getColorFilter());
		view.setPressed(false);
		assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.abc_search_url_text_normal), PorterDuff.Mode.SRC_IN),
				view.getColorFilter());
	}

	@Test
	public void columnCountFollowsTheWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the reference width 360dp holds the given span of 2; at mdpi a dp is a pixel
		int[][] widthAndColumns = {{360, 2}, {540, 3}, {720, 4}, {200, 2}};
		for (int[] expected : widthAndColumns) {
			RecyclerView list = new RecyclerView(activity);
			ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
			list.setLayoutManager(columns);
			FrameLayout frame = new FrameLayout(activity);
			activity.setContentView(frame);
			frame.addView(list, new FrameLayout.LayoutParams(expected[0], ViewGroup.LayoutParams.MATCH_PARENT));
			// Idling the main looper runs the pending layout before the span count is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("width " + expected[0], expected[1], columns.getSpanCount());
			// attached again at the same width
			frame.removeView(list);
			frame.addView(list, new FrameLayout.LayoutParams(expected[0], ViewGroup.LayoutParams.MATCH_PARENT));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("width " + expected[0] + " again", expected[1], columns.getSpanCount());
		}
	}
}
