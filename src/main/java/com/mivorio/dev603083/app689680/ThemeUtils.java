package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Returns the resource id that a theme attribute points at (a theme or style), or 0.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns the context with the given theme laid over its own.
	 */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * Returns the colour that stands out on the theme's background: its primary text colour.
	 */
	static int getAccentColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * Returns the given colour dimmed the way the theme dims disabled things.
	 */
	static int getInactiveColor(Context context, int activeColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float disabledAlpha = values.getFloat(0, 0.5f);
		values.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha),
				Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	/**
	 * Returns the colour a theme attribute gives (the default colour of a colour list), or 0.
	 */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
