package com.mivorio.dev603083.app689680;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
class UrlTrackInfoLoader extends TrackInfoTask<String> {
	UrlTrackInfoLoader(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfoLoader.readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable or not a media file the retriever can read.
			return TrackMetadata.empty();
		} finally {
			TrackInfoLoader.release(retriever);
		}
	}
}
