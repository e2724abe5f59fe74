package com.mivorio.dev603083.app689680;

import android.content.Context;

/**
 * Cache entry of one audio uri: its state, the saved play position, the downloaded file and
 * whether that file is kept.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(R.string.cache_state_ready);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    // position in ms
    public int progress;
    // absolute path of the downloaded file
    public String filePath = "";
    // true while the downloaded file is kept
    public boolean persistent;
    // where a running download writes; not saved
    String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
