/*
 * Shows a podcast's track list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps a download or stream state for each track uri. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so fields tied to a service or receiver are reliable only between
 * those two calls. The playlist is built directly from string-array resources, or, when it is
 * expandable, loaded or expanded by the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and hand it to the audio service. A background
 * CacheSyncTask reconciles each cache entry with the files on disk and with the current play
 * state, and refreshes the list when anything changed. Transport buttons, option items and
 * per-track context menus become service intents, or become a two-step permission flow that ends
 * in SetRingtoneService.
 */
package com.mivorio.dev603083.app689680;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter calls back into this activity through OnTrackSelectedListener and
 * OnTrackMenuListener, so tapping a row opens the episode screen and long-pressing one builds the
 * context menu in onCreateTrackMenu.
 */
public class Podcast27078 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener, PlaylistEvents.OnPlaylistChangedListener, PlaylistEvents.OnPlaylistSavedListener {
    /**
     * Static, so every instance shares it; onCreateTrackMenu offers the download and
     * download-and-play entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared static helper whose only use here is isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Set when audioConnection connects and set to null in onDestroy; binding is asynchronous, so
     * almost every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * True only between cacheConnection's connect and disconnect callbacks, or until onStop
     * unbinds.
     */
    private boolean cacheBound;
    /**
     * Set in onStart before the asynchronous bind completes, so a second onStart before the
     * connection arrives does not bind twice; onStop uses it to decide whether to unbind.
     */
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;
    /**
     * Most recently started sync task; each service connection and each cache LOADED broadcast
     * replaces it, and onStop cancels the one held here.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track info dialog, saved and restored so a
     * rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content between showTrackInfo and onPrepareDialog
     * and survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value is saved as the parcelable
     * GettingTrackInfo so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata loader; cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null as soon as a result reaches showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream uri compared by isNewHtml: when a live track's uri equals it, the progress
     * dialog skips the loader and shows empty metadata. Restored from the saved key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Created in onCreate; receivers, callbacks and onStop call getAdapter on it without a null
     * check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects; the adapter itself is given the cache service
     * object as its cache status.
     */
    private CacheStatusCallback cacheStatus;
    /**
     * Looked up in onStart and set to null in onStop, so the position updater and the
     * POSITION_CHANGED branch both check it first.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by showCurrentTime and the receiver; trackTitleView below is also reset by
     * playTrack and onStop so the next showStatus looks it up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last status line shown, kept so onSaveInstanceState can store it under StatusText and
     * onCreate can show it again.
     */
    private String statusText;
    /**
     * True while audioConnection is connected; serviceBindRequested below is the matching guard
     * set before bindService returns a connection.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * True while the track info dialog should be visible; its OK button and cancel clear it, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * When set and no explicit track is waiting, the service connection or refreshList starts
     * track 0; every path that acts on it sets it back to false.
     */
    private boolean autoPlayPending;
    /**
     * Held only when the refresh action exists (refreshNeeded); start and stop of the refresh
     * animation expand and collapse this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is available; saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Updated by onToolbarSwatchReady whenever the reported primary colour is not -1.
     */
    private int toolbarColor;
    /**
     * The playlist this screen shows; it may be swapped for the service's own instance when both
     * describe the same list, or for the manager's freshly loaded one.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart; the initializer gives it STREAM before that.
     */
    private PlayMode playerMode;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only null ones and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reused by setRepeatMode so repeated taps replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast;
    /**
     * Decides whether the playlist comes from the manager service (load, expand, save) or straight
     * from resources; it also gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keeps the refresh menu item when true and removes it when false; saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set true when the framework asks for a retained non-configuration instance and set false
     * again in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Starts at -1 from the initializer and is resolved in onCreate; share uses it for the app
     * title when no track text is available.
     */
    int fallbackTitleId;
    /**
     * Menu group and track index waiting on a permission step; -1 means nothing is pending, and
     * every success, refusal or cancel resets both to -1.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * All three start false in the initializer, and onContextItemSelected acts on the matching
     * ringtone, notification or alarm entry only when its flag is true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * shareEnabled adds the per-track share entry; showShareAction keeps the toolbar share action
     * and shows it as an action button.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped by blinkTask on each run to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the instance initializer, so it posts to the looper of the thread that constructs
     * the activity, which the framework does on the main thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int initialRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is consumed once by either
     * the service connection or refreshList.
     */
    private int autoPlayTrack;
    /**
     * Both colours start with the same value from the initializer.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Handles the binding started in onStart or playTrack; its connect callback reconciles this
     * screen's playlist with whatever the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service instance from the binder's serviceReference; the cast holds only
            // for binders handed out by AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Without a playlist (an expandable list may still be loading) nothing is pushed;
            // PlaylistManagerReceiver hands the list to the service once it arrives.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // The service already has tracks: if they are the same playlist, this screen
                // adopts the service's instance so the current index and state are shared and the
                // adapter is repointed; a different playlist is left playing untouched.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setDirty(true);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // An idle or empty service receives this screen's playlist; player type 2 and
                    // the dirty flag are set on every hand-over in this class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setDirty(true);
                }
                // A fresh sync stamps the playing track's cache state now that the service can be
                // queried.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // An explicit track index from the launching intent wins over the generic pending
                // flag, which plays track 0; both are cleared so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the shared cache index and preloads this screen's own index; their LOADED
            // broadcasts later trigger another sync and list refresh.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.preload("Podcast27078_cache.dat");

            // When the service is playing this playlist it is marked dirty so it picks up the
            // cache change.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setDirty(true);
            }
            // The adapter gets the cache service so each row can show its download or stream
            // state.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatus(cacheService);
            }
            // Reconciles cache entries against files and play state as soon as the cache is
            // available.
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Detaches the cache from the adapter so rows stop querying a dead service;
            // cacheService itself stays set until onStop clears it.
            cacheBound = false;
            cacheStatus = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatus(null);
            }
        }
    };
    /**
     * Each run toggles the elapsed-time view between visible and invisible via blinkVisible.
     */
    private RepeatingRunnable blinkTask = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the bar is still given
                    // that value and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // Reschedules itself one second later only while playing, so pausing or
                    // stopping ends the loop and it must be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Request codes make PendingIntents distinct, since extras are ignored when the system matches
     * them; callers pass a fresh RequestCodes.next() value so one track's play intent does not
     * replace another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestId) {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Explicit PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager prefix and the title when non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("com.mivorio.dev603083.app689680.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast27078_PlaylistManager.getPrefix();
        playIntent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev603083.app689680.extra.TITLE", title);
        }
        // Embeds a second pending intent that starts the playlist manager's load of
        // Podcast27078_playlist.json, with its own fresh request code.
        Intent loadIntent = Podcast27078_PlaylistManager.createLoadIntent(context, "Podcast27078_playlist.json");
        int requestId = RequestCodes.next();
        PendingIntent target = PendingIntent.getService(context, requestId, loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYLIST_LOAD_INTENT", target);
        return playIntent;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. Example: title "Ep
     * 5", artist "Ann", album "Live", no date gives "Ep 5 (Ann, Live) " followed by the uri; an
     * untitled item gives just its uri, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                // A field counts as present only when non-null and non-empty; the parenthesis is
                // added only when at least one is present, with ", " written only between present
                // parts.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted for the
                            // current locale as an abbreviated date.
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    }
                    text += ")";
                }
                // text is never empty here because the title was non-empty; the trailing space
                // separates it from the uri appended next.
                if (text.length() > 0) {
                    result = text + " ";
                }
                result += item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending type and index first, because the runtime-permission result arrives
     * later in onRequestPermissionsResult and needs them. Then it either shows a rationale dialog,
     * asks directly, or, when storage is already writable, sets the sound at once.
     */
    private void requestWritePermissionAndSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Podcast27078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;

                            // Cancel, or any other button, abandons the request and clears both
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(prompt, clickListener, cancelListener);
            } else {
                // No rationale needed: asks directly, again using the menu group as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu group to its RingtoneManager type; any other value does nothing.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The immediate path finishes here, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than ageMillis.
     * The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which rebuilds
     * the list through refreshPlaylist.
     */
    private void loadPlaylist(long ageMillis) {
        Intent load = new Intent("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.LOAD", null, this, Podcast27078_PlaylistManager.class);
        load.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME", "Podcast27078_playlist.json");
        load.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(load);
    }

    /**
     * Delivery point for every track-info loader. Task and pending item are cleared at once so a
     * save during display does not restart the fetch, and the dialog work is posted to handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog before the info dialog is shown.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String systemLineSep = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Metadata is compared by reference with TrackMetadata.empty(); null or that
                    // object gives a title-only dialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty stream title is added below the item title after a blank
                        // line.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + systemLineSep + systemLineSep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines, online state, listeners, peak, maximum and bitrate,
                        // joined with the platform line separator.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + systemLineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + systemLineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + systemLineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + systemLineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * with a synchronous commit, so the choice outlives the process.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app689680.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows nothing; the options-menu path passes null.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selecting SHUFFLE reshuffles the playlist each time; the mode is not sent to the service or
     * stored in preferences here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; a
     * back-press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null uri other than lastBadHtml; null is treated as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On API 23 and above, writing system settings is granted on a system settings screen rather
     * than through a runtime dialog. The user is sent there, and onActivityResult continues with
     * the storage step if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the entry for this application in that settings
                        // screen.
                        manageIntent.setData(Uri.parse("package:com.mivorio.dev603083.app689680"));
                        startActivityForResult(manageIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, clickListener, cancelListener);
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. Nothing
     * happens without a service or argument; a service with no playlist simply receives the new
     * one.
     */
    private void setCurrentPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginSync();

                // Both callers assign this.playlist to the argument before calling, so this asks
                // whether the service already holds the new list; if so, only the player state is
                // copied.
                if (!current.isSameAs(this.playlist)) {
                    // A service playing some other playlist is left alone and receives nothing.
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currIndex = current.getCurrentIndex();

                    // Example: the service plays index 3 of the old list; if old item 3 still
                    // matches the service's current item, 3 is reused, otherwise the new list is
                    // searched by item and then by uri, and -1 means not found.
                    if (currIndex == -1 || !AudioItem.tracksMatch(current.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currIndex = playlist.indexOf(item);
                            if (currIndex == -1) {
                                currIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }

                    // The index is applied only when it falls inside the new list, so a vanished
                    // track leaves the new list's own index unchanged.
                    if (playlist.isValidIndex(currIndex)) {
                        playlist.setCurrentIndex(currIndex);
                    }
                }
                // Copies the service's player state so the rows show playing or paused correctly.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the message in statusText for saving, then shows it in the title view, looked up
     * lazily.
     */
    private void showStatus(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Plays one row: marks it current, needs the adapter attached and a bound service, and sends a
     * PLAY intent. Example: cache progress 45000 for the uri adds SEEK_TO 45000; a negative
     * progress adds no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setDirty(true);
            Intent play = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    play.putExtra("com.mivorio.dev603083.app689680.extra.SEEK_TO", position);
                }
            }
            // Starting the service as well as binding keeps it running after this screen unbinds
            // in onStop.
            startService(play);

            // Forces showStatus to look the title view up again.
            trackTitleView = null;

            // Binds with the same play intent when not yet bound, so audioConnection runs its
            // reconciliation.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, the index is valid, the track is not a
     * live stream and, for ringtones only, that the device has telephony. It then asks
     * SetRingtoneService to install the track, whose result is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = playlist != null ? (playlist.isValidIndex(index) ? playlist.getItem(index) : null) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setRingtone.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtone);
                }
            } else if (playlist != null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types, which are
     * all setAsRingtone receives from the menu and permission paths.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager: an empty shell with this screen's
     * id and settings is published first, then EXPAND is sent with the four resource arrays and a
     * save-after flag. Completion arrives as PLAYLIST_EXPANDED; ERROR_EXPANDING stops the
     * animation.
     */
    private void refreshPlaylist() {
        Intent expand = new Intent("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast27078_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = "Podcast27078/podcast_playlist_0";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        // The current shuffle choice survives a refresh; repeat starts OFF and is restored from
        // the old list when the broadcast arrives.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev603083.app689680.Podcast27078_Episode";
        Playlist playlist = builder.build();
        Podcast27078_PlaylistManager.setCurrentPlaylist(playlist);
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27078_track_files);
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27078_track_titles);
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27078_track_descriptions);
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27078_track_types);
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME", "Podcast27078_playlist.json");
        expand.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use or repoints the existing one, restores the saved scroll
     * position, then consumes any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, cacheService));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatus(cacheService);
                }
            }
        }
        restoreScrollPosition();


        // Without a bound service, auto-play is left for audioConnection to handle on connect.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is preparing, or paused on a different playlist.
            // Example: paused on another list with autoPlayTrack 2 plays track 2; already playing
            // this list plays nothing, but the index is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex stored by saveListState, defaulting to the top.
     */
    private void restoreScrollPosition() {
        int index = -1;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Looks the elapsed-time view up once and caches it; a layout without it is ignored.
     */
    private void showCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row (-1 when no row fits completely, saved as 0), plus the
     * player state name and current track; reading playerState.name() needs the playlist's
     * playerState to be set.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlayerState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and reports the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant exists, so writing settings is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE has no phone radio; a missing
        // TelephonyManager is treated as having telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu item yet, the request is remembered in progressRequested and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.action.SAVE", null, this, Podcast27078_PlaylistManager.class);
        save.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME", "Podcast27078_playlist.json");
        Podcast27078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    // implementing TrackListAdapter.OnTrackSelectedListener
    @Override
    public void onTrackSelected(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen already in the back stack; the playlist is published
        // statically so the episode screen can share it.
        Intent episode = new Intent(Podcast27078.this, Podcast27078_Episode.class);
        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode.putExtra("TRACK_INDEX", index);
        Podcast27078_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityTracker.runOnActivity(Podcast27078.this, new IntentLauncher(this, episode));
    }


    // implementing TrackListAdapter.OnTrackMenuListener
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry uses the action as its group and the track index as its item id, which is how
        // onContextItemSelected recovers both. Without a cache service only the header and the
        // share entry appear.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

                // First branch: a remote downloadable track not yet cached; the else branch covers
                // cached, local or non-downloadable tracks.
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !cacheService.isInCache(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while it streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    // Stream is offered unless already streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply to the service's current track; for other
                    // tracks rewind appears only when the cache holds a saved position greater
                    // than zero.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playlist's stored player state instead of asking the
                    // service, so it depends on setCurrentPlaylist having copied it.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for tracks present in the cache.
                    if (item != null && cacheService.isInCache(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // overriding MivorioActivity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the key material.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestWritePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                // do nothing
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
                    startService(play);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                int stringId;
                // Toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
                // off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    stringId = R.string.audio_shuffle_is_on;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    stringId = R.string.audio_shuffle_is_off;
                }
                String message = getString(stringId);
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                int stringId;
                switch (repeatMode) {
                    case OFF:
                        stringId = R.string.repeating_current_song;
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(stringId));
                        break;

                    case ONE_TRACK:
                        stringId = R.string.repeating_all_songs;
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(stringId));
                        break;

                    case ALL_TRACKS:
                        stringId = R.string.repeat_is_off;
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(stringId));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the service's current track of this playlist, so
                    // an entry left over from a stale menu is ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setDirty(true);
                        Intent pause = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setDirty(true);
                        Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                // For the playing track the service seeks to 0 and the saved cache position is
                // cleared; for other tracks only the cache position is cleared, which needs a
                // bound cache service. The list redraws only when something was reset.
                case MENU_GROUP_RESTART: {
                    boolean reset = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setDirty(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Two-step permission: when settings cannot yet be written the user is sent to the
                // settings screen first, otherwise the storage permission step runs directly.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem clicked = playlist.getItem(index);
                            if (clicked != null) {
                                // The text comes from buildNowPlayingText, with the app title as
                                // fallback when it is empty.
                                String message = buildNowPlayingText(clicked);
                                if (message.length() == 0) {
                                    String app = AdConfig.resolveTitle(this, fallbackTitleId);
                                    message = getString(R.string.listening_to, app);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                }

                // Downloads the track with a pending play intent for this index as the autoplay
                // target. Without a bound cache service the same request goes as a DOWNLOAD intent
                // carrying AUTOPLAY and AUTOPLAY_INTENT extras.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            PendingIntent target = createPlayPendingIntent(this, playlist, index, trackItem.title, requestId);
                            if (target != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri, false, true, target);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", trackItem.uri);
                                    download.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT", target);
                                    startService(download);
                                }
                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, through the bound service or, failing that, a
                // DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", trackItem.uri);
                                download.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; no intent fallback exists.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The item is stored first, because onPrepareDialog for the progress
                            // dialog reads pendingTrackItem to pick and start the loader.
                            pendingTrackItem = trackItem;
                            showDialog(Podcast27078.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    // Stream and play share one path; whether the service streams or plays a
                    // cached copy is left to the service.
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletes through the bound service, or through a DELETE intent when
                            // unbound.
                            if (cacheService != null) {
                                cacheService.delete(trackItem.uri);
                            } else {
                                Intent delete = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", trackItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27078_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        android.view.ViewStub controls = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.inflate();
        }
        for (int buttonId : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // -1 is the initializer's value, so the default title is resolved only once per instance.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AdConfig.getDefaultTitleId(this);
        }

        boolean trackInfoPending;
        // Restores the dialog, status and menu state; a saved GettingTrackInfo item means a fetch
        // was interrupted, so it counts as pending track info too.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher asked for no particular track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its saved file and a fixed list
        // is built from resources and shown at once. While the manager is busy, for example after
        // a rotation mid-load, the screen waits for its broadcast and restarts the animation if it
        // is expanding.
        if (!Podcast27078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27078_track_types, R.array.Podcast27078_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With a track info dialog showing or pending, the saved list is loaded whatever its age.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast27078/podcast_playlist_0";
                Playlist.Builder loaded = builder.fromResources(this, R.array.Podcast27078_track_files, R.array.Podcast27078_track_titles, R.array.Podcast27078_track_descriptions, R.array.Podcast27078_track_types);
                loaded.loadMode = Playlist.LoadMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.activityClassName = "com.mivorio.dev603083.app689680.Podcast27078_Episode";
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability; a recreated screen keeps its saved
                // flags.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27078_track_types, R.array.Podcast27078_track_files);
            }
            if (Podcast27078_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded at the end of creation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }
    /**
     * Intent extra keys read in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                Dialog dialog = null;
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                return dialog;

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the loader and forgets the item;
                        // with no loader running the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Podcast27078.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running loader and drops the service reference so later callbacks see no
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                result = true;
                break;

            // Opens the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a no_current_track toast is shown.
            case R.id.goto_current_track:
                boolean foundTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (isSame && current != -1) {
                        foundTrack = true;
                        Intent episode = new Intent(Podcast27078.this, Podcast27078_Episode.class);
                        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episode.putExtra("TRACK_INDEX", current);
                        Podcast27078_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episode);
                    }
                }
                if (!foundTrack) {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // Prefers the service's now-playing text, unless it is the no_track placeholder,
            // followed by the current uri; otherwise the text is built from this playlist's
            // current item, and the app title is the last fallback.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String app = AdConfig.resolveTitle(this, fallbackTitleId);
                    message = getString(R.string.listening_to, app);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                result = true;
                break;
            }

            // The scroll position is saved before the rebuild so refreshList can restore it.
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists, and otherwise pass on to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Podcast27078.DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title is replaced by the track_has_no_title string.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text is laid out;
                                // scrolling before layout would have no content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case Podcast27078.DIALOG_TRACK_INFO_PROGRESS: {
                // Picks the loader for the pending item: live streams use ShoutcastInfoLoader
                // unless isNewHtml rejects the uri, assets use TrackInfoLoader, and everything
                // else uses UrlTrackInfoLoader. Each result reaches showTrackInfo.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoLoader liveTask = new ShoutcastInfoLoader(listener);
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            TrackInfoLoader assetLoader = new TrackInfoLoader(listener);
                            trackInfoTask = assetLoader;
                            try {
                                String uri = item.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and uri "ep1.mp3" open the asset
                                // "audio/ep1.mp3"; a null or empty folder opens the uri as given.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(Podcast27078.DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoLoader streamLoader = new UrlTrackInfoLoader(listener);
                            trackInfoTask = streamLoader;
                            streamLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(Podcast27078.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean canGo = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (isSame && current != -1) {
                    canGo = true;
                }
            }
            gotoCurrent.setVisible(canGo);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Podcast27078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent start = new Intent("com.mivorio.dev603083.app689680.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.load("audio_cache.dat");
                cacheService.preload("Podcast27078_cache.dat");
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev603083.app689680.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast27078.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast27078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatus(null);
        }
        // Saves through the static helper while the cacheService reference is still set.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // class AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app689680.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast27078.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FILENAME");
                // Only the two index files this screen loads trigger a sync; other screens' files
                // are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27078_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast27078.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // class AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev603083.app689680.extra.SEEK_POSITION", 0);
                        // The maximum is refreshed from the service's duration on every position
                        // update, so a track change resizes the bar.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if ("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev603083.app689680.broadcast.ERROR".equals(action)) {
                    // Errors appear in the track title view through showStatus, so they are also
                    // saved with the instance state.
                    String error = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
                    if (error != null) {
                        showStatus(error);
                    }
                }
            }
        }
    }

    // class SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app689680.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // class CacheSyncTask

    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the fields on the main thread while this loop runs
            final AudioCacheService cacheService = Podcast27078.this.cacheService;
            final AudioService audioService = Podcast27078.this.audioService;
            // Becomes true whenever a setStatus or setPersistent call here may have changed what a
            // row shows.
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // Keep-downloads decides whether downloaded files may stay persistent; the queue
                // setting decides whether queued tracks start downloading.
                boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
                boolean autoDownload = CacheSettings.isDownloadQueueEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist a placeholder from AudioItem.empty() is compared
                    // against each row instead of the service's current item.
                    AudioItem playingItem = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemPlaying = item.isSameTrack(playingItem);

                            // A persistent entry loses persistence when keep-downloads is off or
                            // its file path is empty or missing on disk.
                            if (cacheService.isCachedFile(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if ((keepDownloads && cacheService != null) && (cacheItem.filePath != null)) {
                                        String fullPath = cacheItem.filePath;
                                        if ((fullPath.length() > 0) && new File(cacheService.getCachedFilePath(fullPath)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if ((keepDownloads && cacheService != null) && cacheItem.filePath != null) {
                                        String fullPath = cacheItem.filePath;
                                        if ((fullPath.length() > 0) && new File(cacheService.getCachedFilePath(fullPath)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the queue setting is on
                                // and the track is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isItemPlaying)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on is stamped STREAMING, PLAYING or PAUSED
                            // from live service state; a stopped service leaves the mark
                            // unchanged.
                            if (isSamePlaylist && isItemPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCachedFile(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if ((keepDownloads && cacheService != null) && (cacheItem.filePath != null)) {
                                        String fullPath = cacheItem.filePath;
                                        if ((fullPath.length() > 0) && new File(cacheService.getCachedFilePath(fullPath)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        continue;
                                    }
                                    cacheService.setPersistent(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if ((keepDownloads && cacheService != null) && cacheItem.filePath != null) {
                                        String fullPath = cacheItem.filePath;
                                        if ((fullPath.length() > 0) && new File(cacheService.getCachedFilePath(fullPath)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService == null) {
                }
            }
            // Boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
     * rebuilds it from resources, and ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                // The service receives the new list only when it has none or is already on this
                // playlist; a service playing something else keeps it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                } else {
                    playing = false;
                }
                // Repeat and shuffle are read from the old list before replacement, so the user's
                // choices survive a reload.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast27078_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as LOADED, without an explicit save because the expand request
                // already asked to save after expanding.
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast27078_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not declare.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Dialog ids passed to showDialog / removeDialog.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Context-menu group ids switched on by onContextItemSelected; the ringtone, notification and
     * alarm groups (1, 2, 3) double as permission request codes, apart from the dialog ids above.
     */
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    {
        // Runs after the field initializers above; it is where the final handler is assigned, and
        // it sets the -1 "none" markers that onCreate and the permission flow test.
        fallbackTitleId = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerMode = PlayMode.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        initialRotation = -1;
        autoPlayTrack = -1;
    }
}
