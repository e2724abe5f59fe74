package com.mivorio.dev603083.app689680;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file.
 */
class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
	TrackInfoLoader(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
					file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read.
			return TrackMetadata.empty();
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Returns the artist, album and year tags of the retriever's source, or
	 * TrackMetadata.empty() if it has none of them.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) {
			return TrackMetadata.empty();
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = artist != null ? artist : "";
		metadata.album = album != null ? album : "";
		metadata.year = year != null ? year : "";
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}
}
