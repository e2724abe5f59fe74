/*
 * Runs as a background IntentService that marks one audio cache entry as downloaded and writes the
 * cache file back, then reports the result through local broadcasts. A SET_DOWNLOADED intent
 * carries a cache file name, a key and a path. onHandleIntent loads the map from that file,
 * updates the key's entry and saves the map again, ending with a SAVED, CANCELLED or ERROR
 * broadcast. Each load or save runs under a task kept in cacheTask, which onStartCommand on the
 * main thread cancels when a CANCEL intent arrives. From API 26 on, every incoming intent also
 * puts the service in the foreground under a quiet notification.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Id of the foreground notification; the same value is passed to each startForeground call.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Must match between the channel created in onCreate and the notification built in
     * onStartCommand, or the notification has no channel on API 26 and up.
     */
    private static String channelId = "audio_cache";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel.
     */
    private volatile CancelableTask cacheTask;
    /**
     * Records whether startForeground ran, so stopForeground is only called after it.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel if necessary
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, the same level at which onStartCommand
        // starts going foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the running load or save of the cache file.
        CancelableTask task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    public AudioCacheUpdater() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Labelled block so each outcome can exit with break handling and still reach the
        // foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // Needs three non-empty extras (file name, key, path); if any is missing or empty,
            // only an ERROR broadcast is sent.
            if ("com.mivorio.dev603083.app689680.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.AUDIO_CACHE_FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.PATH");
                        if (path == null || path.length() <= 0) {
                            sendErrorBroadcast(intent);
                        } else {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // The load runs under a fresh task published in cacheTask so that a
                            // CANCEL handled in onStartCommand can reach it while it runs.
                            CancelableTask loadTask = cacheTask = new DownloadCallback();
                            try {
                                cacheMap.load(this, cacheFileName, loadTask);

                                // Cancellation is detected only after load returns, through the
                                // task's flag.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // Ignored.  The file doesn't exist.  Just continue on with setting it as downloaded.
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                break handling;
                            }

                            // Reached after a successful load or when the file does not exist yet;
                            // the key's entry gets the path, the persistent flag and DOWNLOADED
                            // status.
                            cacheMap.setPath(key, path);
                            cacheMap.setPersistent(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                // A new task for the save, so a cancel aimed at the finished load
                                // does not carry over.
                                CancelableTask saveTask = cacheTask = new DownloadCallback();
                                try {
                                    cacheMap.save(this, cacheFileName, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    cacheTask = null;

                                    // Notify listeners that the item was saved.
                                    Intent broadcastIntent = new Intent();
                                    // The SAVED broadcast copies the request's extras so listeners
                                    // can tell which key and path were stored.
                                    broadcastIntent.setAction("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save falls through to the ERROR broadcast below.
                                    e.printStackTrace();
                                }
                            }

                            sendErrorBroadcast(intent);
                        }
                    } else
                        sendErrorBroadcast(intent);
                } else
                    sendErrorBroadcast(intent);
            } else if ("com.mivorio.dev603083.app689680.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }
        }

        // Every path through the labelled block ends here, so the notification is removed once the
        // intent is done.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent for the worker, so it acts even
        // while an earlier intent is still being handled.
        if (intent != null) {
            // Get the notification ready so we can make the service a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            // Continue with performing the action
            String action = intent.getAction();
            // CANCEL is acted on here and not in the queue: it stops any running load or save,
            // drops the foreground state and stops the service.
            if (action != null && action.equals("com.mivorio.dev603083.app689680.AudioCacheUpdater.action.CANCEL")) {
                CancelableTask task = cacheTask;
                if (task != null)
                    task.cancel();

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The request's extras are copied so receivers can tell which request failed.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the same extras as the request, like the ERROR and SAVED broadcasts.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
