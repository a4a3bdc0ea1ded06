/*
 * Covers SgpWebviewActivity's two start screens: the new-account screen, which creates a player on
 * the game server, and the continue screen for a device that already has one. Each test starts the
 * activity with Host.startScreen or Host.newPlayer. It taps buttons through tap, which settles and
 * returns the next started Intent, and answers dialogs through answer. Server outcomes are
 * arranged beforehand with PlatformServer's failNext, setRestricted and setMinimumBuild. setUp
 * also clears any Facebook access token and the record of killed processes, since several paths
 * end by killing the process.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.facebook.AccessToken;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import sgpstub.PlatformServer;

/** The new-account and continue screens of SgpWebviewActivity, with and without Facebook. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * The game server base on loopback port 18080; expected page URLs are this plus top/ or
	 * mypage/ and the player's query.
	 */
	private static final String GS = "http://127.0.0.1:18080/gs/";

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
		// A token left from an earlier test would send the Facebook buttons down another path.
		AccessToken.setCurrentAccessToken(null);
		ShadowProcess.clearKilledProcesses();
	}

	/** Start button -> create -> deviceuser/set -> the game page; the ids go to the record file. */
	@Test
	public void newAccount() throws Exception {
		SgpWebviewActivity activity = Host.newPlayer();
		SgpApplication app = SgpApplication.getInstance(activity);
		String auth = app.getAuthCode();
		String term = app.getTermId();
		// create is posted with marketType=2, then the device user is stored under the Android id
		// hash and app id sgp001 with the new auth code.
		assertTrue(PlatformServer.received("/gs/api/create/").contains("marketType=2"));
		assertTrue(PlatformServer.deviceUser(app.getAndroidIdHash(), "sgp001").contains("\"authCode\":\"" + auth + "\""));
		assertEquals(GS + "top/?opensocial_owner_id=" + auth + "&sgp_term_id=" + term + "&sgp_market_type=2", page(activity));
		// The top page request carries the app's user agent in the X-SOL-UA header.
		assertEquals(SgpUtility.getUserAgent(activity), shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-SOL-UA"));
		// The record file holds the term id on its first line, then package=authCode and two tabs:
		// the Google id and Facebook id fields are empty.
		assertEquals(term + "\ncom.solrodex.sgp=" + auth + "\t\t\n", SgpUtility.readFile(activity, null, false));
	}

	/** showError: 404, 432, 434 go back to the start screen, 433 asks for a Google account, others and 0 exit. */
	@Test
	public void newAccountErrors() throws Exception {
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		// statuses[i] pairs with messages[i]: each one shows its message, and after OK the start
		// button t is still there, so the same activity takes the next tap.
		int[] statuses = {404, 432, 434};
		int[] messages = {R.string.o, R.string.p, R.string.w};
		for (int i = 0; i < statuses.length; i++) {
			PlatformServer.failNext("/gs/api/create/", statuses[i]);
			tap(activity, R.id.t);
			assertEquals(activity.getString(messages[i]), answer(AlertDialog.BUTTON_POSITIVE));
			assertNotNull(activity.findViewById(R.id.t));
		}
		PlatformServer.failNext("/gs/api/create/", 433);
		tap(activity, R.id.t);
		// 433 shows z; after OK the activity starts SgpOauthActivity with requestCode extra 2, and
		// the process stays alive.
		assertEquals(activity.getString(R.string.z), answer(AlertDialog.BUTTON_POSITIVE));
		Intent oauth = Host.settle();
		assertEquals(SgpOauthActivity.class.getName(), oauth.getComponent().getClassName());
		assertEquals(2, oauth.getIntExtra("requestCode", 0));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity = Host.startScreen(new Intent());
		PlatformServer.failNext("/gs/api/create/", 500);
		tap(activity, R.id.t);
		// 500 shows B with the suffix GS500, and OK kills the process.
		assertEquals(activity.getString(R.string.B) + "\nCODE:GS500", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		activity = Host.startScreen(new Intent());
		// Status 0 first brings a connectionError dialog, answered with the negative button, then
		// y with GS000; the status appears as three digits.
		PlatformServer.failNext("/gs/api/create/", 0);
		tap(activity, R.id.t);
		assertEquals(activity.getString(R.string.connectionError), answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(activity.getString(R.string.y) + "\nCODE:GS000", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** The continue screen's apps, top and my page buttons, and the start from a push. */
	@Test
	public void continueAccount() throws Exception {
		// newPlayer leaves a created account and record file, so the later startScreen shows the
		// continue screen.
		SgpApplication app = SgpApplication.getInstance(Host.newPlayer());
		String query = "?opensocial_owner_id=" + app.getAuthCode() + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2";
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		// Button u opens the apps URL with ACTION_VIEW.
		Intent apps = tap(activity, R.id.u);
		assertEquals(Intent.ACTION_VIEW, apps.getAction());
		assertEquals("http://127.0.0.1:18080/apps/", apps.getDataString());
		tap(activity, R.id.z);
		// Button z first calls get with the stored auth code, then loads top with the same query a
		// new account gets.
		assertTrue(PlatformServer.received("/gs/api/get/").contains("authCode=" + app.getAuthCode()));
		assertEquals(GS + "top/" + query, page(activity));

		activity = Host.startScreen(new Intent());
		tap(activity, R.id.y);
		assertEquals(GS + "mypage/" + query, page(activity));

		// A start with extra from=push goes to mypage with no tap; settle lets the background work
		// finish.
		activity = Host.startScreen(new Intent().putExtra("from", "push"));
		Host.settle();
		assertEquals(GS + "mypage/" + query, page(activity));
	}

	/** A restricted user gets the restriction message and 499 the update dialog; both end the app. */
	@Test
	public void continueRestrictedOrOutdated() throws Exception {
		SgpApplication app = SgpApplication.getInstance(Host.newPlayer());
		PlatformServer.setRestricted(app.getAuthCode(), true);
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		tap(activity, R.id.z);
		// A restricted player is stopped before any web view is made.
		assertNull(activity.webView);
		assertEquals(activity.getString(R.string.x), answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		PlatformServer.setRestricted(app.getAuthCode(), false);
		// A minimum build of 2 is above the app's build 1, so the update dialog titled SGP
		// appears; OK starts the Play store page for this package.
		PlatformServer.setMinimumBuild(2);
		activity = Host.startScreen(new Intent());
		tap(activity, R.id.y);
		assertEquals("SGP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.I), answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("https://play.google.com/store/apps/details?id=com.solrodex.sgp", Host.settle().getDataString());
	}

	/** Facebook on the new-account screen: get -> 404 -> create with the Facebook id. */
	@Test
	public void facebookSignIn() throws Exception {
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		// The third argument, fb1, is what the requests carry as facebookId.
		AccessToken.setCurrentAccessToken(new AccessToken("token1", "100000000000001", "fb1"));
		tap(activity, R.id.sgpCreateFBbtn);
		assertTrue(PlatformServer.received("/gs/api/get/").contains("facebookId=fb1"));
		// get runs first with the Facebook id; after its 404, create is posted with the same id.
		assertTrue(PlatformServer.received("/gs/api/create/").contains("facebookId=fb1"));
		SgpApplication app = SgpApplication.getInstance(activity);
		String auth = app.getAuthCode();
		assertTrue(PlatformServer.account(auth).contains("\"facebook_id\":\"fb1\""));
		assertEquals(GS + "top/?opensocial_owner_id=" + auth + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2", page(activity));
		// The server stores the id as facebook_id, and the record file's last field becomes fb1.
		assertTrue(SgpUtility.readFile(activity, null, false).endsWith("=" + auth + "\t\tfb1\n"));
	}

	/** Facebook on the continue screen: 404 links the stored account; another account asks to switch (not when restricted). */
	@Test
	public void facebookLinkOrSwitch() throws Exception {
		SgpApplication app = SgpApplication.getInstance(Host.newPlayer());
		String first = app.getAuthCode();
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		AccessToken.setCurrentAccessToken(new AccessToken("token2", "100000000000001", "fb2"));
		tap(activity, R.id.sgpGetFBbtn);
		// On the continue screen, a 404 for fb2 links fb2 to the stored player through
		// /gs/api/link/ and opens that player's page.
		assertTrue(PlatformServer.received("/gs/api/link/").contains("authCode=" + first));
		assertTrue(PlatformServer.account(first).contains("\"facebook_id\":\"fb2\""));
		assertTrue(page(activity).contains("owner_id=" + first));

		// fb3 belongs to a player made elsewhere, so get finds a different account and the app
		// asks to switch.
		String other = createElsewhere("facebookId=fb3");
		activity = Host.startScreen(new Intent());
		AccessToken.setCurrentAccessToken(new AccessToken("token3", "100000000000001", "fb3"));
		tap(activity, R.id.sgpGetFBbtn);
		assertEquals(activity.getString(R.string.K), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.j), answer(AlertDialog.BUTTON_NEGATIVE));
		// Declining the switch signs out of Facebook and loads no page.
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(activity.webView);
		AccessToken.setCurrentAccessToken(new AccessToken("token3", "100000000000001", "fb3"));
		tap(activity, R.id.sgpGetFBbtn);
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.settle();
		assertTrue(page(activity).contains("owner_id=" + other));
		// Accepting switches to the other player, and the record file now ends with its auth code
		// and fb3.
		assertTrue(SgpUtility.readFile(activity, null, false).endsWith("=" + other + "\t\tfb3\n"));

		PlatformServer.setRestricted(first, true);
		activity = Host.startScreen(new Intent());
		AccessToken.setCurrentAccessToken(new AccessToken("token2", "100000000000001", "fb2"));
		tap(activity, R.id.sgpGetFBbtn);
		// With first restricted, fb2 leads to the restriction message x and an exit, with no
		// switch question.
		assertEquals(activity.getString(R.string.x), answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Facebook errors: 433 is a plain message back to the start screen (no Google retry); others sign out and exit. */
	@Test
	public void facebookErrors() throws Exception {
		SgpWebviewActivity activity = Host.startScreen(new Intent());
		AccessToken.setCurrentAccessToken(new AccessToken("token1", "100000000000001", "fb1"));
		PlatformServer.failNext("/gs/api/get/", 433);
		tap(activity, R.id.sgpCreateFBbtn);
		assertEquals(activity.getString(R.string.z), answer(AlertDialog.BUTTON_POSITIVE));
		// On the Facebook path, 433 is a plain message: settle returns null because no account
		// picker starts, the start button stays and the token is cleared.
		assertNull(Host.settle());
		assertNotNull(activity.findViewById(R.id.t));
		assertNull(AccessToken.getCurrentAccessToken());

		AccessToken.setCurrentAccessToken(new AccessToken("token1", "100000000000001", "fb1"));
		PlatformServer.failNext("/gs/api/get/", 500);
		tap(activity, R.id.sgpCreateFBbtn);
		// A 500 clears the token before the dialog is even answered, then GS500 is shown and OK
		// exits.
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(activity.getString(R.string.B) + "\nCODE:GS500", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Returns the Intent Host.settle gives, null when nothing was started.
		return Host.settle();
	}

	/** Answers the latest dialog with a button; returns its message. */
	private static String answer(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click dismisses the dialog; the looper then runs the
		// click handler.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static String page(SgpWebviewActivity activity) {
		// The web view's last loaded URL; webView must not be null here.
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** An account made on another device through the game server's create API. */
	private static String createElsewhere(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GS + "api/create/").openConnection();
		c.setDoOutput(true);
		// Writes the form as UTF-8 and closes the stream before the reply is read; entry.authCode
		// of the reply is the new player's auth code.
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("entry").getString("authCode");
	}
}
