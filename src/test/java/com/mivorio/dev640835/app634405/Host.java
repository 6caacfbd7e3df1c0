package com.mivorio.dev640835.app634405;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android system's part under Robolectric: it runs the services that the app starts and binds
 * and stops them as Android does, lets the main thread's time pass, mounts the shared storage,
 * gives each media source a playable length, and starts the audio server stand-in.
 */
final class Host {
	/** How long MediaPlayer takes to prepare a source, and how long every source plays. */
	static final int PREPARE_MILLIS = 50;
	static final int DURATION_MILLIS = 30000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private final java.util.List<Intent> bindIntents = new java.util.ArrayList<Intent>();
	private int startId;
	private int bindsSeen;

	Host() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, PREPARE_MILLIS));
		for (String action : new String[] { AudioService.ACTION_START, AudioService.ACTION_PLAY })
			bindable(new Intent(action, null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
		AudioServer.start();
	}

	private void bindable(Intent intent) {
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(classOf(intent)).onBind(intent));
	}

	private static Class<? extends Service> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/**
	 * Hands each started service its command, then lets the main thread's time pass by the given
	 * milliseconds. Robolectric lists a bind among the started services too: one intent per new bind is
	 * passed over, as a bind starts no command.
	 */
	void step(long millis) {
		int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
		int newBinds = binds - bindsSeen;
		bindsSeen = binds;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if ((newBinds > 0) && isBindIntent(intent)) {
				newBinds--;
				continue;
			}
			Service service = service(classOf(intent));
			boolean stopped = shadowOf(service).isStoppedBySelf();
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
			if (!stopped && shadowOf(service).isStoppedBySelf())
				destroy(service);
		}
		for (Service service : new java.util.ArrayList<Service>(lastStartIds.keySet())) {
			if (shadowOf(service).isStoppedBySelf() && (shadowOf(service).getStopSelfId() == lastStartIds.get(service)))
				destroy(service);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A service that stopped itself after its last command is destroyed, as Android does. */
	private void destroy(Service service) {
		lastStartIds.remove(service);
		services.values().remove(service);
		service.onDestroy();
	}

	private boolean isBindIntent(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent))
				return true;
		}
		return false;
	}

	/** Steps for the given real time, letting the services' threads work while little main-thread time passes. */
	void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step(10);
			Thread.sleep(5);
		}
	}

	/** Steps a tenth of a second at a time until the condition holds; fails after ten seconds of real time. */
	void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			step(100);
			Thread.sleep(5);
		}
	}
}
