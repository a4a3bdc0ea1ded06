/*
 * Drives Google account linking. The game page's regist_account or change_account alert starts
 * SgpOauthActivity for a result, and the test builds that activity from the started intent. It
 * then taps an account in the list, confirms, and waits for the token check and the game-server
 * call. Accounts are added to Robolectric's AccountManager with tokens PlatformServer issued, or
 * with one it never issued, so its tokeninfo check accepts or refuses them. deliver hands the
 * picker's result back to SgpWebviewActivity. The package-visible static message and idle helpers
 * are shared with OptionsMenuTest.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.widget.ListView;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sgpstub.PlatformServer;

/** The page's regist_account / change_account, the account picker, tokeninfo and the game server. */
@RunWith(RobolectricTestRunner.class)
public class SgpOauthActivityTest {

	/**
	 * The auth-token type under which addAccount stores each account's token.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private static final String MINE = "player.one@gmail.com";
	private static final String OTHER = "player.two@gmail.com";

	/**
	 * The Robolectric application, giving the auth code, config and AccountManager context.
	 */
	private SgpApplication app;

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
		app = (SgpApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void linkThenSwitchAccount() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		// mine is this device's player; other is a second player made directly on the server and
		// already linked to OTHER.
		String mine = app.getAuthCode();
		String other = otherPlayer(OTHER);
		addAccount(MINE, PlatformServer.issueToken(MINE));
		addAccount(OTHER, PlatformServer.issueToken(OTHER));

		// regist_account: request 4 links the chosen account to this player
		SgpOauthActivity oauth = page(web, "regist_account", 4);
		// null from choose means the picker finished; request 4 ends with result code 200, and the
		// server account now carries the Google id.
		assertEquals(null, choose(oauth, MINE));
		assertEquals(200, shadowOf(oauth).getResultCode());
		assertEquals(MINE, new JSONObject(PlatformServer.account(mine)).getString("googleId"));
		// The record file gains the line package=authCode, tab, Google id, tab, with the last
		// field still empty.
		assertTrue(SgpUtility.readFile(app, null, false).contains(app.getPackageName() + "=" + mine + "\t" + MINE + "\t"));
		deliver(web, oauth);
		// Once the result is delivered, the page shows the R.string.D dialog.
		assertEquals(web.getString(R.string.D), message(DialogInterface.BUTTON_POSITIVE));
		// With -1, page skips the request-code check and builds no picker; the already-linked
		// account only produces the msg_account_linked message naming it.
		page(web, "regist_account", -1);
		assertEquals(String.format(web.getString(R.string.msg_account_linked), MINE), message(DialogInterface.BUTTON_POSITIVE));

		// change_account: request 3 returns the account, and the app switches to its player
		oauth = page(web, "change_account", 3);
		assertEquals(null, choose(oauth, OTHER));
		// change_account finishes with RESULT_CANCELED even when it succeeds.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
		deliver(web, oauth);
		// webView can be null while the switch runs, so idle waits until both the auth code is the
		// other player's and a web view exists.
		idle(() -> other.equals(app.getAuthCode()) && web.webView != null);
		assertEquals(other, app.getAuthCode());
		// The new page is loaded with the other player's owner id.
		assertTrue(shadowOf(web.webView).getLastLoadedUrl().contains("opensocial_owner_id=" + other));
	}

	@Test
	public void errorsStayOnThePicker() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		otherPlayer(OTHER);
		// PlatformServer never issued this token, so tokeninfo refuses MINE with 400.
		addAccount(MINE, "ya29.never-issued");
		addAccount(OTHER, PlatformServer.issueToken(OTHER));
		SgpOauthActivity oauth = page(web, "regist_account", 4);

		// tokeninfo refuses a token it never issued
		assertEquals(oauth.getString(R.string.oauth_err_other) + "\nCODE:OA400", choose(oauth, MINE));
		// cancel at the confirm dialog: the picker stays, usable again
		pick(oauth, MINE);
		// Cancelling at the confirm dialog hides the progress again and re-enables the list, so
		// the next choose can tap.
		message(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, oauth.findViewById(R.id.progress).getVisibility());
		assertTrue(oauth.findViewById(R.id.list_view).isEnabled());
		// the game server refuses a Google account linked to another player, then knows no such player
		assertEquals(oauth.getString(R.string.oauth_err_other) + "\nCODE:OA409", choose(oauth, OTHER));
		PlatformServer.failNext("/gs/", 404);
		// A queued 404 from the game server gives oauth_err_not_found with no code suffix, and the
		// picker still does not finish.
		assertEquals(oauth.getString(R.string.oauth_err_not_found), choose(oauth, OTHER));
		assertFalse(oauth.isFinishing());

		// no Google account on the device: the message, then back to the page
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		// The newest dialog is captured before opening the picker, so idle can wait for a
		// different one.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		SgpOauthActivity empty = page(web, "regist_account", 4);
		idle(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
		// With no accounts the picker shows the config's SGP_MSG_ERR_ACCOUNT_NONE on its own; OK
		// finishes it with RESULT_OK.
		assertEquals(app.getConfig().getString("SGP_MSG_ERR_ACCOUNT_NONE"), message(DialogInterface.BUTTON_POSITIVE));
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
	}

	/** A player made on another device, linked there to a Google account: that device's create. */
	private static String otherPlayer(String googleId) throws Exception {
		// Posts a form straight to the server's create API on the loopback port and returns
		// entry.authCode from the JSON reply; the app's own auth code is not involved.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PlatformServer.PORT + "/gs/api/create/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("marketType=2&googleId=" + googleId).getBytes());
		return new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONObject("entry").getString("authCode");
	}

	private void addAccount(String name, String token) {
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token is stored for this account under SCOPE on the shadow AccountManager, for the
		// picker's token request to find.
		AccountManager.get(app).setAuthToken(account, SCOPE, token);
	}

	/** The page's alert through the web view's own client; opens the picker it starts with this request code. */
	private static SgpOauthActivity page(SgpWebviewActivity web, String alert, int requestCode) {
		shadowOf(web.webView).getWebChromeClient().onJsAlert(web.webView, null, alert, new JsResult(r -> { }));
		// The started intent is taken off the queue even for -1, so a later call sees only newer
		// starts.
		ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
		if (requestCode < 0) {
			return null;
		}
		assertEquals(requestCode, started.requestCode);
		// The picker is built from the exact intent the page started and taken through setup, so
		// its list is created.
		return Robolectric.buildActivity(SgpOauthActivity.class, started.intent).setup().get();
	}

	/** Taps the account's icon in the picker's list; returns the confirm dialog naming it. */
	private static AlertDialog pick(SgpOauthActivity oauth, String name) {
		ListView list = oauth.findViewById(R.id.list_view);
		// idle polls until the list has an adapter.
		idle(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Account) list.getAdapter().getItem(i)).name.equals(name)) {
				// Every row whose account name matches gets its icon tapped; with no match,
				// nothing is tapped and the next assertion checks an older dialog.
				list.getAdapter().getView(i, null, list).findViewById(R.id.google_login_icon).performClick();
			}
		}
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oauth.getString(R.string.developping_add) + "\n" + name, shadowOf(confirm).getMessage());
		return confirm;
	}

	/** Picks and confirms the account; returns the error shown, or null when the picker finished. */
	private static String choose(SgpOauthActivity oauth, String name) {
		AlertDialog confirm = pick(oauth, name);
		// The confirm dialog's positive button sends the token check and the server call.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Stops when the picker finishes or a new dialog replaces the confirm; that error dialog
		// is then answered with OK and its message returned.
		idle(() -> oauth.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != confirm);
		return oauth.isFinishing() ? null : message(DialogInterface.BUTTON_POSITIVE);
	}

	/** Hands the picker's result back to the page's activity. */
	private static void deliver(SgpWebviewActivity web, SgpOauthActivity oauth) {
		// Passing the picker's own start intent lets receiveResult match it to the request code
		// recorded when the page started it.
		shadowOf(web).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	/** The latest dialog's message, answered with this button. */
	static String message(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The button is clicked before the message is read; the looper then runs the click handler
		// and anything it posted.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Runs the main looper while background requests answer, until done (at most 10 s). */
	static void idle(BooleanSupplier done) {
		// At most 500 rounds of idle plus a 20 ms sleep: 500 × 20 ms = 10 s; the sleep gives
		// background threads time between idles. On timeout it returns quietly and the caller's
		// assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored; later sleeps then throw at once, so the loop
				// ends fast.
				Thread.currentThread().interrupt();
			}
		}
	}
}
