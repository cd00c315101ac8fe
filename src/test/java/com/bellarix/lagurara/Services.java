/*
 * Keeps one ServiceController per service class in running, keyed by class name. The constructor
 * creates AudioService and AudioCacheService at once and registers their binders for the three
 * bind actions, so a screen's bindService gets them without a start. run() drains the shadow
 * application's queue of started intents, calls onStartCommand on the matching instance with a
 * rising start id and idles the main looper after each one. runUntil() repeats run() until a
 * condition holds, and destroy() ends and forgets every instance.
 */
package com.bellarix.lagurara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: one instance per service class, created on first
 * start or bind; the screens' binds get that instance's binder; {@link #run()} delivers the intents started so far.
 */
final class Services {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Counts across all services and all run() calls, so the first delivered start gets id 1.
	 */
	private int startId;

	Services() {
		bindable(AudioService.class, "com.example.lagurara.audio.action.START");
		bindable(AudioService.class, "com.example.lagurara.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.example.lagurara.AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		// get(type) creates the service if it does not exist yet, so both AudioService actions
		// receive the binder of the one instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				get(type).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		// Keyed by class name so that the Class.forName lookup in run() finds the same entry as
		// the class literals used in the constructor.
		ServiceController<? extends Service> service = running.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create();
			running.put(type.getName(), service);
		}
		return (T) service.get();
	}

	/** Delivers every intent started so far to its service, then runs the main looper. */
	@SuppressWarnings("unchecked")
	void run() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				// A started component whose class cannot be loaded fails the run with an
				// AssertionError.
				Service service = get((Class<? extends Service>) Class.forName(started.getComponent().getClassName()));
				service.onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Idling after each start lets work posted by one service run before the next intent;
			// services started by that work are picked up by the same loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Also drains the looper when no service was started at all.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys every service it created, as Android does when the process ends. */
	void destroy() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		// Clearing the map means a later get() creates fresh instances.
		running.clear();
	}

	/** Runs the services and the main looper until the condition holds, for work done on other threads. */
	void runUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most 10 seconds, checking the condition after each full run(),
		// and fails with "timed out" if it never holds.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; Thread.sleep(10)) {
			run();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}
}
