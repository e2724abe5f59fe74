package com.mivorio.dev603083.app689680;

import android.content.Context;

import java.io.File;

/**
 * Settings of the audio cache. The cache directory is the app's external files folder
 * "audio_cache"; AudioCacheService sets the context when it is created.
 */
final class CacheSettings {
    private static final String DIRECTORY_NAME = "audio_cache";

    private static Context appContext;

    private CacheSettings() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The cache directory, or null when external storage is not available.
     */
    static File getDirectory() {
        return appContext != null ? appContext.getExternalFilesDir(DIRECTORY_NAME) : null;
    }

    static boolean isStorageReady() {
        return getDirectory() != null;
    }

    // downloaded files stay in the cache while they exist
    static boolean isKeepDownloadsEnabled() {
        return true;
    }

    // queued downloads are started again when the list is synchronised
    static boolean isDownloadQueueEnabled() {
        return true;
    }
}
