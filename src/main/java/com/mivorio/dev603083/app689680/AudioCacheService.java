/*
 * Downloads audio files into a cache directory and tracks every file's state in one active
 * AudioCacheMap, chosen by currentFileName. Other cache maps are kept in the static caches
 * registry, keyed by file name. Saving and loading are handed to AudioCacheSaver and
 * AudioCacheLoader through intents that carry only a file name. The map itself passes through the
 * registry, and savingFileName, loadingFileName and pendingFileName keep one save and one load of
 * a name in flight at a time. Downloads are handed to FileDownloader. Its local broadcasts, and
 * those of the saver, loader and AudioCacheUpdater, come back to the inner receivers, which update
 * statuses, re-broadcast the results under AudioCache actions, and settle downloadingUris and
 * foregroundCount. Status changes stamp lastChangeTime and confirmed saves stamp lastSaveTime, so
 * comparing the two decides whether a save is due.
 */
package com.mivorio.dev603083.app689680;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started service which downloads audio files, saves and loads the cache file list
 * and deletes cached files.
 */
public class AudioCacheService extends Service implements CacheStatusCallback {

    /**
     * Name of the cache list file that the active cacheMap belongs to. It stays empty until load
     * or switchCache sets it. The downloader receiver compares the file name carried by each
     * broadcast with this value to decide whether the result belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * Registry shared by every instance of the service, keyed by cache file name. It is null until
     * the first putCacheMap call. startSaver registers a map here before it starts the saver with
     * only the file name in the intent.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Capacity passed to every AudioCacheMap this class creates: the field initializer, onCreate
     * and switchCache all use it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Number of foreground starts not yet matched by a finished, cancelled or failed download. For
     * example, two downloads started give 2. The first DOWNLOADED brings it to 1 and the
     * notification stays. The second brings it to 0, which saves if changed and calls
     * stopForeground(true). Each decrement site clamps negative values back to 0.
     */
    private int foregroundCount;

    /**
     * Every call posts under the same notification id, so repeated starts replace the one ongoing
     * notification instead of adding new ones, while foregroundCount still counts each start.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);

    }



    /**
     * With a live service, saves right away if anything changed. Otherwise it starts the service
     * with a SAVE_CACHE intent through the application context. That intent carries no file name,
     * so onStartCommand falls back to currentFileName.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if(service !=null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            // With this flag set, onStartCommand starts no saver while hasUnsavedChanges() is
            // false.
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }


    /**
     * Returns -1 when there is no active map, for example after onDestroy has set cacheMap to
     * null.
     */
    @Override
    public final int getProgress(String url) {
        return cacheMap != null? cacheMap.getProgress(url) : -1;

    }

    /**
     * Like the other delegating setters here, this does nothing when there is no active map.
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    /**
     * Reports NONE when there is no active map, so callers always get a non-null state.
     */
    @Override
    public final CacheItem.CacheState getStatus(String url) {
        return cacheMap != null ? cacheMap.getStatus(url) : CacheItem.CacheState.NONE;
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }


    // for accessing via local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map the service creates or adopts: in the initializer, onCreate, switchCache
     * and the merge-and-delete load path. Deletions made inside the map are therefore reported
     * through the same DELETED and ERROR broadcasts as delete(). onDestroy detaches it again.
     */
    private AudioCacheMap.DeleteCallback fileDeleteCallback
            = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            // On failure, the error broadcast carries the key under EXTRA_FILE and a localized
            // message that embeds the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // Error deleting the file; notify the user
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so fileDeleteCallback must stay declared above this
     * line or this map would receive null. onCreate replaces the map only if it is null or
     * AudioCacheMap.EMPTY, and then attaches statusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both times start at 0, so a fresh service reports no changes. For example, a status change
     * at 1000 followed by a confirmed save at 1200 gives false, and a later change at 1500 gives
     * true. lastSaveTime moves only when the saver reports SAVED, not when the save starts, so the
     * result stays true while a save is running.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use and reset to null by the finish handlers when emptied, so null means no
     * tracked download. Being a set, adding the same uri twice keeps one entry.
     */
    private Set<String> downloadingUris;
    private void addDownloading(String uri) {
        if(downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Tolerates a null set and a null uri, which lets downloadFile call it before validating the
     * uri.
     */
    final boolean isDownloading(String uri) {

        return  downloadingUris != null && uri != null && downloadingUris.contains(uri);

    }

    /**
     * Preference keys are PREFIX_NOTFOUND followed by the cache file name, so each file has its
     * own flag in this one private preferences file.
     */
    private static final String PREFERENCES_FILENAME = "AudioCacheService";
    private static final String PREFIX_NOTFOUND = "notfound_";
    /**
     * Returns false for a null or empty name and for a name that has no stored flag.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean isNotFound = false;
        if(fileName !=null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(PREFIX_NOTFOUND + fileName, false);
            }
        }
        return isNotFound;
    }
    /**
     * This class only ever writes true here and never clears the flag, so once a name is marked,
     * preload skips that name from then on. apply() returns before the write reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName !=null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND + fileName, true);
                    // apply saves the preferences asynchronously
                    editor.apply();
                }
            }
        }

    }

    /**
     * Ignores a null or empty name. A null map removes the entry for that name instead of storing
     * null, because ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null && cacheMap !=null) {
                caches.put(fileName, cacheMap);
            } else if(caches != null) {
                caches.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && caches!=null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }


    /**
     * Skips the request when a save of this same name is already in flight. savingFileName is
     * cleared again by the saver receiver on SAVED, CANCELLED or ERROR. A different name does
     * replace savingFileName: saving "a" and then "b" leaves "b", so the later SAVED reply for "a"
     * no longer matches and does not stamp lastSaveTime. ContextCompat uses startForegroundService
     * on Android O and later, and startService on earlier versions.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Optional extra listener. statusListener forwards every status change to it after the local
     * broadcast has been sent.
     */
    private CacheStatusCallback.CacheStatusListener listener;

    /**
     * Name of the save in flight, or "" when none. It is null only until onCreate registers the
     * saver receiver.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when none. startLoader sets it, and the loader receiver
     * clears it for LOADED on the current name and for CANCELLED, ERROR or FILE_NOT_FOUND on the
     * same name.
     */
    private String loadingFileName;
    /**
     * A load waiting for a save to finish. The saver receiver starts it after any SAVED, CANCELLED
     * or ERROR reply, and startLoader clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock milliseconds of the last status change or merge. Compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Registers the outgoing map under its name before saving, so a later switch back finds it in
     * the registry without reloading the file.
     */
    private void saveCurrent() {
        AudioCacheService.putCacheMap(currentFileName, cacheMap);
        startSave(currentFileName);
    }

    /**
     * Always saves the active cacheMap. If fileName differs from currentFileName, as with a
     * SAVE_CACHE intent that carries an explicit EXTRA_FILENAME, the active map is written under
     * that other name.
     */
    private void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * If no map is registered for fileName, a fresh empty map becomes active and is registered,
     * and the loader is started to fill it. If a map is registered, the callbacks are re-attached
     * to it (onDestroy detaches them) and it becomes active. When merge is true and it differs
     * from the current map, the current map's entries are merged into it first, so entries made
     * before the switch are kept.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap saved = AudioCacheService.getCacheMap(fileName);
        if (saved == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            saved.deleteCallback = fileDeleteCallback;
            saved.statusListener = statusListener;
            if (merge && cacheMap != null && saved!= cacheMap) {
                saved.mergeFrom(cacheMap);
            }
            cacheMap =saved;
        }
        // Set last, after the map has changed, so currentFileName always names the map that is
        // active.
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName. When that name is still empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Attached to each active map. Stamping lastChangeTime first makes hasUnsavedChanges() true
     * before the UI hears of the change. The local broadcast goes out before the optional listener
     * is called.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(url, state);

            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Like every broadcast method here, this sends through localBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers in this process see it. localBroadcastManager is
     * assigned in onCreate, which must therefore run before any of these methods.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_CANCELLED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The failing key goes under EXTRA_FILE, and the text under the ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Sent when downloadFile finds the file already on disk. It uses the same FROM_URI and TO_PATH
     * extras as the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String key, String path){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_FILE is empty and no ERROR_MESSAGE extra is added. A receiver can tell this generic
     * error apart from broadcastErrorMessage by the missing message.
     */
    final void broadcastError(){
        // Error broadcast without a message
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    /**
     * The state is sent by its enum name, so a receiver can rebuild it with
     * CacheItem.CacheState.valueOf. A null status would throw here.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(AUDIO_CACHE_STATUS_CHANGE_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        broadcast.putExtra(EXTRA_FILE,key);
        localBroadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Built once and then shared. downloadFile and the PROGRESS handler change its text and
     * progress on this same builder, so each build() carries the latest values. It uses the
     * channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }




    /**
     * Queues the download of the given uri into the cache directory.
     *
     * @param uri  remote location of the audio file
     * @return true if started or already cached, false if not
     */
    public final boolean download(String uri, boolean autoplay) {
        // Plain download: never overwrites and passes no autoplay intent.
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * Returns true when the uri is already downloading (nothing changes), when the cached file
     * still exists on disk (status READY plus an ALREADY_IN_CACHE broadcast), or when a new
     * download has been started. Returns false when there is no active map, when the uri is null
     * or empty, or when storage is not ready. If the map lists a local file that is missing on
     * disk, the method falls through and downloads it again.
     */
    public final boolean downloadFile (String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {



        if (isDownloading(uri)) {
            // already downloading
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, this check is skipped and an existing file is downloaded again.
            if (!overwrite && cacheMap.hasLocalFile(uri)) {
                String path = cacheMap.getFilePath(uri);

                File f = new File(path);
                if (f.exists()) {
                    // Going through the map's setStatus fires statusListener, so this also stamps
                    // lastChangeTime and sends STATUS_CHANGE.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }

            }
            if (CacheSettings.isStorageReady()) {

                // QUEUED is set before the downloader starts, so cancelDownload can act on this
                // uri right away.
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                File f = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked. It returns false for a directory that
                // already exists, which is the normal case after the first download.
                f.mkdirs();

                // The temp path is stored only in the map, where getTempPath can read it. The
                // downloader receives the final path from getFilePath as TO_PATH.
                String tempPath = cacheMap.generateTempPath(uri);
                cacheMap.setTempPath(uri, tempPath);

                // send request to download file
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", autoplay);
                // Tags the request with the active cache name. FileDownloaderReceiver compares
                // this extra, read back from the downloader's broadcasts, with currentFileName to
                // decide which cache gets the result.
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.mivorio.dev603083.app689680.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev603083.app689680.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // One foreground start per request, which bumps foregroundCount. The empty text
                // clears the file name left on the shared builder by an earlier PROGRESS update.
                this.startForegroundWith(this.getNotificationBuilder()
                        .setContentText("")
                        .build()) ;
                this.startService(downloadIntent);

                // Recorded only after the downloader has been started. A second call for the same
                // uri now returns true at the isDownloading check.
                addDownloading(uri);
                return true;
            }
        }

        return false;


    }


    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory() {
       return cacheMap !=null? cacheMap.getDirectory():"";
    }

    /**
     * Returns true as soon as the preconditions hold, before any file is removed; the outcome
     * arrives later as a DELETED or ERROR broadcast. If the map lists a local file that is already
     * missing on disk, the entry is reset at once to non-persistent and READY, and nothing is
     * broadcast. Returns false when there is no active map, when the uri is empty, when storage is
     * not ready, or when the map has no local file.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isStorageReady()
                && cacheMap.hasLocalFile(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Runs when the background delete finishes and reads the cacheMap field at
                    // that time. The entry is reset the same way as for a missing file.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setPersistent(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setPersistent(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * fileName must not be null. Loads another cache file with MERGE_AND_DELETE, which makes the
     * loader receiver fold it into the active cache and then delete it. Names already flagged
     * not-found, and the current name, are skipped.
     */
    public final void preload(String fileName) {
        if(fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loaderIntent.putExtra("com.mivorio.dev603083.app689680.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    public final void setPersistent(String key, boolean persistent){
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
        }
    }
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status change and the foreground
     * bookkeeping wait for the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev603083.app689680.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.mivorio.dev603083.app689680.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev603083.app689680.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);

            }
        }
    }
    /**
     * fileName must not be null. Loading the current name does nothing. When no name has been set
     * yet, the switch merges so that entries gathered before any cache was named go into the
     * loaded map. Otherwise the outgoing map is saved and registered first, then the switch
     * happens without merging. With no active map, the switch neither saves nor merges.
     */
    public final void load(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                        return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    saveCurrent();
                    // go to switching
                }
            }
            switchCache(fileName, false);
        }
    }
    /**
     * Skips a name whose load is already in flight. Starting a load that was pending also clears
     * pendingFileName.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }



    /**
     * Like the getters below, this returns a neutral value when there is no active map: an empty
     * item, false, or "".
     */
    public final CacheItem getItem (String uri) {
        return cacheMap != null? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isCachedFile(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    public final boolean isInCache(String uri) {
        return cacheMap != null? cacheMap.hasLocalFile(uri) : false;
    }

    public final String getCachedFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }
    public final String getTempPath(String uri) {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }


    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binder giving clients access to this service
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the framework call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Order matters here. The broadcast manager must exist before any receiver is registered.
     * CacheSettings is initialized before any storage check. The channel is created before any
     * foreground notification uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_DOWNLOAD_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The initializer's map is normally kept. It is replaced only if it is missing or is the
        // shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
        }
        // Without this, status changes would neither stamp lastChangeTime nor be broadcast.
        cacheMap.statusListener = statusListener;


        // The null checks keep each receiver registered only once. Each is set back to null in
        // onDestroy.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver, filter);
            }
        }


        // Registering the saver receiver also resets savingFileName to "", so no save is treated
        // as in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVED_BROADCAST);
            filter.addAction(AUDIO_CACHE_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Likewise, loadingFileName is reset to "" together with the loader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADED_BROADCAST);
            filter.addAction(AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOAD_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOAD_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Receives the AudioCacheUpdater results for downloads that belong to another cache file.
        // The DOWNLOADED handler starts the updater for those.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, filter);
            }
        }
    }


    /**
     * The receivers are unregistered and savingFileName is reset before saveIfChanged, so
     * startSaver's guard cannot block this final save. Its SAVED reply then reaches no receiver of
     * this instance. Detaching the callbacks stops a map still held in the static registry from
     * calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START_NOT_STICKY: after the process is killed, the system does not restart the service
     * unless start intents are still pending. START and SET_ITEM only start the service and do
     * nothing more here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals("com.mivorio.dev603083.app689680.AudioCache.action.SAVE_CACHE")) {
            // Call Saver service and  save map in file
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without a file name saves under currentFileName. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Defaults to false, so an explicit SAVE_CACHE request saves even when
            // hasUnsavedChanges() is false.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                startSave(fileName);
            }
        } else if (action.equals("com.mivorio.dev603083.app689680.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as SAVE_CACHE. startLoader ignores a null or empty name.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if(action.equals("com.mivorio.dev603083.app689680.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT");
            downloadFile(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev603083.app689680.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
            delete(from);
        }
        return Service.START_NOT_STICKY;
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Handles a downloader broadcast when its cache name matches currentFileName or its uri is
     * known to the active map. Otherwise only DOWNLOADED is acted on, by passing the result to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.AUDIO_CACHE_FILENAME");
            boolean matchFileName = fileName != null && fileName.equals(currentFileName);

            // Tracks the uri and re-broadcasts under the AudioCache action. foregroundCount is not
            // raised here, so a download that was not started through downloadFile leaves the
            // count unchanged.
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //uri of url location
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (matchFileName || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(uri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", uri);
                        broadcast.putExtra("com.mivorio.dev603083.app689680.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // Marks the entry persistent and DOWNLOADED, fires the autoplay intent if one was
            // requested, and releases the uri and its foreground slot.
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //uri of url location
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (matchFileName || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.TO_PATH");

                        // update item and broadcast to ui
                        cacheMap.setPersistent(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // If the PendingIntent was cancelled, the exception is dropped
                                    // and handling continues.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the uri is removed below. If it were computed after,
                        // isDownloading would return false and the foreground slot would never be
                        // released.
                        boolean wasDownloading = (matchFileName || isDownloading(uri));

                        if(downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if(wasDownloading) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater, with the
                    // original extras plus KEY and PATH, so that file records it. Its SAVED,
                    // CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver. If the uri
                    // is also known to the active map, both the branch above and this one run.
                    if (!matchFileName) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty()
                                ) {
                            Intent setDownloadedIntent = new Intent("com.mivorio.dev603083.app689680.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.mivorio.dev603083.app689680.extra.AUDIO_CACHE_FILENAME", fileName);
                            setDownloadedIntent.putExtra("com.mivorio.dev603083.app689680.extra.KEY", uri);
                            setDownloadedIntent.putExtra("com.mivorio.dev603083.app689680.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
                return;
            }

            // Only updates the shared notification. Status and foregroundCount are not changed.
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (matchFileName || cacheMap.isCached(uri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev603083.app689680.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev603083.app689680.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.TO_PATH");
                        // file name part of the path
                        String fn = "";
                        // Keeps the part after the last separator, trying '\\' only when there is
                        // no '/'. For example, "/music/cache/song.mp3" gives "song.mp3",
                        // "C:\\cache\\b.mp3" gives "b.mp3", and a path with no separator is shown
                        // whole.
                        if (path != null) {
                            fn = path;
                            int last = path.lastIndexOf('/');
                            if (last < 0) {
                                last = path.lastIndexOf('\\');
                            }
                            if (last >= 0) {
                                fn = fn.substring(last + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int) total, (int) progress, false)
                                .build();


                        // Uses the same id as startForegroundWith, so the foreground notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
                return;
            }

            // The status becomes CANCELLED even for an untracked uri. In that case the early
            // return leaves downloadingUris and foregroundCount unchanged.
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //uri of url location
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (matchFileName || cacheMap.isCached(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean wasDownloading = (matchFileName || isDownloading(uri));
                        if (!wasDownloading) {
                            return;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // A non-empty message is forwarded with the uri. Otherwise the generic error without a
            // message is sent. The bookkeeping that follows matches CANCELLED.
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (matchFileName || cacheMap.isCached(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(AUDIO_CACHE_ERROR_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra(EXTRA_FILE, uri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean wasDownloading = (matchFileName || isDownloading(uri));
                        if (!wasDownloading) {
                            return;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }


            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Replies for any name other than savingFileName are ignored. SAVED alone stamps lastSaveTime.
     * All three replies clear savingFileName and then start a waiting load, so a pending load
     * never begins before the save before it has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_SAVED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_CANCELLED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if (AUDIO_CACHE_ERROR_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * KEY carries the download uri, as set by the DOWNLOADED handler above. SAVED fires autoplay
     * and always broadcasts DOWNLOADED, but releases a foreground slot only for a tracked uri.
     * CANCELLED and ERROR do only that release and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    boolean wasDownloading = isDownloading(key);
                    if(wasDownloading) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else  if ("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasDownloading = isDownloading(key);
                    if(wasDownloading) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }else  if ("com.mivorio.dev603083.app689680.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasDownloading = isDownloading(key);
                    if(wasDownloading) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader replies. LOADED with MERGE_AND_DELETE comes from preload. A plain LOADED for
     * the current name completes load or switchCache. The other replies clear loadingFileName or
     * mark the file not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_LOADED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete, started by preload. It acts only when the name differs
                    // from the current one and the registry holds a map for it. For example, with
                    // current "a" and preloaded "b", the entries of "a" are merged into b's map,
                    // which becomes active and is registered as "a". The file "b" is then deleted,
                    // flagged not-found and dropped from the registry.
                    if(intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap foundMap = AudioCacheService.getCacheMap(fileName);

                            if (foundMap != null) {
                                if (foundMap != null) {
                                    foundMap.deleteCallback = fileDeleteCallback;
                                    foundMap.statusListener = statusListener;
                                    if (foundMap != cacheMap && cacheMap != null) {
                                        foundMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = foundMap;
                                    // For a moment the same map is registered under both names.
                                    // The caches.remove call below drops the preloaded name.
                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                }
                                // the merged cache file is no longer needed
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (!result) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                // Stamping the change makes the next saveIfChanged write the
                                // merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if(AUDIO_CACHE_LOAD_CANCELLED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if(AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if(AUDIO_CACHE_LOAD_ERROR_BROADCAST.equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(!intent.getBooleanExtra("com.mivorio.dev603083.app689680.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public static final String EXTRA_FILE = "com.mivorio.dev603083.app689680.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app689680.extra.STATUS";
    /**
     * The *_BROADCAST constants are actions this service receives from the saver and loader. The
     * *_ACTION constants are actions it sends on to in-process listeners.
     */
    public static final String AUDIO_CACHE_SAVED_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheSaver.broadcast.SAVED";
    public static final String AUDIO_CACHE_CANCELLED_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheSaver.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_ERROR_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheSaver.broadcast.ERROR";

    public static final String AUDIO_CACHE_SAVED_ACTION =
            "com.mivorio.dev603083.app689680.AudioCache.broadcast.SAVED";
    public static final String AUDIO_CACHE_CANCELLED_ACTION =
            "com.mivorio.dev603083.app689680.AudioCache.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_ERROR_ACTION =
            "com.mivorio.dev603083.app689680.AudioCache.broadcast.ERROR";

    public static final String AUDIO_CACHE_LOADED_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheLoader.broadcast.LOADED";
    public static final String AUDIO_CACHE_LOAD_CANCELLED_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheLoader.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_LOAD_ERROR_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheLoader.broadcast.ERROR";
    public static final String AUDIO_CACHE_FILE_NOT_FOUND_BROADCAST =
            "com.mivorio.dev603083.app689680.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    public static final String AUDIO_CACHE_LOADED_ACTION =
            "com.mivorio.dev603083.app689680.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_STATUS_CHANGE_ACTION =
            "com.mivorio.dev603083.app689680.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Read by onStartCommand for SAVE_CACHE. When true, no saver is started while
     * hasUnsavedChanges() is false.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev603083.app689680.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev603083.app689680.extra.FILENAME";

    /**
     * Action whose only effect is starting the service. onStartCommand does nothing more for it.
     */
    public static final String ACTION_START = "com.mivorio.dev603083.app689680.AudioCache.action.START";

    /**
     * Channel id shared by the channel that onCreate creates and the notification builder.
     */
    private static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";

}
