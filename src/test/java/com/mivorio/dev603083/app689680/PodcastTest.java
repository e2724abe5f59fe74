/*
 * Drives the podcast list, the episode screen and the preferences screen through Robolectric the
 * way a user would, by tapping rows, buttons and toolbar menu items. It then checks the text,
 * visibility, player state and cache state that follow. Background work runs through Host: tests
 * let it proceed with Host.settle or settleUntil, and reach the running AudioService and
 * AudioCacheService through Host.service. The list activity is kept in fields, so openEpisode can
 * start it once and reuse it, and any change a test makes to the current playlist before opening
 * an episode still applies. One test runs its own loopback HTTP server to hold a download halfway
 * through.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screens as a user drives them: the list of the stand-in feed's episodes,
 * the episode screen and the preferences screen, with the app's services run by the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PodcastTest {
	/**
	 * The controller is kept so that a test can take the list through pause, stop and destroy and
	 * then start a fresh one.
	 */
	private ActivityController<Podcast27078> listController;
	private Podcast27078 list;

	@Before
	public void reset() throws Exception {
		Host.reset();
	}

	/**
	 * setup takes the activity through create, start and resume. The wait that follows ends once
	 * the recycler has at least one row laid out, meaning the playlist has been loaded or fetched
	 * and bound.
	 */
	private Podcast27078 startList() {
		listController = Robolectric.buildActivity(Podcast27078.class).setup();
		list = listController.get();
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		settleUntil(() -> recycler.getChildCount() > 0);
		return list;
	}

	/** Lets the app run until the condition holds (at most 4 s: the first run loads many classes). */
	private static void settleUntil(BooleanSupplier condition) {
		// Waits at most 40 rounds of 100 ms. The final settle after the loop always gives the app
		// another 100 ms, even when the condition already held at the start.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			Host.settle(100);
		}
		Host.settle(100);
	}

	/**
	 * getChildAt counts the views currently laid out in the recycler, not adapter positions.
	 */
	private View row(int index) {
		return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** Taps the list's row and starts the episode screen that the tap asks for. */
	private Podcast27078_Episode openEpisode(int index) {
		// Starts the list only if none is running, so a test that started it earlier to edit the
		// current playlist keeps that activity and its edit.
		if (list == null) {
			startList();
		}
		row(index).performClick();
		// Robolectric records started activities instead of launching them. The recorded intent is
		// taken, checked to target the episode screen, and used to build that screen, which brings
		// along the extras the row tap put in.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast27078_Episode.class.getName(), next.getComponent().getClassName());
		Podcast27078_Episode episode = Robolectric.buildActivity(Podcast27078_Episode.class, next).setup().get();
		Host.settle(300);
		return episode;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The toolbar's options menu as the user finds it when opening it. */
	private static Menu menu(Activity activity) {
		// Invalidating the menu and idling the main looper lets the menu be prepared again, so
		// item visibility reflects the screen's current state.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Taps the episode screen's Play button and lets the player start. */
	private static AudioService play(Podcast27078_Episode episode) {
		episode.findViewById(R.id.play).performClick();
		// The player is looked up after the tap, and the wait then lasts until it reports playing
		// or the time limit runs out.
		AudioService player = player();
		settleUntil(player::isPlaying);
		return player;
	}

	private static void choose(Activity activity, int id) {
		Menu menu = menu(activity);
		// Asserting visibility first makes the test fail when an item is hidden, because a user
		// could not tap a hidden item.
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		Host.settle(300);
	}

	@Test
	public void listShowsTheFeedsEpisodesWithTheirDates() {
		// the app's last run ended while it was refreshing the list
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev603083.app689680.Podcast27078.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		startList();
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Episode 3: Six Seconds", text(row(0), R.id.track_row_title));
		// Rows show the feed date in short form; for example, episode 3's date appears as "Jan 3,
		// 2024".
		assertEquals("Jan 3, 2024", text(row(0), R.id.track_row_status));
		assertEquals("Episode 1: Four Seconds", text(row(2), R.id.track_row_title));
		assertEquals("Jan 1, 2024", text(row(2), R.id.track_row_status));
	}

	@Test
	public void listKeepsItsCopyOfTheFeedAndRefreshFetchesItAgain() throws Exception {
		startList();
		// The first start fetched the feed and saved the file. Tearing the list down means the
		// next startList builds a new activity that reads that file.
		listController.pause().stop().destroy();
		Host.settle(200);
		// A copy younger than a day is shown as kept, without the feed: mark it to tell them apart.
		Path saved = list.getFileStreamPath("Podcast27078_playlist.json").toPath();
		String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
		// Only the saved copy gets the changed title. Seeing "Kept Copy" therefore proves the list
		// was loaded from the file and the feed was not fetched.
		Files.write(saved, json.replace("Six Seconds", "Kept Copy").getBytes(StandardCharsets.UTF_8));
		startList();
		assertEquals("Episode 3: Kept Copy", text(row(0), R.id.track_row_title));
		// Refresh fetches the feed again. The title returns to "Six Seconds" both on screen and in
		// the rewritten file.
		choose(list, R.id.refresh);
		settleUntil(() -> text(row(0), R.id.track_row_title).contains("Six"));
		assertEquals("Episode 3: Six Seconds", text(row(0), R.id.track_row_title));
		assertTrue(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).contains("Six Seconds"));
	}

	@Test
	public void repeatButtonCyclesTheRepeatMode() {
		startList();
		// off, one track, all tracks, off
		Object[][] cycle = {{R.string.repeating_current_song, Playlist.RepeatMode.ONE_TRACK},
				{R.string.repeating_all_songs, Playlist.RepeatMode.ALL_TRACKS},
				{R.string.repeat_is_off, Playlist.RepeatMode.OFF}};
		for (Object[] step : cycle) {
			list.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(list.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
			// The repeat mode is read from the running AudioService, which shows the button acts
			// on the player and not only on the screen.
			assertEquals(step[1], player().getRepeatMode());
		}
	}

	@Test
	public void tappingAnEpisodeOpensItsScreen() {
		Podcast27078_Episode episode = openEpisode(1);
		assertEquals("Episode 2: Five Seconds", text(episode, R.id.title_text));
		assertEquals("Jan 2, 2024", text(episode, R.id.date_text));
		assertEquals("A five-second tone.", text(episode, R.id.description_text));
		// The track text is the 1-based position over the size, so index 1 of 3 items reads "2 of
		// 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
	}

	@Test
	public void episodeWithoutDescriptionShowsTheScreensOwnText() {
		startList();
		// as an episode whose feed entry has no description
		Podcast27078_PlaylistManager.getCurrentPlaylist().getItem(2).description = "";
		Podcast27078_Episode episode = openEpisode(2);
		assertEquals(episode.getString(R.string.no_description), text(episode, R.id.description_text));
	}

	@Test
	public void playStreamsTheEpisodeAndTheStatusFollowsPausePlayAndStop() {
		Podcast27078_Episode episode = openEpisode(0);
		AudioService player = play(episode);
		// Row 0 is the newest episode, so its file is episode3.ogg.
		String uri = Host.mediaServer() + "episode3.ogg";
		assertTrue(player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals(uri, player.getCurrentItem().uri);
		// Streaming plays straight from the URI and puts nothing into the cache.
		assertFalse(cache().isInCache(uri));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		episode.findViewById(R.id.pause).performClick();
		Host.settle(300);
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		play(episode);
		assertEquals("Playing", text(episode, R.id.status_text));
		choose(episode, R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(episode, R.id.status_text));
	}

	@Test
	public void downloadingAnotherEpisodeKeepsItsOwnPosition() {
		AudioService player = play(openEpisode(0));
		// Advances the main looper's clock by three seconds. The assertion that follows expects
		// the player's position to have followed that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Podcast27078_Episode other = openEpisode(1);
		choose(other, R.id.download);
		settleUntil(() -> text(other, R.id.status_text).equals("Downloaded"));
		// Downloading episode 2 does not disturb episode 3's playback position. The downloaded
		// episode's progress also stays at 0, because it was never played.
		assertTrue(player.getPosition() >= 3000);
		assertEquals(0, cache().getProgress(Host.mediaServer() + "episode2.ogg"));
	}

	@Test
	public void playInDownloadModeDownloadsFirstThenPlays() {
		// commit writes synchronously, so the play mode is stored before the episode screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		AudioService player = play(openEpisode(1));
		String uri = Host.mediaServer() + "episode2.ogg";
		assertTrue(cache().isInCache(uri));
		assertTrue(new File(cache().getCachedFilePath(uri)).exists());
		assertTrue(player.isPlaying());
		// In download mode the episode is fetched into the cache first and then played from the
		// file, so the player is not streaming.
		assertFalse(player.isStreaming());
		assertEquals(uri, player.getCurrentItem().uri);
	}

	@Test
	public void preferencesScreenChangesThePlayModeAndShowsItAsSummary() {
		startList();
		choose(list, R.id.preferences);
		Intent next = shadowOf(list).getNextStartedActivity();
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
		RecyclerView rows = ((PodcastPreferencesFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content)).getListView();
		// Play mode is the first preference row, and its summary shows the default mode.
		View playMode = rows.getChildAt(0);
		assertEquals("Default play mode", text(playMode, android.R.id.title));
		assertEquals("Stream", text(playMode, android.R.id.summary));
		playMode.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picking the second entry in the dialog stores DOWNLOAD. The row's summary then changes
		// to that entry's label.
		entries.performItemClick(entries.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download, then play", text(rows.getChildAt(0), android.R.id.summary));
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
	}

	@Test
	public void shareSendsTheEpisode() {
		Podcast27078_Episode episode = openEpisode(1);
		choose(episode, R.id.share);
		Intent share = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text combines the title, a parenthesised group (a name, the description
		// without its final full stop, and the date), and then the episode URI.
		assertEquals("Listening to Episode 2: Five Seconds (Stand-in Studio, A five-second tone, Jan 2, 2024) "
				+ Host.mediaServer() + "episode2.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsThePlayingEpisode() {
		play(openEpisode(0));
		Podcast27078_Episode other = openEpisode(2);
		// The screen switches to the episode the player holds, which is index 0. Its title and "1
		// of 3" replace episode 1's.
		choose(other, R.id.goto_current_track);
		assertEquals("Episode 3: Six Seconds", text(other, R.id.title_text));
		assertEquals("1 of 3", text(other, R.id.track_text));
	}

	@Test
	public void rewindAndStopActOnThePlayingEpisode() {
		Podcast27078_Episode episode = openEpisode(0);
		AudioService player = play(episode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(player.getPosition() >= 3000);
		assertTrue(seekBar.getProgress() >= 2000);
		choose(episode, R.id.rewind);
		// Rewinding resets the player's position, the seek bar and the elapsed-time label to the
		// start.
		assertTrue(player.getPosition() < 500);
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(episode, R.id.time_current));
		choose(episode, R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadCancelAndDeleteDoWhatTheySay() throws Exception {
		// An episode whose server holds the second half of the file back until released.
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 on the loopback address picks a free port. The handler declares 2000 bytes, sends
		// 1000, and then waits up to ten seconds on the latch, which keeps the download in
		// progress until the test releases it.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		slow.start();
		try {
			String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/episode.ogg";
			startList();
			// Points episode 0 at the slow server before opening it, so the episode screen uses
			// this URI.
			Podcast27078_PlaylistManager.getCurrentPlaylist().getItem(0).uri = uri;
			Podcast27078_Episode episode = openEpisode(0);
			choose(episode, R.id.download);
			settleUntil(() -> text(episode, R.id.status_text).equals("Downloading"));
			assertEquals("Downloading", text(episode, R.id.status_text));
			// While a download is running, the Download item is hidden.
			assertFalse(menu(episode).findItem(R.id.download).isVisible());
			choose(episode, R.id.cancel_download);
			assertEquals("Download cancelled", text(episode, R.id.status_text));
			// The download is cancelled while only half the file has arrived. Releasing the server
			// afterwards must still leave nothing in the cache and hide the cancel item.
			release.countDown();
			Host.settle(300);
			assertFalse(cache().isInCache(uri));
			assertFalse(menu(episode).findItem(R.id.cancel_download).isVisible());

			// The latch has already been released, so this second download receives all 2000 bytes
			// without pausing. The file length checks that the whole body was kept.
			choose(episode, R.id.download);
			settleUntil(() -> text(episode, R.id.status_text).equals("Downloaded"));
			assertEquals("Downloaded", text(episode, R.id.status_text));
			File file = new File(cache().getCachedFilePath(uri));
			assertEquals(2000, file.length());
			choose(episode, R.id.delete);
			assertEquals("Deleted", text(episode, R.id.status_text));
			assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
			assertFalse(file.exists());
			assertTrue(menu(episode).findItem(R.id.download).isVisible());
		} finally {
			// Counting down again keeps the handler thread from waiting out its ten seconds when
			// the test fails early, and stop(0) closes the server without delay.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void failedDownloadShowsAnErrorAndOffersTheDownloadAgain() {
		startList();
		// The URI names a file the media server answers with 404. The status shows the HTTP error,
		// Download is offered again, and Delete stays hidden because nothing was cached.
		Podcast27078_PlaylistManager.getCurrentPlaylist().getItem(0).uri = RuntimeEnvironment.getApplication().getString(R.string.media_server_url) + "missing.ogg";
		Podcast27078_Episode episode = openEpisode(0);
		choose(episode, R.id.download);
		settleUntil(() -> text(episode, R.id.status_text).startsWith("Error"));
		assertEquals("Error: HTTP 404 Not Found", text(episode, R.id.status_text));
		assertTrue(menu(episode).findItem(R.id.download).isVisible());
		assertFalse(menu(episode).findItem(R.id.delete).isVisible());
	}

	private static AudioService player() {
		// Reaches the player through Host.service with an explicit intent, so tests read its state
		// directly instead of through the screens.
		return (AudioService) Host.service(new Intent(RuntimeEnvironment.getApplication(), AudioService.class));
	}

	private static AudioCacheService cache() {
		// Reaches the cache service the same way, for checking cached files and progress.
		return (AudioCacheService) Host.service(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
	}
}
