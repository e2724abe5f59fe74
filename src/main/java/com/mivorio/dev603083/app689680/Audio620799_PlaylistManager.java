/*
 * Runs playlist load, expand and save requests one at a time on the worker thread, sharing one
 * current playlist through a static field that other classes read and replace. Each step records
 * its status both in an instance field and in private shared preferences, so the static query
 * methods can report progress from any context. Results go out as local broadcasts carrying a
 * filename, playlist id or status name. Load reads and parses a file and publishes it as current;
 * expand rebuilds the current playlist with tracks from string-array resources and may then save
 * it; save writes the current playlist to a file. A cancel intent, seen on the main thread before
 * it is queued, flags the service and any active loader or builder and stops the service; queued
 * work checks those flags after it runs.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 * <p/>
 * A cancel request flags the current work as cancelled and stops the service.
 */
public class Audio620799_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return s_actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Keeps the in-memory status, which broadcasts and onDestroy read, in step with the persisted
     * copy that the static queries read.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        putStatus("STATUS",stat);
    }
    /**
     * Maps the stored constant name back to a PlaylistStatus; when nothing has been stored yet the
     * result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        PlaylistStatus stat=PlaylistStatus.UNKNOWN;
        SharedPreferences settings=null;
        settings=ctxw.getSharedPreferences(s_prefsName,Context.MODE_PRIVATE);
        if (settings!=null&&settings.contains("STATUS"))
            stat=PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return stat;
    }
    /**
     * Uses commit, which writes before returning, so a readStatus call made right after this
     * returns sees the new value.
     */
    private void putStatus(String key,PlaylistStatus stat) {
        SharedPreferences settings=null;
        SharedPreferences.Editor editor;
        settings=getSharedPreferences(s_prefsName,Context.MODE_PRIVATE);
        if (settings!=null) {
            editor=settings.edit();
            if (editor!=null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus stat=readStatus(ctxw);
        // the stored status outlives the process; only a running manager is still loading or expanding
        return running && (stat==PlaylistStatus.LOADING || stat==PlaylistStatus.EXPANDING);
    }
    /**
     * Unlike isLoadingOrExpanding, this does not consult the running flag, so a SAVING or
     * EXPANDING status left stored by an earlier process still counts here.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus stat=readStatus(ctxw);
        return stat==PlaylistStatus.SAVING || stat==PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctxw) {
        PlaylistStatus stat=readStatus(ctxw);
        return stat==PlaylistStatus.EXPANDING;
    }

    public static final String s_actionPrefix="com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.";
    /**
     * Broadcast actions share the action prefix but add "broadcast.", so they never equal one of
     * the request actions.
     */
    private static final String s_actionBroadcastPrefix=s_actionPrefix+"broadcast.";
    // the preferences name is the action prefix without its trailing dot
    private static final String s_prefsName=s_actionPrefix.substring(0,s_actionPrefix.length()-1);
    public static final String ACTION_LOAD = s_actionPrefix+"action.LOAD";
    public static final String ACTION_SAVE = s_actionPrefix + "action.SAVE";
    public static final String ACTION_EXPAND = s_actionPrefix + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_LOADED = s_actionBroadcastPrefix+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = s_actionBroadcastPrefix+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = s_actionBroadcastPrefix+"ERROR";
    public static final String ACTION_CANCEL = s_actionPrefix + "action.CANCEL";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app689680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app689680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app689680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app689680.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError may read it
     * on another thread.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread; it
     * is never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so a cancel or onDestroy can mark it
     * cancelled mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private static Playlist currentPlaylist;
    /**
     * Static so the static status queries can tell whether a manager instance exists; true from
     * onCreate until onDestroy.
     */
    private static volatile boolean running;

    private LocalBroadcastManager broadcastManager;

    public Audio620799_PlaylistManager() {
        super("Audio620799_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age check, so any
     * file that exists is accepted regardless of its modification time.
     */
    static Intent createLoadIntent(Context pkgContext,String filename) {
        Intent ret=new Intent(ACTION_LOAD,null,pkgContext,Audio620799_PlaylistManager.class);
        if (ret!=null) {
            ret.putExtra(EXTRA_FILENAME,filename);
            ret.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0); // no age limit
        }
        return ret;
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while earlier
     * requests are still running instead of waiting behind them in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent!=null) {
            String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (loader!=null)
                    loader.loadState=Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on and queued; onHandleIntent ignores
        // the cancel action.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running=true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left unflagged so its loader is not marked cancelled; only an
     * unfinished load or parse is.
     */
    @Override
    public void onDestroy() {
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null) {
                if (loader.isLoading()||loader.isParsing()) {
                    loader.loadState=Playlist.PlaylistLoader.LoadState.CANCELLED; // flag the unfinished load as cancelled
                }
            }
        }
        if (expander!=null) {
            if (expander.isExpanding()||expander.isBuilding())
                expander.cancel();
        }
        running=false;
        super.onDestroy();
    }

    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, found a stale file
     * or threw; the stale and exception cases also set the status, while cancelled or failed loads
     * leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret=null;
        // This local shadows the field; only the exception branches use it, and they pass it on
        // through setStatus, which updates the field.
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        loader= new com.mivorio.dev603083.app689680.Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                long startTime=System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()&&!loader.hasFailed()) {
                    // Age is measured from when loading began; e.g. with maxAgeMillis 86,400,000
                    // (one day) and a file modified two days earlier, age is 172,800,000, so the
                    // result is STALE and null is returned without parsing.
                    long age=startTime-loader.lastModified;
                    // A negative age, meaning a modification time after loading began, is also
                    // treated as stale whenever an age limit is set.
                    if (maxAgeMillis>0&&(age<0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                    ret = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notifies AudioService before onHandleIntent checks for cancellation, so a
                    // load cancelled after parsing has still reported this playlist there.
                    AudioService.onPlaylistLoaded(ret);
                }
                return ret;
            }
            catch (FileNotFoundException e) {
                status=PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status=PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return ret;
    }

    /**
     * Status becomes SAVED and a saved broadcast is sent only when the playlist and a non-empty
     * filename are present and save returns normally; every other path ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist pl,String filename) {
        boolean isError=true;
        if (pl!=null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    isError = false; // got to end before having exception thrown
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to one day; createLoadIntent always
                // sets 0, disabling it.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if (filename==null||"".equals(filename)) { // check to be sure filename looks like a filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    Playlist newPl=loadPlaylist(filename,maxAge);
                    // Cancellation wins even when a playlist was parsed, so a cancelled load never
                    // becomes the current playlist.
                    if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (newPl!=null) {
                        if (newPl!=null) {
                            Intent pmIntent=new Intent();
                            if (pmIntent!=null) {
                                pmIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio620799_PlaylistManager.currentPlaylist=newPl;
                                pmIntent.putExtra(EXTRA_FILENAME, filename);
                                pmIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                                broadcastManager.sendBroadcast(pmIntent);
                            }
                        }
                    }
                    else {
                        Intent pmIntent=new Intent();
                        if (pmIntent!=null) {
                            pmIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            pmIntent.putExtra(EXTRA_STATUS,status.name());
                            pmIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastManager.sendBroadcast(pmIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding=false;
                Playlist ret=null;
                // Expansion always starts from the current playlist; with none set, the request
                // falls through to ERROR_EXPANDING with no playlist id.
                Playlist sourcePl=currentPlaylist;
                String plID=null; // used for broadcasting messages
                if (sourcePl!=null) {
                    plID=sourcePl.id;
                    // Each resource id names a string array; the four arrays are handed together
                    // to addTracks, which pairs up their entries.
                    final int filesResID=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the boolean extra and a filename other
                    // than the empty string.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)) {
                        saveAfterExpanding=true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,sourcePl.id);
                    }
                    else if (sourcePl!=null) {
                        Resources res=getResources();
                        if (res!=null) {
                            this.expander=new Playlist.Builder(sourcePl.id,sourcePl.title);
                            if (expander!=null) {
                                String[] files=res.getStringArray(filesResID);
                                String[] titles=res.getStringArray(titlesResID);
                                String[] descriptions=res.getStringArray(descriptionsResID);
                                String[] trackTypes=res.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the source's id, title, description,
                                // image, author and category; only its tracks come from the
                                // resources.
                                expander.description=sourcePl.description;
                                expander.imageUrl=sourcePl.imageUrl;
                                expander.author=sourcePl.author;
                                expander.category=sourcePl.category;
                                ret=expander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after building, so a cancel that arrives while the builder runs is
                // reported as CANCELLED_EXPANDING even if a playlist was built.
                if (sourcePl!=null && expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,plID);
                }
                else if (ret!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // drop references to the playlist as it was before expanding
                    AudioService.onPlaylistExpanded(sourcePl);
                    Intent pmIntent=new Intent();
                    if (pmIntent!=null) {
                        pmIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast is
                        // sent, so receivers that read getCurrentPlaylist see the new one.
                        Audio620799_PlaylistManager.currentPlaylist=ret;
                        pmIntent.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                        broadcastManager.sendBroadcast(pmIntent);
                    }
                    // The save runs only after the expanded broadcast, so receivers hear of the
                    // expansion first and of the save result second.
                    if (saveAfterExpanding) {
                        savePlaylist(ret,intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,plID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so that a missing playlist or filename still
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl=currentPlaylist;
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl,filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private static final String BROADCAST_PLAYLIST_EXPANDED = s_actionBroadcastPrefix+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = s_actionBroadcastPrefix+"PLAYLIST_SAVED";

    private void broadcastPlaylistSaved(String filename) {
        Intent pmIntent=new Intent();
        if (pmIntent!=null) {
            pmIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
            pmIntent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(pmIntent);
        }
    }

    /**
     * Sends the current status name with every error; the filename and playlist id are added only
     * when not null, so load errors carry a filename and expand errors a playlist id.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent pmIntent=new Intent();
        if (pmIntent!=null) {
            pmIntent.setAction(BROADCAST_ERROR);
            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
            pmIntent.putExtra(EXTRA_STATUS,status.name());
            if (filename!=null)
                pmIntent.putExtra(EXTRA_FILENAME,filename);
            if (playlistID!=null)
                pmIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
            broadcastManager.sendBroadcast(pmIntent);
        }
    }

}
