package com.mivorio.dev603083.app689680;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache as the screens drive it: AudioCacheService started and bound through the host,
 * downloads from the stand-in media server, its broadcasts received with LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AudioCacheTest {
	private static final String PACKAGE = "com.mivorio.dev603083.app689680.";
	private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
	private static final String FROM_URI = PACKAGE + "extra.FROM_URI";
	private static final String TO_PATH = PACKAGE + "extra.TO_PATH";
	private static final String MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
	private static final String INDEX = "audio_cache.dat";

	private final List<Intent> received = new ArrayList<>();
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// as the podcast screens do: start the service, take the instance its binder gives, load the index
		Intent start = new Intent(PACKAGE + "AudioCache.action.START", null, app, AudioCacheService.class);
		app.startService(start);
		cache = (AudioCacheService) Host.service(start);
		cache.load(INDEX);
		Host.settle(100);
	}

	@Test
	public void downloadAndPlayKeepsTheFileAndStartsPlayback() {
		String uri = Host.mediaServer() + "episode1.ogg";
		PendingIntent play = Podcast27078.createPlayPendingIntent(app, null, 0, "Episode 1", 1);
		Intent download = download(uri);
		download.putExtra(PACKAGE + "extra.AUTOPLAY", true);
		download.putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play);
		app.startService(download);

		Intent downloaded = await("DOWNLOADED", FROM_URI, uri);
		// the autoplay intent was sent and waits for the host to start AudioService with it
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(PACKAGE + "audio.action.PLAY", started.getAction());
		assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		File file = new File(downloaded.getStringExtra(TO_PATH));
		assertEquals(8448, file.length());
		assertFalse(new File(file.getPath() + ".part").exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isInCache(uri));
		assertEquals(file.getPath(), cache.getCachedFilePath(uri));
		// asked again, the kept file answers at once and the service does not go back to the foreground
		assertTrue(cache.download(uri, false));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadErrorsReachTheScreensWithTheirMessage() {
		String page = Host.mediaServer() + "7.html";
		app.startService(download(page));
		String message = await("ERROR", MESSAGE, null).getStringExtra(MESSAGE);
		assertTrue(message, message.contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
		assertFalse(new File(cache.getCachedFilePath(page)).exists());

		String missing = Host.mediaServer() + "no_such_episode.ogg";
		app.startService(download(missing));
		message = await("ERROR", MESSAGE, null).getStringExtra(MESSAGE);
		assertTrue(message, message.contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		// the live stream has no end: only a cancel stops its download
		String live = Host.mediaServer() + "live";
		app.startService(download(live));
		await("DOWNLOADING", FROM_URI, live);
		cache.cancelDownload(live);
		await("STATUS_CHANGE", PACKAGE + "extra.STATUS", "CANCELLED");
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(live));

		// the downloader is free again: the next download completes, and the cancelled one left no file
		String next = Host.mediaServer() + "episode2.ogg";
		app.startService(download(next));
		await("DOWNLOADED", FROM_URI, next);
		String path = cache.getCachedFilePath(live);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(cache.isInCache(live));
	}

	@Test
	public void deleteRemovesTheFile() {
		String uri = Host.mediaServer() + "episode3.ogg";
		app.startService(download(uri));
		File file = new File(await("DOWNLOADED", FROM_URI, uri).getStringExtra(TO_PATH));
		assertTrue(file.exists());

		Intent delete = new Intent(PACKAGE + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra(FROM_URI, uri);
		app.startService(delete);
		assertEquals(file.getPath(), await("DELETED", FROM_URI, uri).getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertFalse(cache.isInCache(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void indexIsSavedAndLoadedBackWithTheScreensOwnIndexMerged() {
		String uri = Host.mediaServer() + "episode1.ogg";
		app.startService(download(uri));
		String path = await("DOWNLOADED", FROM_URI, uri).getStringExtra(TO_PATH);
		// saved when the last download ends
		await("SAVED", AudioCacheService.EXTRA_FILENAME, INDEX);
		// a download finished for the podcast screen's own index, as AudioCacheService hands it on
		String other = Host.mediaServer() + "episode2.ogg";
		Intent mark = new Intent(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
		mark.putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "Podcast27078_cache.dat");
		mark.putExtra(PACKAGE + "extra.KEY", other);
		mark.putExtra(PACKAGE + "extra.PATH", "/cache/episode2.ogg");
		app.startService(mark);
		settleUntil(() -> app.getFileStreamPath("Podcast27078_cache.dat").exists());

		// the next run of the app: a new service, no index in memory
		cache.onDestroy();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.load(INDEX);
		next.preload("Podcast27078_cache.dat");
		await("LOADED", AudioCacheService.EXTRA_FILENAME, INDEX);
		await("LOADED", AudioCacheService.EXTRA_FILENAME, "Podcast27078_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, next.getStatus(uri));
		assertTrue(next.isInCache(uri));
		assertEquals(path, next.getCachedFilePath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, next.getStatus(other));
		assertEquals("/cache/episode2.ogg", next.getCachedFilePath(other));
		// the screen's own index is merged in and deleted
		settleUntil(() -> !app.getFileStreamPath("Podcast27078_cache.dat").exists());
	}

	private static void settleUntil(BooleanSupplier done) {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Host.settle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The request a screen sends when the service is not bound yet. */
	private Intent download(String uri) {
		Intent download = new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra(FROM_URI, uri);
		return download;
	}

	/** Runs the host until the broadcast (with the extra, of the value if given) arrives, at most ten seconds, and takes it. */
	private Intent await(String name, String extra, String value) {
		for (int i = 0; i < 500; i++) {
			for (Intent intent : received) {
				if ((BROADCAST + name).equals(intent.getAction()) && (extra == null
						|| (value == null ? intent.hasExtra(extra) : value.equals(intent.getStringExtra(extra))))) {
					received.remove(intent);
					return intent;
				}
			}
			Host.settle(0);
		}
		throw new AssertionError("no broadcast " + name + ", got " + received);
	}
}
