/*
 * Background service that loads, expands and saves one shared playlist and reports each outcome as
 * a local broadcast. Work arrives as intents that are handled one at a time on a worker thread.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers can query progress from any context. A load has to come before an expand or a
 * save, because both read the static current playlist that a successful load publishes. An expand
 * replaces that playlist with one built from string-array resources and can chain a save. Cancel
 * intents are acted on when they arrive, ahead of the queue.
 */
package com.mivorio.dev603083.app689680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27078_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app689680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app689680.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app689680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance. The broadcasts read it, so setStatus must run before any
     * broadcast that reports a status.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because the cancel path in onStartCommand writes loader, builder and cancelled on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    /**
     * Never reset once set, so a cancel affects every intent this instance handles afterwards.
     */
    private volatile boolean cancelled;

    /**
     * Shared across instances: filled by a successful load or expand, or by setCurrentPlaylist,
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private static volatile boolean running;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast27078_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    public Podcast27078_PlaylistManager() {
        super("Podcast27078_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Falls back to UNKNOWN when nothing was stored. A stored value must be a PlaylistStatus
     * constant name, since valueOf rejects any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            r = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return r;
    }

    public static String getPrefix() {
        return "com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the parsed playlist or null. A null comes with a STALE, NOT_FOUND or ERROR_LOADING
     * status, or with no status change when the loader reports cancelled or failed; in that case
     * the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading; the age is measured from this moment back to the file's
                // lastModified.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    long age = now - loader.lastModified;
                    // A max age of 0 or less disables the check. Otherwise a future modification
                    // time (negative age) or an age past the limit counts as stale. Example: with
                    // a one-day limit of 86,400,000 ms, a file modified 90,000,000 ms ago is
                    // rejected before parsing.
                    if (maxAgeMillisec> 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends its loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader that wraps the playlist. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING plus an error broadcast; only a successful save
     * sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast that the playlist has been saved
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either identifier may be null and is then left out. The status extra comes from the field,
     * so it reports whatever setStatus last stored.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast that there has been an error with the playlist
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // the stored status outlives the process; only a running manager is still loading or expanding
        return running && (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoadingOrExpanding, this ignores whether a manager is running, so a status left
     * over from an ended process still counts.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates the field and the stored preference together, so static readers and this instance
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void writeStatusPreference(final String name, final PlaylistStatus status) {
        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy; isLoadingOrExpanding depends on it.
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked cancelled. An active builder is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (builder != null && (builder.isExpanding() || builder.isBuilding()))
            builder.cancel();
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day; createLoadIntent always sets
                // 0.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation takes priority over any result, since a cancel can arrive on
                    // the main thread while the load is running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Published before the broadcast, so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when the load returned null without a cancel; the status extra
                        // tells receivers why, for example STALE or NOT_FOUND.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the shared playlist once, so the rest of the expand works on this one
                // reference.
                Playlist currentPlaylist = Podcast27078_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource-ID extra yields 0, which names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current id and title and copies the
                            // description, image, author and category. Its tracks come from four
                            // parallel string arrays.
                            builder = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = currentPlaylist.description;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.author = currentPlaylist.author;
                                builder.category = currentPlaylist.category;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrives during it reports
                    // CANCELLED_EXPANDING instead of a result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before receivers are
                            // told and before any save.
                            Podcast27078_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Podcast27078_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first so onHandleIntent sees the cancel even if no loader or builder exists
                // yet.
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to super, which queues it for onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
