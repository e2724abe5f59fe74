/*
 * Fetches a stream server's /7.html statistics page on the background thread and turns its body
 * into a TrackMetadata holding listener counts, the online flag, the bitrate and the current
 * title. readPage does the HTTP fetch and returns the whole page as text; doInBackground cuts out
 * the text between the body tags and splits it into seven comma fields. Any I/O failure, missing
 * tag, short field list or non-numeric count ends in the shared empty instance, which
 * TrackInfoTask hands to its listener on the UI thread.
 */
package com.mivorio.dev603083.app689680;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its SHOUTcast v1 server's /7.html page:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 */
class ShoutcastInfoLoader extends TrackInfoTask<String> {
	ShoutcastInfoLoader(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUrls) {
		try {
			String html = readPage(new URL(new URL(streamUrls[0]), "/7.html"));
			String lowerCase = html.toLowerCase();
			// Tags are searched in a lower-cased copy so <BODY> matches too, while the fields are
			// cut from the original text.
			int start = lowerCase.indexOf("<body>");
			int end = lowerCase.indexOf("</body>", start);
			if (start == -1 || end == -1) {
				return TrackMetadata.empty();
			}
			// The song title may itself hold commas.
			String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
			// Fewer than seven fields means the body is not in the expected layout.
			if (fields.length < 7) {
				return TrackMetadata.empty();
			}
			TrackMetadata metadata = new TrackMetadata();
			metadata.hasStatistics = true;
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			// The STATUS field is stored as it is; any non-zero value counts as online.
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			// Html.fromHtml decodes entities in the title, e.g. "&amp;" becomes "&".
			metadata.streamTitle = Html.fromHtml(fields[6]).toString().trim();
			return metadata;
		} catch (IOException | NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}

	private static String readPage(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// SHOUTcast servers send the statistics only to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		// Both limits are 15 seconds, so a stalled server ends the task with an IOException
		// instead of blocking it.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The bytes are gathered whole before decoding, so a UTF-8 character split across two
			// reads stays intact.
			return out.toString("UTF-8");
		} finally {
			// Runs even when getInputStream throws, e.g. on an HTTP error status.
			connection.disconnect();
		}
	}
}
