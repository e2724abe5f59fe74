/*
 * Runs sound playback as an Android service by mapping each incoming intent's action string to a
 * playback call on the AudioService base class. It stops playback from getting louder when output
 * becomes noisy: a receiver, registered in onCreate and unregistered in onDestroy, feeds a pause
 * intent back through onStartCommand. Audio focus is requested and abandoned through
 * audioFocusHelper. On API 26 and later this uses one lazily built AudioFocusRequest, and on older
 * releases it uses the music stream type. The focus state only changes when the helper reports
 * success.
 */
package com.mivorio.dev603083.app689680;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	public SoundboardService() {
		super();
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getForegroundId() {
		return 2;
	}

	@Override
	public final String getActionPlay() {
		return "com.mivorio.dev603083.app689680.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause() {
		return "com.mivorio.dev603083.app689680.soundboard.action.PAUSE";
	}
	@Override
	public final String getActionStop() {
		return "com.mivorio.dev603083.app689680.soundboard.action.STOP";
	}

	@Override
	public final String getActionSkip() {
		return "com.mivorio.dev603083.app689680.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind() {
		return "com.mivorio.dev603083.app689680.soundboard.action.REWIND";
	}

	@Override
	final void startPlayback(final Intent intent) {
		// If a sound is already playing, seeking to 0 first makes a repeated play restart it from
		// the beginning. Players without the SEEK_TO capability just go on to the base playback
		// call.
		if (playerState == PlayerState.Playing && player!=null && player.supports(AudioPlayer.Capability.SEEK_TO) ) {
			player.seekTo(0);
		}

		super.startPlayback(intent);
	}

	// Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {

			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent is handed straight to onStartCommand, not sent through the system, so
				// only its action matters here. That action is the pause action, which results in
				// pause(true).
				Intent pauseIntent = new Intent(getActionPause(), null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev603083.app689680.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0,0);
			}
		}
	};


	@Override
	protected final void onStopped() {
	}

	@Override
	protected final void onPreparing() {

	}

	@Override
	protected final void onPlaying() {
	}

	@Override
	protected final void onPaused() {

	}

	@Override
	protected final void onPlaybackProgress(String packName, long curPos) {
	}

	@Override
	protected final void onTitleChanged(String title) {
	}


	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If registration throws, the exception is swallowed, so the service still starts
			// without the noisy-output pause.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignore) {}

	}


	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an action that matches none of the branches is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				startPlayback(intent);
			} else if (getActionPause().equals(action)) {
				pause(true);
			} else if (getActionSkip().equals(action)) {
				skip();
			} else if (getActionStop().equals(action)) {
				stop();
			}  else if (getActionRewind().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev603083.app689680.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.mivorio.dev603083.app689680.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev603083.app689680.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused( intent);
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service on its own after it has
		// been killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// for example when registration failed in onCreate. The catch swallows it so shutdown
			// completes.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignore) {}

	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state becomes Playing before the notification text is built and the player is
		// started.
		setPlayerState(PlayerState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A repeat request while already FOCUSED is skipped, and so is any request made before
			// the helper exists.
			if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) // not already focused and manager object created
			{
				if (audioFocusHelper.requestAudioFocus(getAudioFocusRequest())) {
					audioFocusState = AudioFocusState.FOCUSED;
				}
			}
		} else {
			if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) // not already focused and manager object created
			{
				if (audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
					audioFocusState = AudioFocusState.FOCUSED;
				}
			}
		}
	}

	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) // focus was taken and manager object created
			{
				// The same cached request object that was used to gain focus is passed back here,
				// because the platform matches an abandon call against that request.
				if (audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())) {
					audioFocusState = AudioFocusState.NO_FOCUS;
				}
			}
		} else {
			if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) // focus was taken and manager object created
			{
				if (audioFocusHelper.abandonAudioFocus()) {
					audioFocusState = AudioFocusState.NO_FOCUS;
				}
			}
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		if (audioFocusRequest == null ) {
			// The builder is only reached from the API 26+ branches. Delayed gain needs the change
			// listener that is set below. With setWillPauseWhenDucked(true), the listener gets a
			// duck event instead of the system lowering the volume automatically.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;

	}
}
