/*
 * Shows one podcast episode from a playlist and lets the user play, stream, pause, stop, rewind,
 * download, cancel or delete it. The activity binds to two services, AudioService for playback and
 * AudioCacheService for downloaded files and saved positions, in onStart and unbinds from both in
 * onStop. In the same start/stop pair it registers three local broadcast receivers. The shown
 * episode is currentTrackIndex in playlist, and most handlers compare a broadcast's uri with
 * getCurrentFile so that they ignore other episodes. showTrack fills the views, then
 * syncWithService and updateMenuItems align the buttons, status text, seek bar and option menu
 * with what the services report.
 */
package com.mivorio.dev603083.app689680;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27078_Episode extends MivorioActivity {
    /**
     * Item ids for the context menu built in onCreateContextMenu. They are all added with no group,
     * addMenuItem uses them to skip duplicates, and onContextItemSelected switches on them. They
     * only need to differ from each other within this menu.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Stays -1 until onCreate finds the position of the Podcast27078 class in the
     * activity_000_classes array. showTrack later passes it to AdConfig.getActivityName.
     */
    int parentClassIndex = -1;
    /**
     * Static and never changed in this class. It gates the download entries in
     * onPrepareOptionsMenu and in the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 means no episode is shown. showTrack sets it only when the playlist has an item at the
     * requested index. onCreate also restores it from the "Track" entry that onSaveInstanceState
     * writes.
     */
    private int currentTrackIndex = -1;
    /**
     * While true, onCreateOptionsMenu keeps the share item and pins it to the toolbar. When false,
     * the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences.getPlayMode. The
     * play button passes it to playEpisode, and the context menu's Play entry uses it as well.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Bound to the looper of the thread that constructs the activity. The DELETED broadcast
     * handler uses it to post a delayed status refresh.
     */
    private final Handler handler = new Handler();
    /**
     * Starting colour only. applyThemeColor overwrites it with either the toolbar theme colour or
     * the swatch text colour before using it to tint the controls.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is requested. Together they keep onStart and startAndBindAudioService from
     * binding twice, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The cache-service pair of flags works the same way: cacheBindRequested stops a second bind
     * request before the connection arrives, and onStop resets both flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * A single static helper shared by all instances. It is used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
     * in onStop, so they hear only this app's local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both service references are null until their connection callback runs and are set back to
     * null in onStop or on disconnect. Every use in this class therefore checks them for null
     * first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists. The visibility helpers skip any item that is still null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views cached on first lookup with findViewById. onStop clears statusText and seekBar so that
     * they are looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each run of blinkRunnable to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;

    /**
     * Comes from Podcast27078_PlaylistManager, or is replaced by the service's own instance when
     * the service holds the same playlist. After that swap, getCurrentIndex and state reflect live
     * playback.
     */
    private Playlist playlist;

    /**
     * A single instance of each listener is shared. updateControlButtons swaps which one the
     * buttons container uses, while the play and pause buttons keep their own listeners from
     * onCreate.
     */
    private PlayClickListener playClickListener =
            new PlayClickListener();
    private PauseClickListener pauseClickListener =
            new PauseClickListener();

    /**
     * Runs when AudioService binds. It reconciles this activity's playlist with the one the
     * service already holds, then refreshes the seek bar and the menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. If its reference yields no service,
            // the method returns early and the connection is not marked as bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Called only after audioService is set, so the seek bar can read the live position
            // and duration if the service is already on this episode.
            updateSeekBar();
            if (playlist != null) {
                // Set up the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //
                    // The service already has a playlist, check if this activity
                    // is showing the same playlist, if so update the current activity's
                    // playlist with the instance from the service and continue.
                    //
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps this activity's current index and
                        // state in step with real playback instead of a separate copy.
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist replaces the service's only while that playlist is
                        // not preparing, playing or paused. Opening an episode of another podcast
                        // therefore never interrupts what is currently playing.
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            // The value 2 is the player type this class sends in every PLAY intent
                            // and expects in STATE_CHANGED broadcasts before it treats them as its
                            // own.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    //
                    // The service has no playlist, hand it this activity's
                    // playlist and the podcast player type
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The menu is rebuilt so that the go-to-current-track item can reflect the service
                // that has just connected.
                supportInvalidateOptionsMenu();
                // If the service is paused on this very episode, the blink stops so the current
                // time stays steady. That matches how the Paused state is shown elsewhere.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.playerState == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without its own playlist, the activity adopts the service's playlist only if it
                // is non-empty and of player type 2. The activity's class name must also equal the
                // playlist's recorded activity class or contain its prefix. The adopted playlist's
                // current index is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Check if the current activity is allowed to use this playlist
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast27078_Episode.this.getClass().getName();
                    if (thisClassName.equals(servicePlaylist.activityClassName) ||
                            thisClassName.contains(servicePlaylist.activityClassPrefix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference and the bound flag are cleared here. Unbinding and resetting
            // serviceBinding happen in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Starts playback of the shown episode in the user's preferred play mode. playEpisode decides
     * between local play, streaming and downloading.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is playing this episode. pausePlayback checks that itself.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles AudioService broadcasts. STATE_CHANGED updates the controls, POSITION_CHANGED moves
     * the seek bar, TRACK_CHANGED follows the service to another episode, and ERROR shows an error
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED".equals(action)) {
                String thisPlayerState = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app689680.extra.CURRENT_ITEM");
                // A state change counts as this activity's only when all of these hold: player
                // type is 2, an item is attached, the playlist's current index is the shown track,
                // and the broadcast item matches the playlist's current item. Otherwise the else
                // branch gives the controls their idle look.
                boolean myAudioItem =
                        playlist != null &&
                                playerType == 2 &&
                                currentItem != null &&
                                playlist.getCurrentIndex() == currentTrackIndex &&
                                currentItem.isSameTrack(playlist.getCurrentItem());
                if (myAudioItem) {
                    // The STATE extra must be the name of a PlayerState constant, because
                    // Enum.valueOf throws for a null or unknown name.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(thisPlayerState);
                    updateControlButtons(newState == AudioService.PlayerState.Playing);
                    if (newState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String currentFile = getCurrentFile();
                        // A download state in the cache wins. For example, a DOWNLOADED file that
                        // is playing shows the DOWNLOADED label; otherwise PLAYING is shown.
                        setStatusState(resolveCacheState(currentFile, CacheItem.CacheState.PLAYING));
                        updateGoToItemVisibility();
                    } else if (newState == AudioService.PlayerState.Paused) {
                        // Paused keeps the time text steady by stopping the blink. Stopped instead
                        // resets the bar to 0:00 and blinks.
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String currentFile = getCurrentFile();
                        setStatusState(resolveCacheState(currentFile, CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(currentTrackIndex);
                            if (shownItem != null &&
                                    shownItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isInCache(shownItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // Playback of anything else resets this episode's bar to zero, shows the play
                    // button and starts the blink.
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only to the shown episode's uri. Each position is also written
                // to the cache so that reopening the episode restores it.
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app689680.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        // getSeekBar fills the seekBar field as a side effect, which is why the
                        // field can be used directly once the check passes.
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED".equals(action)) {
                // The default of -1 is passed to showTrack unchanged, and showTrack does nothing
                // when the playlist has no item at that index.
                int position = intent.getIntExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", -1);
                if (position != currentTrackIndex) {
                    showTrack(position);
                }
            } else if ("com.mivorio.dev603083.app689680.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the playback service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Every branch except LOADED first requires a non-empty
     * uri equal to getCurrentFile, so events for other episodes are dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files that this activity loads and preloads trigger a menu
            // refresh.
            if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FILENAME");
                if (loadedFileName != null && (loadedFileName.equals("audio_cache.dat") ||
                        loadedFileName.equals("Podcast27078_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev603083.app689680.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // When a file is downloaded or already cached, the progress bar is hidden,
                        // the menu refreshed and the status set to DOWNLOADED. The cache entry is
                        // also updated.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for this episode not being the one played. In that case
                            // only the status is stored; otherwise the service's current position
                            // is saved with it.
                            int progress = -1;
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A deletion shows a message and a toast straight away. After 4500 ms the
                        // status is rebuilt from live state: playing, paused, or otherwise the
                        // cache's status for the episode.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads the service fields when it runs, not when
                                    // it is posted. If the activity has stopped by then, both are
                                    // null and only updateMenuItems runs, which hides the download
                                    // entries.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast27078_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A cancelled download shows the CANCELLED label, and the menu is
                        // refreshed so that Download reappears and Cancel disappears.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A non-empty error text is inserted into the error_message string.
                        // Without one, the generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String state = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.STATUS");
                        if (state != null) {
                            // The STATUS extra must name a CacheState constant; valueOf throws
                            // otherwise. A null status is skipped by the check above.
                            CacheItem.CacheState newState = CacheItem.CacheState.valueOf(state);
                            setStatusState(newState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown episode. A DOWNLOADED action from FileDownloader
     * passes the filter registered in onStart but has no branch here, so it is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app689680.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app689680.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows "x of y" and the bar's max and
                        // progress are set from TimeFormatter.toKilobytes of each value. While
                        // progressKB is below totalKB the bar is visible, and once they are equal
                        // it is hidden.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressKB = TimeFormatter.toKilobytes(progressBytes);
                            int totalKB = TimeFormatter.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With no total size, only the bytes received so far are shown, and
                            // the progress bar is left as it is.
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app689680.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Runs when AudioCacheService binds. It loads the shared cache file and preloads this
     * podcast's file, then shows the stored status and position for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.load("audio_cache.dat");
                audioCacheService.preload("Podcast27078_cache.dat");
                if (playlist != null) {
                    // Set the correct initial status
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // If playing this song currently then don't restore progress
                        boolean playingThisSong = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == currentTrackIndex;
                        if (!playingThisSong) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible. RepeatingRunnable
     * controls how often it runs, and startBlinking and stopBlinking start and stop it.
     */
    private RepeatingRunnable blinkRunnable = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so a pause ends the loop. It moves the bar only if the service is on this episode;
     * a position of 0 or below shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThisSong = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == currentTrackIndex;
                if (playingThisSong) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar only on first use and caches it in the field. onStop clears the field
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for the uri when it is a download state (QUEUED, DOWNLOADING or
     * DOWNLOADED); otherwise, or when no cache service is bound, defaultState is returned.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED) {
            return status;
        }
        return defaultState;
    }

    /**
     * A textColor of -1 means use the toolbar theme. The code resolves the toolbar_theme attribute
     * to a colour, and if none is found it keeps the previous themeColor. The result tints the
     * play and pause icons with SRC_IN and colours the time, status, track and date texts.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(themeColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(themeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the same string used for the toolbar title in
        // onCreate.
        return getString(R.string.Podcast27078_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a detail activity, it displays only one item
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        // We use toolbar in this activity
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity doesn't handle a custom window color
        return false;
    }

    /**
     * The parent classes for back navigation come from the same array that onCreate searches to
     * set parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities used for back navigation
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The service is always started, so it keeps running after this activity unbinds. It is bound
     * only if not already bound. When it is already bound, no connection callback follows, so the
     * seek bar is refreshed here instead.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if the id is not already in the menu, so repeated calls for one id leave
     * a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * Does nothing unless the playlist exists and the shown index is valid. Local or offline-ready
     * items, and items already in the cache, are played directly. Uncached items stream in STREAM
     * mode. Otherwise a download with autoplay is started.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The playlist is handed over and play-on-ready is set before the PLAY intent goes
            // out, so that the service plays this playlist's TRACK_INDEX.
            if (audioService != null) {
                // Let the audio service handle the playback
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                if (item.isOfflineReady() || item.isLocalFile()) {
                    Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
                    // The seek bar's current value becomes SEEK_TO, so playback resumes wherever
                    // the bar sits. The value is also saved in the cache.
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, progress);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBindAudioService(intent);
                } else {
                    // Items that are unavailable or not downloadable, and not local, are ignored
                    // without any message.
                    if (item.isUnavailable() || !item.isDownloadable()) {
                        return;
                    }
                    if (audioCacheService != null) {
                        if (audioCacheService.isInCache(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);
                            CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                            // If the service is already on this file, the label follows whether it
                            // is streaming. Otherwise PLAYING is shown because the file is cached.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            setStatusState(newState);
                            startAndBindAudioService(intent);
                            return;
                        }
                        // STREAM mode plays uncached files from the network. The label is
                        // STREAMING unless the service reports local playback for this same file.
                        if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);
                            CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isLocalPlayback()) {
                                    newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            setStatusState(newState);
                            startAndBindAudioService(intent);
                            return;
                        }
                        // In download mode, a download starts only if the item is not queued,
                        // downloading, downloaded or playing, and only if storage is ready. The
                        // play PendingIntent starts playback when the download ends, and the
                        // current seek position is saved first so playback can resume there.
                        if (canDownload(item.uri)) {
                            String fromUri = item.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (CacheSettings.isStorageReady()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    boolean success = audioCacheService.downloadFile(fromUri, false, true, Podcast27078.createPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodes.next()));
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without the cache service an uncached remote item can be neither
                        // streamed nor downloaded here, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * playing=true shows pause and hides play, and makes a tap on the buttons container pause.
     * false does the opposite. The views are looked up lazily and skipped if missing.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when no cache service is bound or the status is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Other states, for example NONE, CANCELLED or ERROR, allow a download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Does nothing when the playlist is missing or has no item at the index. Otherwise it makes
     * that item current and refreshes every view, the status, the seek bar, the menu and the
     * controls.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrackIndex = index;

                String title = item.title;
                String desc = item.description;
                String date = "";
                // A parseable date is shown relative to now, abbreviated with minute resolution.
                // An unparseable date is shown as raw text. With no date the row is hidden.
                if (item.date != null && item.date.length() > 0) {
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsed != null) {
                        CharSequence relative =
                                DateUtils.getRelativeTimeSpanString(
                                        parsed.getTime(),
                                        now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relative.toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackNo = null;
                if (currentTrackIndex != -1 && playlist != null) {
                    // The track label is 1-based; for example, index 2 in a 10-item playlist
                    // passes 3 and 10 to x_of_y.
                    trackNo = getString(R.string.x_of_y,
                            currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // A null or empty description shows the no_description string instead.
                    descText.setText(desc == null || desc.isEmpty() ? getString(R.string.no_description) : desc);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // foundArtist is always false here, so the artist heading, divider and text are
                // always hidden.
                boolean foundArtist = false;
                if (foundArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);

                // The download bar is hidden unless this episode is DOWNLOADING, so a bar from the
                // previously shown episode does not linger.
                CacheItem.CacheState newState = getCacheState(item.uri);
                if (newState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);
                // The bar's max is item.duration multiplied by 1000; for example, 90 gives 90000.
                // updateSeekBar later replaces it with the service's own duration once the track
                // is prepared.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToItemVisibility();
                updateMenuItems();
                // This runs last so the buttons and status reflect the service's state rather than
                // only the cache's.
                syncWithService();

                String activityTitle = getActivityTitleForAnalytics();
                String trackTitle = "Podcast (" + AdConfig.getActivityName(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service is bound, an episode is shown,
     * the service holds this playlist, and its current index differs from the shown one. The menu
     * is rebuilt only when visibility actually changes.
     */
    private void updateGoToItemVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean previouslyVisible = goToCurrentTrackItem.isVisible();
            boolean currentlyVisible = audioService != null &&
                    currentTrackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (previouslyVisible != currentlyVisible) {
                goToCurrentTrackItem.setVisible(currentlyVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the playlist's own current index, which follows the service once the playlists are
     * shared, equals the shown episode.
     */
    private boolean isCurrentTrack() {
        return playlist != null &&
                playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True when the service holds the same playlist as this activity, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here. QUEUED does not, unlike in isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only when the service holds this playlist and its current index is the shown episode.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == currentTrackIndex;
    }

    /**
     * Rejects null and empty uris before comparing with the shown episode's uri.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * STOPPED and READY clear the text. Every other state shows its own label. The view is looked
     * up lazily.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Acts only when the service is on this episode. The cache entry is marked PAUSED first, then
     * a PAUSE intent is sent with startService rather than a direct call.
     */
    private void pausePlayback() {
        boolean playingCurrentTrack = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == currentTrackIndex;
        if (playingCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at the shown index. Callers
     * compare against it or pass it on to the cache.
     */
    private String getCurrentFile() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                currentUri = item.uri;
            }
        }
        return currentUri;
    }

    /**
     * Leaves the status text unchanged when no cache service is bound.
     */
    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            setStatusState(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A zero or missing value leaves the bar where it
     * was.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Reads the player state directly and applies the same rules as the STATE_CHANGED handler. It
     * is used after showTrack, when no broadcast may arrive for the new episode.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            CacheItem.CacheState state;
            AudioService.PlayerState playerState = audioService.getPlayerState();
            if (playerState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlinking();
                String currentFile = getCurrentFile();
                state = CacheItem.CacheState.PLAYING;
                state = resolveCacheState(currentFile, state);
                setStatusState(state);
            } else if (playerState == AudioService.PlayerState.Paused) {
                stopBlinking();
                state = CacheItem.CacheState.PAUSED;
                setStatusState(state);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetProgress();
                startBlinking();
                String currentFile = getCurrentFile();
                state = CacheItem.CacheState.STOPPED;
                state = resolveCacheState(currentFile, state);
                setStatusState(state);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null &&
                            currentItem.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.isInCache(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks up the seek bar again. If the service is prepared and on this episode, the bar
     * uses the live duration and position and starts the once-a-second updater while playing.
     * Otherwise it shows the position saved in the cache. Does nothing without a bar or a bound
     * service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingMyPlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingCurrentTrack = playingMyPlaylist &&
                    audioService.currentIndex == currentTrackIndex;
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                String durationText = "0:00";
                if (duration > 0) {
                    durationText = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache entry to read, only the bar is zeroed and the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. It reacts only to user drags, so programmatic
            // setProgress calls do not loop back into seeking.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only if it is on this episode. The time text and
                    // the saved cache position always follow the drag, so a later play resumes
                    // from the new position through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean playingMyPlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingCurrentTrack = playingMyPlaylist &&
                                audioService.currentIndex == currentTrackIndex;
                        if (playingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this exact episode.
            updateControlButtons(audioService.isPlaying() && playingCurrentTrack);
        }
    }

    private void stopBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }

    /**
     * Blinking starts only once the current-time view has been looked up. The view is made visible
     * right away so that a blink does not begin from a hidden state.
     */
    private void startBlinking() {
        if (blinkRunnable != null && currentTimeText != null) {
            blinkRunnable.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode controls into the stub and wires the play, pause and container clicks
     * and context menus. It then finds parentClassIndex, restores a saved track, attaches the ad
     * banner, routes volume keys and applies the theme colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27078_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Each class name is prefixed with the package name and a dot and compared with the full
        // Podcast27078 name. The first match's position is stored, and the break leaves the inner
        // loop.
        if (parentClassIndex == -1) {
            for (int arrayId : new int[]{
                    R.array.activity_000_classes
            }) {
                String[] classNames = getResources().getStringArray(arrayId);
                String packageName = getPackageName();
                packageName += ".";
                int index = 0;
                for (String className : classNames) {
                    String fullClassName = packageName + className;
                    if ("com.mivorio.dev603083.app689680.Podcast27078".equals(fullClassName)) {
                        parentClassIndex = index;
                        break;
                    }
                    ++index;
                }
            }
        }

        // Restores the track saved under "Track" in onSaveInstanceState.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27078_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, adLayout);
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme colour; onToolbarSwatchReady may later replace it.
        applyThemeColor(-1);
    }

    /**
     * Inflates the episode menu and keeps the items whose visibility changes at run time. The
     * share item is pinned to the toolbar with its icon, and the menu is then passed to the base
     * class with true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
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
        super.onDestroy();
    }

    /**
     * Reuses this activity for a new episode. The playlist is replaced only if the manager has
     * one, and a track is shown only if the intent carries a TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast27078_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items for the shown episode,
     * changing only the items whose visibility differs. The menu is rebuilt once, and only if
     * something changed. Without a cache service or playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean needToInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFile();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean enabled = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isInCache(currentUri);
            if (downloadItem != null) {
                boolean previouslyVisible = downloadItem.isVisible();
                boolean currentlyVisible = enabled && canDownload(currentUri);
                if (previouslyVisible != currentlyVisible) {
                    needToInvalidate = true;
                    downloadItem.setVisible(currentlyVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean previouslyVisible = cancelDownloadItem.isVisible();
                boolean currentlyVisible = enabled && isDownloading(currentUri);
                if (previouslyVisible != currentlyVisible) {
                    needToInvalidate = true;
                    cancelDownloadItem.setVisible(currentlyVisible);
                }
            }
            if (deleteItem != null) {
                boolean previouslyVisible = deleteItem.isVisible();
                boolean currentlyVisible = audioCacheService.isInCache(getCurrentFile());
                if (previouslyVisible != currentlyVisible) {
                    needToInvalidate = true;
                    deleteItem.setVisible(currentlyVisible);
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    needToInvalidate = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    needToInvalidate = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    needToInvalidate = true;
                    deleteItem.setVisible(false);
                }
            }
        }
        if (needToInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles share, preferences, go-to-current, rewind, stop, cancel, delete and download. Any
     * other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String title;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is "title (author, subtitle, date) uri" with empty parts left
                // out. For example, title T with only author A gives "T (A) uri", and with no
                // extras it gives "T uri". A playlist without the shown item yields an empty
                // title. The text is wrapped in listening_to.
                title = getTitle().toString();
                boolean entryTextFound = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.author;
                        String subtitle = audioItem.subtitle;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasSubtitle || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasSubtitle) {
                                    title += ", " + subtitle;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        String formattedDate = DateUtils.formatDateTime(
                                                this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + formattedDate;
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        String formattedDate = DateUtils.formatDateTime(
                                                this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + formattedDate;
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    String formattedDate = DateUtils.formatDateTime(
                                            this, parsed.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    title += formattedDate;
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        entryTextFound = true;
                    }
                    if (!entryTextFound) {
                        title = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Jumps to the service's current track when there is one, and otherwise shows a toast
            // explaining why not.
            case R.id.goto_current_track:
                int current = -1;
                if (playlist != null) {
                    current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    }
                    title = getString(R.string.no_current_track);
                } else {
                    title = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                return true;

            // Requires the service to hold this playlist. It seeks the service to zero on whatever
            // track it is playing and clears that track's saved position. The bar is reset only
            // when the service is on this episode.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null &&
                            isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;

            // Stopping goes through a STOP intent and only when the service holds this playlist.
            // Either way the item counts as handled.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app689680.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Calls the bound service directly. When the service is not bound, it sends a DELETE
            // intent with the uri instead, which also starts the service.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Downloads without autoplay, either through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY set to false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs each time the menu is shown. Unlike updateMenuItems, it also respects downloadEnabled,
     * and it shows Cancel for queued downloads as well as running ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && current != -1 && current != currentTrackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFile();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean enabled = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isInCache(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(enabled && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores or picks the playlist and track, reads the play mode, and binds both services. It
     * then registers the three receivers and refreshes the seek bar. Everything set up here is
     * torn down in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27078_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        showTrack(position);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, not started. It is started later by
        // startAndBindAudioService when the user plays something.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the cache files are reloaded instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.load("audio_cache.dat");
                audioCacheService.preload("Podcast27078_cache.dat");
            }
        }

        // Each receiver is created and registered only if it is absent. The CATEGORY_DEFAULT
        // category is added to each filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app689680.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app689680.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app689680.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // With no service bound yet this only looks up the seek bar. The connection callbacks
        // repeat the refresh once the services arrive.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the reference is cleared below, while the service is still
        // available.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinding clears both the bound and the pending flags, so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these cached views forces them to be looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background colour other than -1 is painted on the controls and the header. The text colour
     * is always passed to applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Built only when both the cache service and the playlist are present. An uncached
     * downloadable episode gets the download, cancel and stream entries plus pause and stop; other
     * episodes get play, pause and stop. Rewind and delete are added by their own checks at the
     * end.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFile();
                CacheItem.CacheState state = audioCacheService.getStatus(uri);
                // Stream is offered only when the episode is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
                if (streamable) {
                    addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isPlayingCurrentTrack is false, so the condition
                // short-circuits and Play is always offered.
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the bar has moved past zero; Delete appears only when the
            // file is in the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isInCache(getCurrentFile())) {
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Play uses the preferred play mode, while Stream always forces STREAM.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_STREAM:
                PlayMode playMode = PlayMode.STREAM;
                if (menuItem.getItemId() == MENU_ITEM_PLAY) {
                    playMode = this.playMode;
                }
                playEpisode(playMode);
                break;
            case MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a new request code, so the
                        // PendingIntent that starts playback when the download ends is not
                        // confused with earlier ones.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        PendingIntent pendingIntent = Podcast27078.createPlayPendingIntent(
                                this, playlist, currentTrackIndex, title, requestCode);
                        if (audioCacheService != null) {
                            // Uses the bound service when there is one. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the PendingIntent to the service.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // break leads to the analytics call after the switch. Without an item, the
                        // case returns true and skips that call.
                        break;
                    }
                }
                return true;
            case MENU_ITEM_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app689680.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null &&
                            isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only through the break statements of the play, stream and download-and-play
        // cases; every other case returns earlier.
        getActivityTitleForAnalytics();
        return true;
    }
}
