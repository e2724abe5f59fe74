package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times ("m:ss") and download sizes.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Formats a time in milliseconds as "m:ss"; negative times show as 0:00. */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Formats a duration in seconds as "m:ss". */
	public static String formatDuration(int seconds) {
		return format(seconds * 1000);
	}

	/** Fills a format string with two sizes: bytes received and total bytes. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills a format string with one size: bytes received. */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	public static int toKilobytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
