/*
 * Drives the podcast and music playlist managers through the intents that start them, checks the
 * broadcasts they send back, and then checks the Playlist rules for advancing, repeating and
 * shuffling. setUp resets the host and registers one receiver for the broadcast actions of both
 * managers. That receiver collects every intent into the received list, and await runs the host
 * until a matching intent turns up in that list, then removes it. Each service test follows the
 * same order: start a service with an action and its extras, wait for the broadcast named for the
 * outcome, and then read the manager's static current playlist or the status returned by
 * readStatus.
 */
package com.mivorio.dev603083.app689680;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist managers as the screens drive them (intents started through the host, broadcasts
 * received with LocalBroadcastManager), and the playlist rules that playback rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PlaylistManagerTest {
	/**
	 * Every name is built from these prefixes. An action is a manager prefix plus "action." and a
	 * name, a broadcast is a manager prefix plus "broadcast." and a name, and an extra key is
	 * EXTRA plus a name such as FILENAME.
	 */
	private static final String PACKAGE = "com.mivorio.dev603083.app689680.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	private static final String PODCAST = PACKAGE + "Podcast27078.PlaylistManager.";
	private static final String AUDIO = PACKAGE + "Audio620799.PlaylistManager.";
	private static final String PODCAST_FILE = "Podcast27078_playlist.json";
	private static final String AUDIO_FILE = "Audio620799_playlist.json";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). It is the maximum age passed to a load, and
	 * twice it is the age given to a back-dated file.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Holds broadcasts that await has not yet taken. await removes one matching intent at a time,
	 * so a broadcast that arrives early stays here for a later await.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		// Resets the host before the application is fetched and before the receiver is registered
		// against it.
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Registers ten actions, five names for each of the two prefixes, so any test can wait for
		// any manager broadcast, ERROR included, without a receiver of its own.
		for (String prefix : new String[] {PODCAST, AUDIO}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		// An IntentFilter matches only if it lists every category the intent carries, so adding
		// DEFAULT lets broadcasts that carry that category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadOfAMissingOrStaleFileIsNotLoadedWithItsStatus() throws Exception {
		// No playlist has been saved under this name in this test, so the load reports NOT_FOUND
		// twice: once in the broadcast's STATUS extra and once in the status that readStatus
		// returns.
		app.startService(loadIntent(AUDIO, Audio620799_PlaylistManager.class, AUDIO_FILE, DAY));
		Intent notLoaded = await(AUDIO + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(AUDIO_FILE, notLoaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio620799_PlaylistManager.readStatus(app));

		app.startService(loadIntent(PODCAST, Podcast27078_PlaylistManager.class, PODCAST_FILE, DAY));
		assertEquals("NOT_FOUND", await(PODCAST + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// a playlist saved two days ago, loaded with the screen's one-day limit
		new Playlist.PlaylistLoader(musicPlaylist()).save(app, PODCAST_FILE);
		// Back-dates the saved copy by rewriting its "saved" field to now minus 2 × DAY. The load
		// below passes a maximum age of one DAY, and since 2 days > 1 day the manager reports
		// STALE instead of loading it.
		File file = app.getFileStreamPath(PODCAST_FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put("saved", System.currentTimeMillis() - 2 * DAY);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		app.startService(loadIntent(PODCAST, Podcast27078_PlaylistManager.class, PODCAST_FILE, DAY));
		assertEquals("STALE", await(PODCAST + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Podcast27078_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandFetchesThePodcastFeedAndSavesIt() {
		// as Podcast27078.refreshPlaylist does
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Podcast27078/podcast_playlist_0";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		// The expand action fills the playlist set here as current. The test later reads the
		// result back through getCurrentPlaylist, together with the id set on the builder.
		Podcast27078_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = new Intent(PODCAST + "action.EXPAND", null, app, Podcast27078_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27078_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27078_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27078_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27078_track_types);
		expand.putExtra(EXTRA + "FILENAME", PODCAST_FILE);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		app.startService(expand);

		// The PLAYLIST_EXPANDED broadcast carries the id given to the builder above, which tells
		// the receiver which playlist was expanded.
		Intent expanded = await(PODCAST + "broadcast.PLAYLIST_EXPANDED");
		assertEquals("Podcast27078/podcast_playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Podcast27078_PlaylistManager.getCurrentPlaylist();
		assertEquals("Stand-in Podcast", playlist.title);
		assertEquals(Host.mediaServer() + "cover.png", playlist.imageUrl);
		assertEquals(3, playlist.size());
		// Episodes keep the feed's newest-first order, so index i holds episode 3 - i. For
		// example, index 0 is episode3.ogg lasting 6 s, and index 2 is episode1.ogg lasting 4 s.
		String[] titles = {"Episode 3: Six Seconds", "Episode 2: Five Seconds", "Episode 1: Four Seconds"};
		for (int i = 0; i < 3; i++) {
			AudioItem episode = playlist.getItem(i);
			assertEquals(titles[i], episode.title);
			assertEquals(Host.mediaServer() + "episode" + (3 - i) + ".ogg", episode.uri);
			assertEquals(AudioItem.TrackType.REMOTE, episode.type);
			// itunes:duration as "6", "00:00:05" and "0:04"
			assertEquals(6 - i, episode.duration);
		}
		// The date stays as the feed's text and is not reformatted; the screens format it for
		// display.
		assertEquals("Mon, 01 Jan 2024 09:00:00 +0000", playlist.getItem(2).date);

		// Because SAVE_AFTER_EXPANDING was true, a PLAYLIST_SAVED broadcast with the file name
		// follows the expansion, the status becomes SAVED, and the file on disk is not empty.
		assertEquals(PODCAST_FILE, await(PODCAST + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Podcast27078_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(PODCAST_FILE).length() > 0);
	}

	@Test
	public void saveThenLoadGivesBackTheSamePlaylist() {
		Playlist saved = musicPlaylist();
		// Shuffle, repeat and current index 3 are all set away from their defaults before
		// shuffling, so describe exposes any of them that the save or the load drops.
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(3);
		saved.shuffle();
		Audio620799_PlaylistManager.setCurrentPlaylist(saved);
		Intent save = new Intent(AUDIO + "action.SAVE", null, app, Audio620799_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", AUDIO_FILE);
		app.startService(save);
		await(AUDIO + "broadcast.PLAYLIST_SAVED");

		// Clearing the current playlist ensures the playlist read after the load comes from the
		// file. assertNotSame then confirms that it is a new object.
		Audio620799_PlaylistManager.setCurrentPlaylist(null);
		app.startService(Audio620799_PlaylistManager.createLoadIntent(app, AUDIO_FILE));
		assertEquals("Audio620799/playlist_1", await(AUDIO + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio620799_PlaylistManager.readStatus(app));
		Playlist loaded = Audio620799_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals(describe(saved), describe(loaded));
		// audioFolder is not part of describe, so it is checked on its own.
		assertEquals("Audio620799", loaded.audioFolder);
	}

	@Test
	public void repeatShuffleAndAdvanceRules() {
		Playlist playlist = musicPlaylist();
		assertEquals(5, playlist.size());
		// OFF: the playlist ends after its last track; a manual skip wraps; previous stops at the first
		playlist.setCurrentIndex(4);
		playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(4);
		playlist.advance(Playlist.AdvanceType.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK: the track ends into itself, a skip moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceType.MANUAL);
		assertEquals(3, playlist.getCurrentIndex());
		// ALL_TRACKS: wraps both ways
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(4);
		playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(4, playlist.getCurrentIndex());
		// SHUFFLE: the order starts at the current track and plays each track once, then ends (OFF)
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		List<Integer> played = new ArrayList<>();
		// The loop records each current index and then advances. With repeat OFF, advance leaves
		// the index at -1 after the last shuffled track, which ends the loop after five entries.
		for (int i = playlist.getCurrentIndex(); i != -1; i = playlist.getCurrentIndex()) {
			played.add(i);
			playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		}
		assertEquals(playlist.shuffleOrder, played);
		assertEquals(1, (int) played.get(0));
		List<Integer> sorted = new ArrayList<>(played);
		java.util.Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
		// In shuffle mode, previous steps back through shuffleOrder rather than through item
		// order, going from played.get(2) to played.get(1).
		playlist.setCurrentIndex(played.get(2));
		playlist.previous();
		assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentIndex()));
	}

	/** The music player's list as Audio620799 builds it from its arrays (no network). */
	private Playlist musicPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio620799/playlist_1";
		builder.activityClassName = Audio620799.class.getName();
		return builder.fromResources(app, R.array.Audio620799_track_files, R.array.Audio620799_track_titles,
				R.array.Audio620799_track_descriptions, R.array.Audio620799_track_types).build();
	}

	/**
	 * Flattens the playlist's settings and each item's fields into one string. Two playlists can
	 * then be compared with a single assertEquals, and a failure shows which line differs. Dates,
	 * the image and audioFolder are not included.
	 */
	private static String describe(Playlist playlist) {
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.activityClassName + "|"
				+ playlist.shuffleMode + "|" + playlist.repeatMode + "|" + playlist.getCurrentIndex() + "|" + playlist.shuffleOrder);
		for (AudioItem item : playlist.items) {
			text.append('\n').append(item.type).append('|').append(item.uri).append('|').append(item.title).append('|')
					.append(item.description).append('|').append(item.duration);
		}
		return text.toString();
	}

	/**
	 * Builds an explicit LOAD intent for the given manager class. The maximum age is passed as a
	 * long in milliseconds.
	 */
	private Intent loadIntent(String prefix, Class<?> manager, String file, long maxAge) {
		Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	/** Runs the host until the broadcast arrives (at most ten seconds) and takes it. */
	private Intent await(String action) {
		// Checks up to 500 times, running Host.settle(0) between checks. Removing the intent while
		// the for-each loop is iterating is harmless because the method returns at once.
		for (int i = 0; i < 500; i++) {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					received.remove(intent);
					return intent;
				}
			}
			Host.settle(0);
		}
		// The message lists the intents that did arrive, which shows a wrong action or a stray
		// ERROR broadcast.
		throw new AssertionError("no broadcast " + action + ", got " + received);
	}
}
