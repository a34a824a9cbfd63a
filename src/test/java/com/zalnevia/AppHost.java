/*
 * Shared Robolectric helpers for setting up the app's environment and letting time pass on the
 * main thread. startServer has to run before any activity is built. It resets static state that an
 * earlier test left in this JVM, replaces the previous PublisherServer and publishes the new base
 * URL as a system property. settleUntil alternates 50 ms of looper time with 50 ms of real sleep,
 * so background threads answering HTTP calls can finish. settle and tap are built on it.
 */
package com.zalnevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.peldelor.slovenskenovice.R;
import com.zalnevia.base.Issue;
import com.zalnevia.billing.ResponseHandler;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.server.standin.PublisherServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the host does for the app in the start and in tests: the server and the main looper. */
public final class AppHost {

	/**
	 * Kept across tests in the JVM so the next startServer can stop the previous server before
	 * binding another.
	 */
	static PublisherServer server;

	private AppHost() {
	}

	/**
	 * Starts the publisher server stand-in on a free port and points the app at it, and lets the
	 * media player play the notification sound, as a device does. A process holds one
	 * application; tests share the JVM, so the singletons of the last one are dropped.
	 */
	public static PublisherServer startServer() throws Exception {
		for (Class<?> c : new Class<?>[] {ZalneviaServer.class, DownloadManager.class, Issue.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Final fields cannot be set this way and primitive fields cannot hold null, so
				// only static reference fields are reset to null.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The observer list is emptied in place rather than replaced, so responses no longer reach
		// observers registered in earlier tests.
		Field observers = ResponseHandler.class.getDeclaredField("sObservers");
		observers.setAccessible(true);
		((List<?>) observers.get(null)).clear();
		OpenHelperManager.setHelper(null);
		if (server != null) {
			server.stop();
		}
		server = PublisherServer.start(0);
		System.setProperty("zalnevia.server.url", server.getBaseUrl());
		// Describes the sound's resource URI as a 300 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.notification_sound), new ShadowMediaPlayer.MediaInfo(300, 0));
		return server;
	}

	/** Runs the main looper, as time passes, for the given milliseconds. */
	public static void settle(long millis) {
		settleUntil(() -> false, millis);
	}

	/** Runs the main looper until the condition holds; false when it timed out. */
	public static boolean settleUntil(BooleanSupplier done, long timeoutMillis) {
		// The deadline is wall-clock time. Each pass advances the looper 50 ms and then sleeps 50
		// ms, so a 20000 ms timeout gives at most about 10 s of looper time.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// After the deadline, idle runs the tasks already due without advancing the clock, and the
		// condition gets one last check.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** A finger down and up on the visible centre of the view, then the main looper runs. */
	public static void tap(Activity a, View v) {
		Rect r = new Rect();
		// Fails when no part of the view is visible on screen.
		assertTrue(v.getGlobalVisibleRect(r));
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
		settle(500);
	}
}
