package com.mivorio.dev603083.app689680;

import android.os.AsyncTask;

/**
 * Base of the tasks that get the metadata of a track in the background while the
 * "getting track info" progress dialog shows.
 *
 * @param <P> The source the task reads: a stream url or an asset.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
	/**
	 * Receives the metadata on the UI thread; TrackMetadata.empty() when there is none.
	 */
	interface Listener {
		void onResult(TrackMetadata metadata);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onResult(metadata);
	}
}
