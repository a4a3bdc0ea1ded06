/*
 * Tests the launch path through SgpSplashActivity against PlatformServer on the local machine. A
 * new device is looked up at deviceuser/get and sent to the movie; an existing device, registered
 * by posting to the server's create and deviceuser/set, goes to the web view, and a push start
 * adds the my-page URL. It also checks the push token registration, the notification channel, the
 * error dialog, maintenance, and two DeviceUserService requests kept apart. setUp resets the
 * server and Adjust's recorded calls, so tests share no state.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.SgpApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import R.DeviceUser;
import R.DeviceUserService;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Path the push-token registration posts to; tokenSent polls the server for a body received
	 * there.
	 */
	private static final String TOKEN_PATH = "/gs/api/device_token_regist/";

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
		Adjust.recorded.clear();
	}

	/** A new device is asked for at deviceuser/get, gets the channel, sends its push token, and sees the movie. */
	@Test
	public void launchNewDevice() throws Exception {
		// Read before the launch so it can be compared with what the splash sends.
		String androidId = SgpApplication.getInstance(RuntimeEnvironment.getApplication()).getAndroidIdHash();
		ActivityController<SgpSplashActivity> splash = launch(new Intent());
		// A single settle is enough here: the splash asks the server and starts the movie.
		Intent next = Host.settle();

		assertEquals(SgpMovieActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// received returns the body the server got on that path, here JSON.
		JSONObject asked = new JSONObject(PlatformServer.received("/deviceuser/get"));
		assertEquals(androidId, asked.getString("androidId"));
		assertEquals("sgp001", asked.getString("appId"));
		NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("sgp_notification");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		// The token goes out at once, before any account exists: with an empty auth code.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		String sent = tokenSent();
		assertTrue(sent, sent.contains("registrationId=" + token));
		// Both forms fit an empty value: authCode= is followed by & unless it is the last field of
		// the form body.
		assertTrue(sent, sent.contains("authCode=&") || sent.endsWith("authCode="));
		// Adjust records each call as text, so the token must also have reached it as a push
		// token.
		assertTrue(Adjust.recorded.contains("pushToken " + token));
	}

	/** An existing device opens the web view; a start from a push opens the my-page URL; its token reaches its account. */
	@Test
	public void launchExistingDevice() throws Exception {
		// Creates the account by posting straight to the server, outside the app; the authCode and
		// termId in its entry are the ones used from here on.
		JSONObject account = new JSONObject(post("gs/api/create/", "termId=")).getJSONObject("entry");
		String authCode = account.getString("authCode");
		String termId = account.getString("termId");
		// deviceuser/set ties this device's hashed Android ID to that account, so the splash finds
		// an existing user.
		JSONObject user = new JSONObject().put("androidId", SgpApplication.getInstance(RuntimeEnvironment.getApplication()).getAndroidIdHash())
				.put("appId", "sgp001").put("termId", termId).put("authCode", authCode);
		post("deviceuser/set", user.toString());

		launch(new Intent());
		Intent plain = Host.settle();
		assertEquals(SgpWebviewActivity.class.getName(), plain.getComponent().getClassName());
		assertFalse(plain.hasExtra("url"));
		// Only waits for the registration; the check reads the account record, where the server
		// keeps the token under the auth code.
		tokenSent();
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
				new JSONObject(PlatformServer.account(authCode)).getString("registrationId"));

		launch(new Intent().putExtra("from", "push"));
		Intent fromPush = Host.settle();
		assertEquals(SgpWebviewActivity.class.getName(), fromPush.getComponent().getClassName());
		// The push URL carries the auth code as opensocial_owner_id, the terminal id, and market
		// type 2, the value postPayment also sends.
		assertEquals("http://127.0.0.1:18080/gs/mypage/?opensocial_owner_id=" + authCode + "&sgp_term_id=" + termId + "&sgp_market_type=2",
				fromPush.getStringExtra("url"));
		// The push start's from extra is passed on as the text Starting from FCM.
		assertEquals("Starting from FCM", fromPush.getStringExtra("from"));
	}

	/** deviceuser/get errors: 555 (maintenance) goes on to the next screen; any other shows device_user_error and OK closes the splash. */
	@Test
	public void deviceUserErrors() throws Exception {
		// Only the next deviceuser/get fails, with 500.
		PlatformServer.failNext("/deviceuser/get", 500);
		ActivityController<SgpSplashActivity> failed = launch(new Intent());
		// null: no activity starts while the error dialog waits.
		assertNull(Host.settle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ユーザー情報の取得に失敗しました。", shadowOf(dialog).getMessage().toString());
		assertFalse(failed.get().isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, so idle runs it before the finishing
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failed.get().isFinishing());

		// In maintenance the launch goes on to the movie, as for a new device.
		PlatformServer.setMaintenance(true);
		launch(new Intent());
		Intent next = Host.settle();
		assertEquals(SgpMovieActivity.class.getName(), next.getComponent().getClassName());

		// two requests on one service: each answer reaches its own caller
		PlatformServer.setMaintenance(false);
		// Both requests start before settle runs, so they are in flight together on one service.
		DeviceUserService service = new DeviceUserService(RuntimeEnvironment.getApplication());
		List<String> answers = new ArrayList<>();
		for (String id : new String[] {"a1", "b1"}) {
			service.getDeviceUser(new DeviceUserService.DeviceUserCallback() {
				@Override
				public void onSuccess(DeviceUser result) {
					answers.add(id + "=" + result.getAndroidId());
				}

				@Override
				public void onError(int status) {
					answers.add(id + ":" + status);
				}
			}, new DeviceUser(id, "sgp001", "", "", "", "", 0));
		}
		Host.settle();
		// Compared as a set because the completion order is not fixed; each id must come back to
		// the callback that asked for it, a1=a1 and never a1=b1.
		assertEquals(Set.of("a1=a1", "b1=b1"), new HashSet<>(answers));
	}

	private static ActivityController<SgpSplashActivity> launch(Intent intent) {
		// Makes every launch look like the launcher's; extras set by the caller stay.
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(SgpSplashActivity.class, intent).setup();
	}

	/** Waits for the push registration's background request and returns what it sent. */
	private static String tokenSent() throws InterruptedException {
		// Up to 100 rounds of idle plus a 50 ms sleep, about 5 s, since the request runs in the
		// background.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String sent = PlatformServer.received(TOKEN_PATH);
			if (sent != null) {
				return sent;
			}
			Thread.sleep(50);
		}
		// Fails the test rather than returning null.
		throw new AssertionError("no device_token_regist");
	}

	private static String post(String path, String body) throws Exception {
		// Posts the raw body straight to the local server and returns its reply as text; an error
		// status makes getInputStream throw.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
