/*
 * Drives the Audio620799 music screen as a user would under Robolectric, with Host supplying one
 * instance per service: open builds the activity and settles until its list has laid out seven
 * rows. Tests then click views or long-press rows to pick from the track menu, and check view
 * texts, visibilities, colour filters, drawables, toasts, dialogs, shared preferences and the
 * content resolver. click, chooseFromTrackMenu and trackInfo settle the host after acting, so the
 * controls already reflect the audio service's broadcasts when they return. Some tests also open
 * the media server URL from Host.mediaServer themselves, over plain URL streams, to compare with
 * what the screen shows.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music player screen as a user meets it, with the stand-in media server running: the track list, the
 * control buttons following the audio service's broadcasts, shuffle and repeat, the track menu's info dialog
 * and sounds, and the screen's error toasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h900dp")
public class MusicPlayerTest {
	/**
	 * Prefix of the broadcast actions SetRingtoneService answers with; the ringtone test appends
	 * RINGTONE_SET and ERROR.
	 */
	private static final String RINGTONE = "com.mivorio.dev603083.app689680.SetRingtoneService.";

	@Before
	public void resetStatics() {
		Host.reset();
		// Clears DataSource's static state, such as the descriptor transform the track-info test
		// installs, so it cannot reach the next test.
		DataSource.reset();
	}

	/** Starts the screen and waits for its list: the arrays' tracks with the feed expanded. */
	private static Audio620799 open() {
		// setup() takes the activity through create, start and resume so its views exist and its
		// service work is queued.
		Audio620799 screen = Robolectric.buildActivity(Audio620799.class).setup().get();
		// Polls up to 60 settles of 100 ms for seven laid-out rows; the tall screen in @Config
		// lets all seven lay out. It returns anyway after that, so a short list fails in the
		// caller's assertions.
		for (int i = 0; i < 60 && list(screen).getChildCount() < 7; i++) {
			Host.settle(100);
		}
		return screen;
	}

	private static RecyclerView list(Audio620799 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static View row(Audio620799 screen, int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so a
		// position past the visible rows throws here.
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Audio620799 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Audio620799 screen, int id) {
		screen.findViewById(id).performClick();
		Host.settle(200);
	}

	/**
	 * Play and pause swap: while playing, play is GONE and pause VISIBLE; otherwise the reverse.
	 */
	private static void assertControls(Audio620799 screen, String title, String time, String total, boolean playing) {
		assertEquals(title, text(screen, R.id.track_title));
		assertEquals(time, text(screen, R.id.time_current));
		assertEquals(total, text(screen, R.id.time_total));
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until -1; the finally closes the stream even when a read
			// throws.
			for (int b; (b = in.read()) != -1; ) {
				out.write(b);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** Long-presses a row and chooses an item of its menu; returns the item. */
	private static MenuItem chooseFromTrackMenu(Audio620799 screen, int position, int title) {
		// The long press must be handled; the menu then shows as a framework AlertDialog whose
		// list items are the MenuItems.
		assertTrue(row(screen, position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItemAtPosition(i);
			// Items are matched by their title string, so a renamed string resource changes what
			// is found.
			if (item.getTitle().toString().equals(screen.getString(title))) {
				// performItemClick with no view, position i and id 0 fires the dialog's item
				// listener as a tap would.
				items.performItemClick(null, i, 0);
				Host.settle(100);
				return item;
			}
		}
		throw new AssertionError("no " + screen.getString(title));
	}

	/** Chooses Track info on a row and waits for the dialog; returns the texts of its shown rows. */
	private static List<String> trackInfo(Audio620799 screen, int position) {
		chooseFromTrackMenu(screen, position, R.string.audio_context_menu_track_info);
		// The info dialog is the support AlertDialog, a different class from the framework dialog
		// holding the menu, so the loop cannot stop on the menu itself; up to 50 settles.
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()); i++) {
			Host.settle(100);
		}
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> shown = new ArrayList<>();
		// Six fields in this order: title, artist, album, year, shoutcast, description; a hidden
		// field goes into the list as null.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Android prepares a kept dialog on each show, Robolectric only when it creates it: let it create it anew
		screen.removeDialog(shadowOf(screen).getLastShownDialogId());
		return shown;
	}

	@Test
	public void theListShowsEveryKindOfTrackAndATapPlaysOne() {
		// the app's last run ended while it was refreshing the list
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		Audio620799 screen = open();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(screen, i).findViewById(R.id.track_row_title)).getText().toString());
		}
		// two assets, the remote file, the live stream, and the feed's three episodes in its place
		assertEquals(Arrays.asList("A440 Tone", "C Chime", "Remote Song", "Live Stream", "Episode 3: Six Seconds",
				"Episode 2: Five Seconds", "Episode 1: Four Seconds"), titles);

		row(screen, 2).performClick();
		Host.settle(200);
		// Host keeps one instance per service class, so this is the very service the screen bound.
		AudioService service = (AudioService) Host.service(new Intent(screen, AudioService.class));
		assertEquals(Host.mediaServer() + "remote_song.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		// Total 0:10 comes from the ten-second length Host's media player gives every source.
		assertControls(screen, "Remote Song", "0:00", "0:10", true);

		// leave the screen and come back: the playing track stays the current row and Next goes on from it
		Audio620799 again = open();
		assertTrue(((TextView) row(again, 2).findViewById(R.id.track_row_status)).getText().toString().contains("Playing"));
		// Next moves on from the playing row 2 to row 3.
		click(again, R.id.next);
		assertEquals("Live Stream", text(again, R.id.track_title));
	}

	@Test
	public void theButtonsDriveTheServiceAndTheControlsFollowItsBroadcasts() {
		Audio620799 screen = open();
		assertControls(screen, screen.getString(R.string.no_track), "0:00", "0:00", false);
		// Play with no track chosen starts the first row.
		click(screen, R.id.play);
		assertControls(screen, "A440 Tone", "0:00", "0:10", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// 3500 ms shows as 0:03, minutes and whole seconds.
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertControls(screen, "A440 Tone", "0:03", "0:10", false);
		// the paused time blinks
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		// Samples the time view's visibility four times, 500 ms apart; both VISIBLE and INVISIBLE
		// must be seen.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));

		click(screen, R.id.next);
		assertControls(screen, "C Chime", "0:00", "0:10", true);
		click(screen, R.id.prev);
		assertControls(screen, "A440 Tone", "0:00", "0:10", true);
		click(screen, R.id.stop);
		// Stop empties the title and puts the time back to 0:00.
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(((AudioService) Host.service(new Intent(screen, AudioService.class))).isStopped());
	}

	@Test
	public void shuffleAndRepeatButtonsToastTintAndAreSaved() {
		Audio620799 screen = open();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The inactive tint is read off shuffle while it is off, the active one off the play
		// button; they must differ for the later checks to mean anything.
		PorterDuffColorFilter inactive = (PorterDuffColorFilter) shuffle.getColorFilter();
		PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(active, inactive);
		// The screen saves both modes in this preferences file, as enum names.
		SharedPreferences saved = screen.getSharedPreferences("com.mivorio.dev603083.app689680.AudioActivity", Context.MODE_PRIVATE);
		AudioService service = (AudioService) Host.service(new Intent(screen, AudioService.class));

		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());
		assertEquals("SEQUENTIAL", saved.getString("PLAYLIST_MODE", null));

		// off, one track, all tracks, off
		Object[][] cycle = {{R.string.repeating_current_song, Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp, active},
				{R.string.repeating_all_songs, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp, active},
				{R.string.repeat_is_off, Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp, inactive}};
		for (Object[] step : cycle) {
			click(screen, R.id.indicator_repeat);
			assertEquals(screen.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
			assertEquals(step[1].toString(), saved.getString("REPEAT_MODE", null));
			assertEquals(step[1], service.getRepeatMode());
			// getCreatedFromResId tells which icon resource the button's drawable was made from.
			assertEquals(step[2], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(step[3], repeat.getColorFilter());
		}

		// a new screen shows the saved modes
		click(screen, R.id.indicator_shuffle);
		click(screen, R.id.indicator_repeat);
		Audio620799 next = open();
		assertEquals(active, ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
		ImageButton nextRepeat = (ImageButton) next.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(nextRepeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrARemoteFile() throws Exception {
		Audio620799 screen = open();
		// the host reads no tags: it gives these for the C Chime asset (known by its offset) and the remote file
		long offset;
		try (AssetFileDescriptor chime = screen.getAssets().openFd("Audio620799/chime_c523.ogg")) {
			// The asset's start offset inside the package file identifies it: the transform below
			// turns any descriptor plus start into the key "asset@<start>".
			offset = chime.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// The remote file is keyed by its URL, with no transform.
		ShadowMediaMetadataRetriever.addMetadata(Host.mediaServer() + "remote_song.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Remote Album");

		// Only the tags registered above show: C Chime has artist and year, no album; the
		// description comes from the track itself.
		assertEquals(Arrays.asList("C Chime", "Chime Artist", null, "2024", null,
				"A three-second plucked C, played from the app."), trackInfo(screen, 1));
		assertEquals(Arrays.asList("Remote Song", null, "Remote Album", null, null,
				"A four-second tone on the media server."), trackInfo(screen, 2));
		// a track without tags shows just its title and description
		assertEquals(Arrays.asList("A440 Tone", null, null, null, null,
				"A three-second 440 Hz tone, played from the app."), trackInfo(screen, 0));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServersListenerFigures() throws Exception {
		Audio620799 screen = open();
		// two listeners from one address while the dialog is asked for
		InputStream[] listeners = {new URL(Host.mediaServer() + "live").openStream(), new URL(Host.mediaServer() + "live").openStream()};
		try {
			for (InputStream listener : listeners) {
				// Each stream is read once so both connections are open on the server before the
				// dialog is asked for.
				listener.read(new byte[1024]);
			}
			List<String> shown = trackInfo(screen, 3);
			String page;
			// Read after the dialog; the \A delimiter makes the whole response one token.
			try (Scanner in = new Scanner(new URL(Host.mediaServer() + "7.html").openStream(), "UTF-8")) {
				page = in.useDelimiter("\\A").next();
			}
			// current, status, peak, max, unique listeners, bitrate, song
			String[] figures = page.replaceAll(".*<body>|</body>.*", "").split(",", 7);
			int[] n = new int[6];
			for (int i = 0; i < 6; i++) {
				n[i] = Integer.parseInt(figures[i]);
			}
			// At least the two streams opened here, and fewer unique listeners than current ones
			// since both share one address.
			assertTrue(page, n[0] >= 2 && n[4] < n[0]);
			String endl = System.getProperty("line.separator");
			// Title row is the title, a blank line and the song; the shoutcast row joins status,
			// listeners, peak, max and bitrate with the platform line separator.
			assertEquals(Arrays.asList("Live Stream" + endl + endl + figures[6], null, null, null,
					screen.getString(R.string.metadata_status_online) + endl
							+ screen.getString(R.string.metadata_current_listeners, n[0], n[4]) + endl
							+ screen.getString(R.string.metadata_peak_listeners, n[2]) + endl
							+ screen.getString(R.string.metadata_max_listeners, n[3]) + endl
							+ screen.getString(R.string.metadata_bitrate, n[5]),
					"A live stream that loops a rising tone."), shown);
		} finally {
			for (InputStream listener : listeners) {
				listener.close();
			}
		}
	}

	@Test
	public void setAsRingtoneCopiesTheTrackAndAnswersRingtoneSet() throws Exception {
		Audio620799 screen = open();
		// External storage reads as mounted so the ringtone copy can proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);

		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS errored, choosing Set as ringtone must first ask for that
		// permission.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

		chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_ringtone);
		// first the app asks leave to modify system settings, through the system's screen
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		Intent system = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
		// The system settings screen is opened for this app's package only.
		assertEquals("package:" + screen.getPackageName(), system.getDataString());
		assertTrue(answers.isEmpty());
		// The op becomes allowed before the result arrives; RINGTONE_SET is then expected even
		// though the result code is RESULT_CANCELED.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(system, Activity.RESULT_CANCELED, null);
		// Waits up to 30 settles of 100 ms for the service's answer.
		for (int i = 0; i < 30 && answers.isEmpty(); i++) {
			Host.settle(100);
		}
		// no storage permission asked on this Android version
		assertNull(shadowOf(screen).getLastRequestedPermission());
		// Exactly one answer, and no ERROR.
		assertEquals(Arrays.asList(RINGTONE + "RINGTONE_SET"), answers);
		// the ringtone setting names a media store entry (Robolectric's own) that holds the track
		Uri entry = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
		assertTrue(String.valueOf(entry), entry.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		// The first insert into the content resolver is the media store row: ringtone set, alarm
		// not, titled with the track's title.
		ContentValues values = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Arrays.asList(true, false, "C Chime"), Arrays.asList(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
				values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM), values.getAsString(MediaStore.MediaColumns.TITLE)));
		// The media store entry holds the asset's exact bytes.
		assertArrayEquals(bytes(screen.getAssets().open("Audio620799/chime_c523.ogg")),
				bytes(screen.getContentResolver().openInputStream(entry)));
	}

	@Test
	public void withoutAPlaylistOrWithABadItemTheScreenSaysSo() {
		Audio620799 screen = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the live stream cannot be a sound
		MenuItem alarm = chooseFromTrackMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		MenuItem share = chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_share);
		// the same menu items for a row the list no longer holds
		for (MenuItem item : new MenuItem[] {share, alarm}) {
			// Only the group id, which picks the action, is copied; id 7 is one past the last of
			// the seven rows, and the screen answers with error_could_not_get_selected_item.
			RoboMenuItem gone = new RoboMenuItem(7);
			gone.setGroupId(item.getGroupId());
			screen.onContextItemSelected(gone);
			assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		}

		// a screen whose list is not loaded yet
		Audio620799 empty = Robolectric.buildActivity(Audio620799.class).setup().get();
		for (MenuItem item : new MenuItem[] {share, alarm}) {
			// Id 0 this time: even the first row gives error_no_playlist when there is no list.
			RoboMenuItem first = new RoboMenuItem(0);
			first.setGroupId(item.getGroupId());
			// Reset so the latest toast can only come from this call.
			ShadowToast.reset();
			empty.onContextItemSelected(first);
			assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		}
		// Next and Previous on the unloaded screen show the same no-playlist toast.
		for (int button : new int[] {R.id.next, R.id.prev}) {
			ShadowToast.reset();
			empty.findViewById(button).performClick();
			assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		}
	}
}
