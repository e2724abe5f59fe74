package com.mivorio.dev603083.app689680;

import android.content.Context;

public final class DisplayUtils {
	private DisplayUtils() {
	}

	// Whether grids pick their column count from their width.
	public static boolean useAutoColumns(Context context) {
		return context.getResources().getBoolean(R.bool.auto_columns);
	}

	// The width in pixels that a grid's span count is meant for.
	public static int getReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
	}
}
