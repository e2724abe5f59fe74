/*
 * Writes the cache map that AudioCacheService holds for a file name back to that index file, on
 * the IntentService worker thread. On API 26 and above the service first goes to the foreground in
 * onStartCommand. AudioCacheMap.save writes through an AtomicFile, so the previous file stays when
 * the save is cancelled or fails. onDestroy cancels a running save through saveTask, which save
 * checks between entries. Each result is broadcast locally with the request's extras.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService holds for FILENAME into that cache index file.
 * Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String CHANNEL_ID = "audio_cache";

    private volatile CancelableTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        if (Build.VERSION.SDK_INT >= 26) {
            // A service started with startForegroundService has to call startForeground soon after
            // it starts, so this runs on the main thread before the intent is queued.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_saver_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancelableTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is held for the name, and also when save throws, so nothing is
        // written in either case.
        String action = AudioCacheService.AUDIO_CACHE_ERROR_BROADCAST;
        if (cacheMap != null) {
            CancelableTask task = new DownloadCallback();
            saveTask = task;
            try {
                cacheMap.save(this, fileName, task);
                // save returns normally when cancelled, so cancellation can only be told apart
                // from success here.
                action = task.isCancelled() ? AudioCacheService.AUDIO_CACHE_CANCELLED_BROADCAST
                        : AudioCacheService.AUDIO_CACHE_SAVED_BROADCAST;
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
