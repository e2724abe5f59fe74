package com.mivorio.dev603083.app689680;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: it starts and binds the services that the app asks for, as
 * Android does (one instance of each service class), and plays any media source for ten seconds.
 * Tests and the start command run with {@code @Config(shadows = Host.class)}.
 */
@Implements(Instrumentation.class)
public class Host extends ShadowInstrumentation {
	private static final Map<String, Service> services = new HashMap<>();
	private static Application application;
	private static int startId;

	/** The running instance of a service class, created on first use. */
	public static Service service(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			services.clear();
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		return service;
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
		return new ServiceConnectionDataWrapper(intent.getComponent(), service(intent).onBind(intent));
	}

	/** Clears the app's static state, as a new process of the app starts with none. */
	public static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
		ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
		Audio620799_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(Audio620799_PlaylistManager.class, "running", false);
		Podcast27078_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(Podcast27078_PlaylistManager.class, "running", false);
	}

	/** Delivers the services' start commands and the main thread's messages for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				service(intent).onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The app's media server setting: the stand-in media server on this machine. */
	public static String mediaServer() {
		return RuntimeEnvironment.getApplication().getString(R.string.media_server_url);
	}
}
