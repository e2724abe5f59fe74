package com.mivorio.dev603083.app689680;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the playlist handed to it with setPlaylist through android.media.MediaPlayer. It is
 * bound by the player screens, takes the play, pause, stop, skip and rewind actions, shows a
 * notification while a track is active and reports to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.mivorio.dev603083.app689680.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev603083.app689680.broadcast.";
	private static final String EXTRA = "com.mivorio.dev603083.app689680.extra.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	private static volatile AudioService runningService;
	// The playlist a playlist manager loaded last, kept for a PLAY that names it.
	private static volatile Playlist loadedPlaylist;

	public PlayerState playerState = PlayerState.Stopped;
	public int playerType;
	// Index in the playlist of the track in the player.
	public int currentIndex = -1;
	// Position (ms) the next prepared track starts at.
	public int resumePosition;
	AudioPlayer player;
	AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final RepeatingRunnable progressTicker = new RepeatingRunnable(new ProgressTask());
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean playOnReady = true;
	// True while paused for a passing loss of the audio focus: playback resumes when it comes back.
	private boolean transientState;
	// A PLAY that waits for its playlist to be loaded.
	private Intent pendingPlayIntent;
	private AudioFocusRequest focusRequest;
	private NotificationManager notificationManager;

	private class ProgressTask implements Runnable {
		@Override
		public void run() {
			int position = getPosition();
			if (position >= 0) {
				sendPositionChanged(position);
				onPlaybackProgress(getPackageName(), position);
			}
		}
	}

	/** Called by the playlist managers (on their threads) when a playlist was loaded. */
	static void onPlaylistLoaded(Playlist playlist) {
		AudioService service = runningService;
		if (playlist != null) {
			loadedPlaylist = playlist;
			if (service != null) {
				service.handler.post(new PlaylistLoadedTask(service, playlist.id));
			}
		}
	}

	/** Called by the playlist managers when a playlist was expanded; drops the old one. */
	static void onPlaylistExpanded(Playlist old) {
		if (loadedPlaylist == old) {
			loadedPlaylist = null;
		}
	}

	/** Runs on the main thread once the playlist with this id is loaded: plays a waiting PLAY. */
	void startPendingPlay(String key) {
		Playlist loaded = loadedPlaylist;
		if (pendingPlayIntent != null && loaded != null && key != null
				&& key.equals(pendingPlayIntent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
			Intent intent = pendingPlayIntent;
			pendingPlayIntent = null;
			setPlaylist(loaded);
			startPlayback(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		audioFocusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				startPlayback(intent);
			} else if (getActionPause().equals(action)) {
				pause(true);
			} else if (getActionStop().equals(action)) {
				stop();
			} else if (getActionSkip().equals(action)) {
				skip();
			} else if (getActionRewind().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		progressTicker.stop();
		abandonFocus();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	public String getActionPlay() {
		return ACTION + "PLAY";
	}

	public String getActionPause() {
		return ACTION + "PAUSE";
	}

	public String getActionStop() {
		return ACTION + "STOP";
	}

	public String getActionSkip() {
		return ACTION + "SKIP";
	}

	public String getActionRewind() {
		return ACTION + "REWIND";
	}

	int getNotificationId() {
		return R.id.audio_playback_notification;
	}

	int getForegroundId() {
		return R.id.audio_playback_foreground_notification;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = playerState;
		}
	}

	/** Never null: AudioItem.empty() when no track was played. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** The current track's title (its uri when it has none), or the no-track text. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public int getPlayerType() {
		return playerType;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return playerState == PlayerState.Preparing;
	}

	public boolean isPrepared() {
		return player != null && (isPlaying() || isPaused());
	}

	/** True when the track comes from the network rather than a file or an asset. */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean isLocalPlayback() {
		return currentItem != null && !streaming;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when no track is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPrepared() && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(ms);
			sendPositionChanged(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setTransientState(boolean transientState) {
		this.transientState = transientState;
	}

	public void setPlayOnReady(boolean playOnReady) {
		this.playOnReady = playOnReady;
	}

	/** Marks that the playlist or player type changed: the state is sent again. */
	public void setDirty(boolean dirty) {
		if (dirty) {
			sendStateChanged();
		}
	}

	/**
	 * PLAY: plays TRACK_INDEX (else the playlist's current track, else the first) from SEEK_TO.
	 * The same track goes on (or resumes) where it is. A PLAYLIST_ID that is not the held
	 * playlist is first loaded through PLAYLIST_LOAD_INTENT.
	 */
	void startPlayback(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;
			if (loaded == null || !playlistId.equals(loaded.id)) {
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					pendingPlayIntent = intent;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlayIntent = null;
					}
				}
				return;
			}
			setPlaylist(loaded);
		}
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		if (player != null && index == currentIndex && TextUtils.equals(item.uri, getCurrentItem().uri)) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			playOnReady = true;
			if (isPaused()) {
				resume();
			}
		} else {
			if (seekTo >= 0) {
				resumePosition = seekTo;
			}
			playTrack(index);
		}
	}

	/** SoundboardService's URL action: plays the playlist's track whose uri is the intent's data. */
	void handleUrl(Intent intent) {
		int index = playlist != null ? playlist.indexOfUri(intent.getDataString()) : -1;
		if (index >= 0) {
			playTrack(index);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			startPlayback(intent);
		}
	}

	/** Pauses a playing track; a pause for a passing focus loss keeps the focus request. */
	void pause(boolean abandonFocus) {
		if (isPlaying()) {
			player.pause();
			setPlayerState(PlayerState.Paused);
			sendPositionChanged(getPosition());
			updateNotification(getNowPlayingText());
		} else if (isPreparing()) {
			// the track is not ready yet: it gets ready paused
			playOnReady = false;
		}
		if (abandonFocus) {
			abandonFocus();
		}
	}

	void stop() {
		releasePlayer();
		transientState = false;
		setPlayerState(PlayerState.Stopped);
		abandonFocus();
		stopForeground(true);
		notificationManager.cancel(getNotificationId());
		stopSelf();
	}

	/** Plays the next track. */
	void skip() {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceType.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** Plays the previous track. */
	void rewind() {
		if (playlist != null) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePosition > 0 && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(resumePosition);
		}
		resumePosition = 0;
		if (playOnReady) {
			resume();
		} else {
			setPlayerState(PlayerState.Paused);
			updateNotification(getNowPlayingText());
		}
		playOnReady = true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The same track again with ONE_TRACK, the first after the last with ALL_TRACKS; with OFF
		// the playlist ends after its last track (no current track) and playback stops.
		playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		playTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackError();
		return true;
	}

	void startPlayer() {
		requestFocus();
		player.start();
		setPlayerState(PlayerState.Playing);
	}

	void setPlayerState(PlayerState state) {
		if (playerState != state) {
			playerState = state;
			if (playlist != null) {
				playlist.playerState = state;
			}
			if (state == PlayerState.Playing) {
				progressTicker.start();
			} else {
				progressTicker.stop();
			}
			switch (state) {
				case Stopped:
					onStopped();
					break;
				case Preparing:
					onPreparing();
					break;
				case Playing:
					onPlaying();
					break;
				case Paused:
					onPaused();
					break;
			}
			sendStateChanged();
		}
	}

	/** Hooks for subclasses: the state became Stopped, Preparing, Playing or Paused. */
	protected void onStopped() {
	}

	protected void onPreparing() {
	}

	protected void onPlaying() {
	}

	protected void onPaused() {
	}

	/** Hook for subclasses: the position while playing, about twice a second. */
	protected void onPlaybackProgress(String packName, long curPos) {
	}

	/** Hook for subclasses: a new track's title. */
	protected void onTitleChanged(String title) {
	}

	/** Shows the notification: in the foreground while a track plays or prepares. */
	void updateNotification(String text) {
		boolean active = isPlaying() || isPreparing();
		Intent screen = new Intent(this, playerType == 2 ? Podcast27078.class : Audio620799.class);
		screen.putExtra("fromNotification", true);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio_playback)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(active)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PENDING_FLAGS))
				.addAction(R.drawable.ic_notification_previous, getString(R.string.audio_action_previous),
						getCommand(getActionRewind()));
		if (active) {
			builder.addAction(R.drawable.ic_notification_pause, getString(R.string.audio_action_pause),
					getCommand(getActionPause()));
		} else {
			builder.addAction(R.drawable.ic_notification_play, getString(R.string.audio_action_play),
					getCommand(getActionPlay()));
		}
		builder.addAction(R.drawable.ic_notification_next, getString(R.string.audio_action_next),
				getCommand(getActionSkip()))
				.addAction(R.drawable.ic_notification_stop, getString(R.string.audio_action_stop),
						getCommand(getActionStop()));
		Notification notification = builder.build();
		if (active) {
			notificationManager.cancel(getNotificationId());
			startForeground(getForegroundId(), notification);
		} else {
			stopForeground(true);
			notificationManager.notify(getNotificationId(), notification);
		}
	}

	void requestFocus() {
		if (audioFocusState != AudioFocusState.FOCUSED) {
			boolean granted = Build.VERSION.SDK_INT >= 26
					? audioFocusHelper.requestAudioFocus(getAudioFocusRequest())
					: audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC);
			if (granted) {
				audioFocusState = AudioFocusState.FOCUSED;
			}
		}
	}

	void abandonFocus() {
		if (audioFocusState == AudioFocusState.FOCUSED) {
			boolean abandoned = Build.VERSION.SDK_INT >= 26
					? audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())
					: audioFocusHelper.abandonAudioFocus();
			if (abandoned) {
				audioFocusState = AudioFocusState.NO_FOCUS;
			}
		}
	}

	AudioFocusRequest getAudioFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return focusRequest;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** From AudioFocusHelper: pauses on a focus loss, resumes when a passing loss ends. */
	void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (transientState && isPaused()) {
				transientState = false;
				resume();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			transientState = false;
			pause(false);
			abandonFocus();
		} else if (isPlaying()) {
			pause(false);
			transientState = true;
		}
	}

	private void resume() {
		setPlayerState(PlayerState.Playing);
		updateNotification(getNowPlayingText());
		startPlayer();
	}

	/** Prepares the playlist's track at index (from an asset, the download cache or the network). */
	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;
		String cachedPath = getCachedFilePath(item.uri);
		streaming = cachedPath == null && !item.isAsset() && !item.isLocalFile();
		player = new AudioPlayer(this, !item.type.isLiveStream());
		setPlayerState(PlayerState.Preparing);
		sendTrackChanged();
		updateNotification(getNowPlayingText());
		try {
			if (item.isAsset()) {
				player.prepare(getAssets().openFd(playlist.audioFolder + "/" + item.uri));
			} else {
				player.prepare(cachedPath != null ? cachedPath : item.uri);
			}
		} catch (Exception e) {
			playbackError();
		}
	}

	/** The file of a finished download of uri, or null. */
	private static String getCachedFilePath(String uri) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap != null && cacheMap.hasLocalFile(uri)) {
			String path = cacheMap.getFilePath(uri);
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void playbackError() {
		String message = getString(R.string.audio_playback_error, getNowPlayingText());
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private PendingIntent getCommand(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PENDING_FLAGS);
	}

	private void sendStateChanged() {
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", playerState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		broadcast(intent);
	}

	private void sendTrackChanged() {
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", currentIndex);
		broadcast(intent);
		String text = getNowPlayingText();
		intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
		onTitleChanged(text);
	}

	private void sendPositionChanged(int position) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
