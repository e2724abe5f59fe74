/*
 * launcher() finds the launcher activity by asking the package manager for MAIN and LAUNCHER
 * activities in the app's own package, and start() resets Host, builds and sets up a screen, then
 * settles it. The start test picks its screen, walks the visible view tree for texts and draws the
 * decor view into a bitmap. The second test checks that the music player is the launcher and that
 * each drawer entry after the first opens the screen named in a string array.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher activity from the manifest, or the screen named by
 * -Dscreen=ClassName; prints the screen's texts and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/**
	 * Only the first match is used; an empty result throws IndexOutOfBoundsException.
	 */
	static Class<? extends Activity> launcher() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// asSubclass throws ClassCastException when the class found is not an Activity.
		return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
	}

	static Activity start(Class<? extends Activity> screen) {
		Host.reset();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.settle(1500);
		return activity;
	}

	@Test
	public void start() throws Exception {
		// An empty property means the launcher; otherwise the name is a simple class name in the
		// test's package.
		String name = System.getProperty("screen", "");
		Class<? extends Activity> screen = name.isEmpty() ? launcher()
				: Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		Activity activity = start(screen);
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + screen.getSimpleName() + " ==\n" + texts);
		// The bitmap takes the decor view's laid-out size; createBitmap throws
		// IllegalArgumentException if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist.
		String file = "target/screen-" + screen.getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
		// Fails when no visible view held any text.
		assertTrue(texts.length() > 0);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
			texts.append("[toolbar] ").append(((Toolbar) view).getTitle()).append('\n');
		} else if (view instanceof WebView) {
			// A WebView is listed by its URL, since its content is not held in TextViews.
			texts.append("[page] ").append(((WebView) view).getUrl()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		// Children are visited depth-first in index order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void launcherIsTheMusicPlayerAndItsDrawerOpensAnotherScreen() throws Exception {
		assertEquals(Audio620799.class, launcher());
		Activity activity = start(launcher());
		assertEquals(activity.getString(R.string.Audio620799_activity_title), activity.getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// The drawer is expected to list six screens.
		assertEquals(6, drawer.getAdapter().getCount());
		String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
		// The first entry is the current screen, so tapping it starts no activity.
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		for (int i = 1; i < screens.length; i++) {
			// Each title resource is the array entry plus "_activity_title", e.g. Audio620799
			// gives Audio620799_activity_title, the title checked above.
			assertEquals(activity.getString(activity.getResources().getIdentifier(screens[i] + "_activity_title",
					"string", activity.getPackageName())), drawer.getAdapter().getItem(i));
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(activity.getPackageName() + "." + screens[i], next.getComponent().getClassName());
			// Throws ClassNotFoundException when the array names a class that does not exist.
			Class.forName(next.getComponent().getClassName());
		}
	}
}
