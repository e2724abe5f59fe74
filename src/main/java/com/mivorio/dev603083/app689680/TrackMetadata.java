package com.mivorio.dev603083.app689680;

/**
 * Metadata of a track: the tags of a file, or the statistics of a live stream's server.
 */
class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();
	// Tags of a file.
	String artist = "";
	String album = "";
	String year = "";
	// True when the fields below hold the statistics of a stream server.
	boolean hasStatistics;
	// Not 0 when the stream is online.
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String streamTitle = "";

	/**
	 * Returns the one instance that stands for "no metadata".
	 */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Returns the title the stream is playing now, or "".
	 */
	String getStreamTitle() {
		return streamTitle;
	}
}
