/*
 * Reads a cache index file into a new AudioCacheMap on the IntentService worker thread, one
 * request at a time. The map is handed to AudioCacheService only when it was read in full, and
 * every outcome is sent as a local broadcast. onDestroy, on the main thread, cancels a running
 * load through loadTask, and load checks for that between entries.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache index file FILENAME into a new cache map and hands it to AudioCacheService
 * (putCacheMap). Broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancelableTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancelableTask task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = new AudioCacheMap();
        CancelableTask task = new DownloadCallback();
        loadTask = task;
        String action;
        try {
            cacheMap.load(this, fileName, task);
            // A cancelled load returns early without an exception, so this check keeps a partly
            // read map from being published.
            if (task.isCancelled()) {
                action = AudioCacheService.AUDIO_CACHE_LOAD_CANCELLED_BROADCAST;
            } else {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                action = AudioCacheService.AUDIO_CACHE_LOADED_BROADCAST;
            }
        } catch (FileNotFoundException e) {
            // Must be caught before IOException, its superclass, so that a missing index file gets
            // its own broadcast and is not reported as an error.
            action = AudioCacheService.AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST;
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.AUDIO_CACHE_LOAD_ERROR_BROADCAST;
        }
        // Cleared before broadcasting, so from here onDestroy has nothing left to cancel.
        loadTask = null;
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, such as FILENAME and MERGE_AND_DELETE, so that
        // receivers can match the reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
