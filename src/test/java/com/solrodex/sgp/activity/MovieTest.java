/*
 * Tests SgpMovieActivity: that the splash opens it with the raw opening video, that a tap skips to
 * the web view only once, and what the end of the movie does when the movie was started for a
 * result compared with when it is shown to a device that already has an id. setUp prepares the
 * device and resets the server before each test.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;

import R.DeviceUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
	}

	/** The splash opens the opening movie from raw; a tap skips it to the web view, once. */
	@Test
	public void touchOpensWebView() throws Exception {
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		// The intent the splash started is opened here as the movie activity.
		SgpMovieActivity movie = (SgpMovieActivity) Host.open(Host.settle());
		VideoView video = movie.findViewById(R.id.movieVideoView);
		assertEquals("android.resource://com.solrodex.sgp/" + R.raw.opening, shadowOf(video).getVideoPath());

		long now = SystemClock.uptimeMillis();
		// A full tap is a down and an up at the same point, 50 ms apart.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent next = Host.settle();
		assertEquals(SgpWebviewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(movie.isFinishing());
		// A second settle that starts nothing shows the tap opened the web view only once.
		assertNull(Host.settle());
	}

	/** The end of the movie: request_code 1 only closes; an existing id keeps the movie open. */
	@Test
	public void completionRules() throws Exception {
		SgpApplication app = SgpApplication.getInstance(RuntimeEnvironment.getApplication());
		app.getOrCreateDeviceUser();
		// The result intent is built from a splash that is created but never set up.
		SgpMovieActivity asked = Robolectric.buildActivity(SgpMovieActivity.class, SgpMovieActivity.createResultIntent(
				Robolectric.buildActivity(SgpSplashActivity.class).get())).setup().get();
		shadowOf((VideoView) asked.findViewById(R.id.movieVideoView)).getOnCompletionListener().onCompletion(null);
		assertNull(Host.settle());
		assertTrue(asked.isFinishing());

		// A device user for this device's hashed Android ID with term1 and auth1 counts as an
		// existing id.
		app.setDeviceUser(new DeviceUser(app.getAndroidIdHash(), "sgp001", "term1", "auth1", "", "", 0));
		SgpMovieActivity existing = Robolectric.buildActivity(SgpMovieActivity.class).setup().get();
		shadowOf((VideoView) existing.findViewById(R.id.movieVideoView)).getOnCompletionListener().onCompletion(null);
		assertNull(Host.settle());
		// Unlike the request case it does not finish, and neither case starts an activity.
		assertFalse(existing.isFinishing());
	}
}
