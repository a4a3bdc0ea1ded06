/*
 * Tests that the INSTALL_REFERRER broadcast passes its referrer string on to Adjust. The test then
 * checks that SgpInstallActivity chooses its next screen by whether a device user is set:
 * SgpMovieActivity for a new id, SgpWebviewActivity once setDeviceUser has stored one.
 */
package com.solrodex.sgp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import R.DeviceUser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InstallReferralTest {

	/** The referrer broadcast reaches Adjust; after install the movie opens for a new id, else the web view. */
	@Test
	public void referrerAndOpenAfterInstall() throws Exception {
		Host.prepare();
		PlatformServer.reset();
		// Clearing the list first means the contains check sees only this broadcast's entry.
		Adjust.recorded.clear();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=store&utm_medium=banner"));
		// Idling delivers the broadcast to its receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Adjust.recorded.toString(), Adjust.recorded.contains("referrer utm_source=store&utm_medium=banner"));

		// The app has started (splash, then the movie, whose base activity makes the offerwall tracker).
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		// Host.settle returns the intent the splash started, and Host.open opens it, which takes
		// the app through its first launch before the install screen is checked.
		Host.open(Host.settle());
		assertEquals(SgpMovieActivity.class.getName(), openAfterInstall().getComponent().getClassName());

		SgpApplication app = SgpApplication.getInstance(RuntimeEnvironment.getApplication());
		// A DeviceUser built from the device's Android id hash and fixed ids is enough to send the
		// install screen to the web view instead of the movie.
		app.setDeviceUser(new DeviceUser(app.getAndroidIdHash(), "sgp001", "term1", "auth1", "", "", 0));
		assertEquals(SgpWebviewActivity.class.getName(), openAfterInstall().getComponent().getClassName());
	}

	/**
	 * The started intent is read before idling, and advancing the clock 10 ms runs work posted
	 * with a short delay, so isFinishing can be checked. Each call consumes the started intent, so
	 * a second call sees only its own.
	 */
	private static Intent openAfterInstall() {
		Activity install = Robolectric.buildActivity(SgpInstallActivity.class).setup().get();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(install.isFinishing());
		return next;
	}
}
