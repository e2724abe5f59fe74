package com.mivorio.dev603083.app689680;

/**
 * Cache state and saved position of an audio uri.
 */
public interface CacheStatusCallback {

    int getProgress(String url);

    CacheItem.CacheState getStatus(String url);

    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
