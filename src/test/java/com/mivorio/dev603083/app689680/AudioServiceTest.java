/*
 * Drives the playback service and the soundboard service under Robolectric the way the screens do:
 * each test binds through Host to get the single instance, hands it a playlist, sends action
 * intents with startService and lets Host.settle deliver them. Every local broadcast the services
 * send is turned into a one-line string in log, and assertions read that log back (the latest
 * entry of a kind, or exact runs of entries) next to the service's own getters. Playback time
 * moves only when a test idles the main looper or settles the host. Host's media player gives
 * every source a ten-second length unless a test installs its own provider, as the error test
 * does.
 */
package com.mivorio.dev603083.app689680;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service driven as the screens drive it: bound with the START action, handed a
 * playlist, sent its actions with startService, heard through the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AudioServiceTest {
	/**
	 * Common prefix of the app's action, broadcast and extra names; every key below is built by
	 * appending to it.
	 */
	private static final String P = "com.mivorio.dev603083.app689680.";
	private final List<String> log = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Must come before LocalBroadcastManager.getInstance: reset drops its singleton, so a
		// receiver registered first would sit on an instance the services no longer reach.
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these four broadcasts reach the log; other actions the services send are not
		// recorded.
		for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix, so "...broadcast.TRACK_CHANGED" is logged and compared as
				// "TRACK_CHANGED".
				String action = intent.getAction().substring((P + "broadcast.").length());
				if (action.equals("STATE_CHANGED")) {
					AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
					// A missing int extra is logged as -1; item.uri is read directly, so every
					// STATE_CHANGED is expected to carry the current item.
					log.add(action + " " + intent.getStringExtra(P + "extra.STATE") + " "
							+ intent.getIntExtra(P + "extra.PLAYER_TYPE", -1) + " " + item.uri);
				} else if (action.equals("POSITION_CHANGED")) {
					log.add(action + " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1) + " "
							+ intent.getStringExtra(P + "extra.FILE"));
				} else if (action.equals("TRACK_CHANGED")) {
					log.add(action + " " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
				} else {
					// The only remaining registered action is ERROR, logged with its message text.
					log.add(action + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				}
			}
		}, filter);
	}

	/** Binds as the screens do and takes the service from the ServiceBinder. */
	private <T> T bind(Class<T> cls) {
		// One-element array so the anonymous connection can hand the service out; it is read only
		// after Host.settle has run the main looper's messages.
		final Object[] bound = new Object[1];
		// Host's getServiceConnectionDataWrapper answers this bind with the onBind binder of the
		// one instance Host keeps for cls, creating it on first use.
		app.bindService(new Intent(P + "audio.action.START", null, app, cls), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Host.settle(50);
		// Gives null if the connection callback did not run within the 50 ms settle.
		return cls.cast(bound[0]);
	}

	/** Assets of Audio620799 by name, anything else a remote file; titles are the names. */
	private static Playlist playlist(String id, String... uris) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		// The folder is fixed whatever the id, so asset names are looked up under Audio620799 for
		// every playlist built here.
		playlist.audioFolder = "Audio620799";
		for (String uri : uris) {
			AudioItem item = new AudioItem();
			item.uri = uri;
			// Title is the text after the last slash, e.g. mediaServer + "broken.ogg" gives
			// "broken.ogg"; a bare asset name has no slash, lastIndexOf gives -1 and the whole
			// name is kept.
			item.title = uri.substring(uri.lastIndexOf('/') + 1);
			// Chosen by prefix only: any uri starting with "http" is REMOTE, everything else
			// ASSET.
			item.type = uri.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
			playlist.items.add(item);
		}
		return playlist;
	}

	private void command(Intent intent) {
		// startService only queues the intent; Host.settle then calls onStartCommand and runs the
		// main looper, so the command's broadcasts are in log when this returns.
		app.startService(intent);
		Host.settle(100);
	}

	private Intent action(AudioService service, String action) {
		// Explicit intent to the service's runtime class, so the same helper reaches AudioService
		// or a subclass.
		return new Intent(action, null, app, service.getClass());
	}

	/** The Play of the music screen (player type 0) or, with a seek position, of the episode screen. */
	private void play(AudioService service, int index, int seekTo) {
		Intent intent = action(service, service.getActionPlay()).putExtra(P + "extra.TRACK_INDEX", index);
		// Player type 0 when no seek is asked, 2 with a seek; that number reappears in the
		// STATE_CHANGED entries.
		intent.putExtra(P + "extra.PLAYER_TYPE", seekTo < 0 ? 0 : 2);
		// SEEK_TO is added only for seekTo >= 0; -1 means no seek at all.
		command(seekTo < 0 ? intent : intent.putExtra(P + "extra.SEEK_TO", seekTo));
	}

	private static void idle(long millis) {
		// Advances the main looper's clock and runs what falls due, but unlike Host.settle
		// delivers no queued start commands; used to let playback time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String last(String kind) {
		// Scans the whole log and keeps the latest entry starting with kind; null when there is
		// none.
		String found = null;
		for (String entry : log) {
			found = entry.startsWith(kind) ? entry : found;
		}
		return found;
	}

	private int lastPosition() {
		// Second field of the latest position entry, e.g. "POSITION_CHANGED 1200 chime_c523.ogg"
		// gives 1200; throws if no position broadcast has arrived.
		return Integer.parseInt(last("POSITION_CHANGED").split(" ")[1]);
	}

	@Test
	public void playPauseAndStopReachTheScreensThroughTheBroadcasts() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("Audio620799/music", "chime_c523.ogg", "tone_a440.ogg"));
		play(service, 0, -1);
		// A first play broadcasts Preparing, then the track change, then Playing, in that order.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 0 chime_c523.ogg", "TRACK_CHANGED 0",
				"STATE_CHANGED Playing 0 chime_c523.ogg"), log.subList(0, 3));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("chime_c523.ogg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// 1200 ms of looper time must have produced a position broadcast of at least 1000 ms for
		// this file.
		idle(1200);
		assertTrue(last("POSITION_CHANGED"), last("POSITION_CHANGED").endsWith(" chime_c523.ogg"));
		assertTrue(lastPosition() >= 1000);

		// Pause: the seek bar stops where the player stopped.
		command(action(service, service.getActionPause()));
		assertEquals("STATE_CHANGED Paused 0 chime_c523.ogg", last("STATE_CHANGED"));
		int pausedAt = service.getPosition();
		// The last position broadcast equals where the player stopped, so the seek bar and the
		// player agree.
		assertEquals(pausedAt, lastPosition());
		log.clear();
		idle(1000);
		// With the log cleared, no position broadcast arrives during a second of pause.
		assertEquals(null, last("POSITION_CHANGED"));
		// Play again goes on from there, not from the start.
		play(service, 0, -1);
		assertEquals("STATE_CHANGED Playing 0 chime_c523.ogg", last("STATE_CHANGED"));
		// Resumed within 500 ms of the paused position, not from zero.
		assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);
		// The episode screen's Play of the paused track starts where its seek bar is.
		command(action(service, service.getActionPause()));
		play(service, 0, 6000);
		assertTrue(service.isPlaying());
		// The seek of 6000 ms is honoured even though the same track is paused.
		assertTrue(lastPosition() >= 6000 && lastPosition() < 6500);

		command(action(service, service.getActionStop()));
		// The Stopped entry keeps player type 2 from the last play; position reads -1 once
		// stopped, and the foreground notification is gone.
		assertEquals("STATE_CHANGED Stopped 2 chime_c523.ogg", last("STATE_CHANGED"));
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		// A new track from the episode screen starts at its SEEK_TO.
		play(service, 1, 4000);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= 4000 && service.getPosition() < 4500);
		// Pause while the next track is still preparing: it gets ready paused, and Play plays it.
		app.startService(action(service, service.getActionSkip()));
		command(action(service, service.getActionPause()));
		assertEquals("STATE_CHANGED Paused 2 chime_c523.ogg", last("STATE_CHANGED"));
		play(service, 0, -1);
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextPreviousAndTheEndOfTheListFollowTheRepeatMode() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("Audio620799/music", "chime_c523.ogg", "tone_a440.ogg"));
		// mode, track after Next on the last, after Previous on the first, after the last one ends (-1: stopped)
		Object[][] cases = {{Playlist.RepeatMode.OFF, 0, 0, -1}, {Playlist.RepeatMode.ONE_TRACK, 0, 0, 1},
				{Playlist.RepeatMode.ALL_TRACKS, 0, 1, 0}};
		for (Object[] c : cases) {
			String mode = c[0].toString();
			service.setRepeatMode((Playlist.RepeatMode) c[0]);
			// Every case replays track 1 after setting the mode, so the previous case's end state
			// does not carry over.
			play(service, 1, -1);
			command(action(service, service.getActionSkip()));
			assertEquals(mode + " next", c[1], service.currentIndex);
			assertTrue(mode, service.isPlaying());
			command(action(service, service.getActionRewind()));
			assertEquals(mode + " previous", c[2], service.currentIndex);
			play(service, 1, -1);
			log.clear();
			// 10500 ms runs past the ten-second length Host gives each source, so track 1 plays to
			// its end.
			idle(10500);
			if ((Integer) c[3] < 0) {
				// With repeat off the end stops playback; the entry still names tone_a440.ogg with
				// player type 0.
				assertEquals(mode, "STATE_CHANGED Stopped 0 tone_a440.ogg", last("STATE_CHANGED"));
				assertTrue(mode, service.isStopped());
			} else {
				// ONE_TRACK restarts index 1 and ALL_TRACKS wraps to 0; either way the track plays
				// again from near its start.
				assertEquals(mode + " at the end", "TRACK_CHANGED " + c[3], last("TRACK_CHANGED"));
				assertTrue(mode, service.isPlaying());
				assertTrue(mode, service.getPosition() < 1000);
			}
		}
	}

	@Test
	public void playerErrorsReachTheErrorBroadcast() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("Audio620799/music", Host.mediaServer() + "unreadable.ogg", Host.mediaServer() + "broken.ogg",
				"tone_a440.ogg"));
		// Setting this source as data makes the player throw IOException, the "can't open" case.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Host.mediaServer() + "unreadable.ogg"), new IOException("unreadable"));
		// Ten seconds of media that reports MEDIA_ERROR_IO at 2000 ms; this provider replaces
		// Host's default, so every other source stays a plain ten-second file.
		final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
		failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(Host.mediaServer() + "broken.ogg"))
				? failing : new ShadowMediaPlayer.MediaInfo(10000, 0));

		// A source the player can't open: stopped, then the message the music screen shows as the title.
		play(service, 0, -1);
		// The ERROR message uses the item's title, the name after the last slash, and it is the
		// last broadcast of the command.
		assertEquals("ERROR Unable to play unreadable.ogg", log.get(log.size() - 1));
		assertTrue(log.contains("STATE_CHANGED Stopped 0 " + Host.mediaServer() + "unreadable.ogg"));
		// An error while playing stops playback; the next track does not start.
		play(service, 1, -1);
		assertTrue(service.isPlaying());
		log.clear();
		idle(2500);
		// Stopped arrives before ERROR, and these are the final two entries once the 2000 ms error
		// offset has passed.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped 0 " + Host.mediaServer() + "broken.ogg", "ERROR Unable to play broken.ogg"),
				log.subList(log.size() - 2, log.size()));
		assertTrue(service.isStopped());
		// The index stays on the failed track: tone_a440.ogg, index 2, is not started.
		assertEquals(1, service.currentIndex);
	}

	@Test
	public void aPendingPlayLoadsItsPlaylistFirst() throws Exception {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("Audio620799/music", "chime_c523.ogg"));
		Playlist podcast = playlist("Podcast27078/podcast", Host.mediaServer() + "pb1.ogg", Host.mediaServer() + "pb2.ogg");
		// Written to file before the PLAY is sent; the service ends up with a different Playlist
		// object than this one, as assertNotSame checks.
		new Playlist.PlaylistLoader(podcast).save(app, "Podcast27078_playlist.json");
		// As a finished download sends it: PLAY names the podcast playlist and carries its load intent.
		Podcast27078.createPlayPendingIntent(app, podcast, 1, "pb2.ogg", RequestCodes.next()).send();
		// Polls at most 50 settles of 100 ms, stopping as soon as playback starts.
		for (int i = 0; i < 50 && !service.isPlaying(); i++) {
			Host.settle(100);
		}
		assertEquals("Podcast27078/podcast", service.getPlaylist().id);
		assertNotSame(podcast, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentIndex);
		assertEquals("STATE_CHANGED Playing 2 " + Host.mediaServer() + "pb2.ogg", last("STATE_CHANGED"));
	}

	@Test
	public void audioFocusLossPausesAndAPassingLossResumes() {
		AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist("Audio620799/music", "chime_c523.ogg"));
		play(service, 0, -1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener the service passed in its latest focus request; calling it directly plays
		// the system's part.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// A permanent loss pauses and abandons focus, where the transient one above only paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void soundboardPlaysTheSoundItsUrlNames() {
		String sb = P + "soundboard.action.";
		SoundboardService board = bind(SoundboardService.class);
		board.setPlaylist(playlist("Soundboard/sounds", "chime_c523.ogg", "tone_a440.ogg"));
		// The sound is named by the intent's data uri and matched against the playlist items'
		// uris.
		command(new Intent(sb + "URL", Uri.parse("tone_a440.ogg"), app, SoundboardService.class));
		assertTrue(board.isPlaying());
		assertEquals("tone_a440.ogg", board.getCurrentItem().uri);
		// Unplugged headphones pause it; its own conditional actions go through the base.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.settle(50);
		assertTrue(board.isPaused());
		command(new Intent(sb + "PLAY_IF_PAUSED", null, app, SoundboardService.class));
		assertTrue(board.isPlaying());
		assertEquals("tone_a440.ogg", board.getCurrentItem().uri);
		// Pauses without stopping: the item stays current and isStopped is false.
		command(new Intent(sb + "PAUSE_IF_PLAYING", null, app, SoundboardService.class));
		assertTrue(board.isPaused());
		assertFalse(board.isStopped());
	}
}
