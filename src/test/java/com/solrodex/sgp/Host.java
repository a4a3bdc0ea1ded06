/*
 * Helpers shared by the tests and SgpStart: prepare starts PlatformServer and fixes the Android
 * ID, the storage state and the notification permission; settle drives the main looper until the
 * app starts another activity. startScreen and newPlayer chain these to reach the web view, and
 * open builds whatever activity an intent names. Each test calls prepare before launching
 * anything.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import sgpstub.PlatformServer;

/** The host's part, shared by the start and the tests: the device and the app's looper. */
public final class Host {

	/**
	 * Fixed value written to Settings.Secure, so every run sees the same device.
	 */
	public static final String ANDROID_ID = "5a9c0f3e1b7d2468";

	private Host() {
	}

	/** Starts the platform stand-in and sets up a device as Robolectric leaves it unset. */
	public static void prepare() {
		PlatformServer.start();
		// The device's own id and mounted storage, which every device has.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A user who allows notifications, so no permission dialog stops the launch.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/** Runs the app's looper and background requests until it opens another activity or goes quiet. */
	public static Intent settle() {
		// At most 40 rounds, each running 250 ms of looper time and then sleeping 50 ms of real
		// time for background threads: about 10 s of looper time and 2 s of real waiting before
		// null is returned.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// Robolectric removes the intent it returns here, so each started activity is reported
			// only once.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling.
				Thread.currentThread().interrupt();
			}
		}
		return null;
	}

	/** The splash, the opening movie to its end on a new device, then the start screen the web view opens with. */
	public static SgpWebviewActivity startScreen(Intent intent) throws ClassNotFoundException {
		Activity activity = Robolectric.buildActivity(SgpSplashActivity.class, intent).setup().get();
		// Each round follows the next intent or, when the app went quiet, ends the movie by hand
		// and settles again; if still nothing starts, open receives null and throws.
		while (!(activity instanceof SgpWebviewActivity)) {
			Intent next = settle();
			if (next == null) {
				shadowOf((VideoView) activity.findViewById(R.id.movieVideoView)).getOnCompletionListener().onCompletion(null);
				next = settle();
			}
			activity = open(next);
		}
		return (SgpWebviewActivity) activity;
	}

	/** A new player: the launcher start, the new-account start button; the game page. */
	public static SgpWebviewActivity newPlayer() throws ClassNotFoundException {
		SgpWebviewActivity activity = startScreen(new Intent(Intent.ACTION_MAIN));
		// Runs the looper before the click, so the start screen's pending work is done.
		settle();
		activity.findViewById(R.id.t).performClick();
		settle();
		return activity;
	}

	/** Opens the activity an intent names, as the system would. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		// Loads the class named in the intent's component and takes it through the full lifecycle
		// with setup(); the intent must name its component explicitly.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}
}
