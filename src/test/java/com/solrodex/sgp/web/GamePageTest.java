/*
 * Tests SgpWebView inside SgpWebviewActivity. The tests cover navi buttons and the URLs they load,
 * and the page-URL rules that hide the navi bar or disable its buttons and set keep-screen-on.
 * They also cover the stored receipt sent again on receipt pages, the load timeout dialog, error
 * handling, browser links, the back key, and the server check on untitled pages. openGamePage,
 * load, answer and message are shared with PageCommandTest. Because TitleShadow's flag is static,
 * titledPages resets it after every test.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpPfSender;

import app.net.HttpGetJsonTask;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import sgpstub.PlatformServer;

/** The game page, its navigation bar and the rules its page URLs and load events follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamePageTest.TitleShadow.class)
public class GamePageTest {

	/**
	 * Base of every game-server page URL here and in PageCommandTest. The trailing slash lets
	 * paths be appended directly.
	 */
	static final String GS = "http://127.0.0.1:18080/gs/";

	/** Robolectric titles every page with its URL; a page without a title element has none. */
	@Implements(WebView.class)
	public static class TitleShadow extends ShadowWebView {
		/**
		 * The flag is static, so it affects every WebView at once until titledPages clears it.
		 */
		static boolean untitled;

		@Implementation
		protected String getTitle() {
			// When the flag is set, the title is null, so the page looks as if it had no title
			// element. Otherwise Robolectric's title is returned, which is the URL.
			return untitled ? null : super.getTitle();
		}
	}

	@After
	public void titledPages() {
		TitleShadow.untitled = false;
	}

	/** The game page as a new player reaches it: launch, new-account screen, start button. */
	static SgpWebviewActivity openGamePage() throws Exception {
		Host.prepare();
		PlatformServer.reset();
		// the device's media player knows the app's own sounds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solrodex.sgp/" + R.raw.se_button), new ShadowMediaPlayer.MediaInfo(300, 0));
		return Host.newPlayer();
	}

	/** The web view's part when a page loads: started, then finished. */
	static void load(WebView web, String url) {
		// Both callbacks run synchronously and in order with no real network load, so the checks
		// see only the client's reaction.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	static AlertDialog answer(int button) {
		// The button of the latest dialog is clicked, and idling lets the click's posted work run.
		// The dialog is returned for later checks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static String message() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void naviButtonsOpenTheirTargets() throws Exception {
		SgpWebviewActivity activity = openGamePage();
		SgpWebView web = activity.webView;
		SgpApplication app = SgpApplication.getInstance(activity);
		// Every game page URL carries the auth code, the term id and market type 2 as its query.
		String owner = "opensocial_owner_id=" + app.getAuthCode() + "&sgp_term_id=" + app.getTermId() + "&sgp_market_type=2";
		assertEquals(GS + "top/?" + owner, shadowOf(web).getLastLoadedUrl());
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.navibutton_layout);
		// The button order is 0 back, 1 mypage, 3 splash, 4 menu. Mypage loads a page and records
		// it as the scene, while back and menu only run page JavaScript.
		buttons.getChildAt(1).performClick();
		assertEquals(GS + "mypage/?" + owner, shadowOf(web).getLastLoadedUrl());
		assertEquals(GS + "mypage/?" + owner, app.getScene());
		buttons.getChildAt(4).performClick();
		assertEquals("javascript:showMenu();", shadowOf(web).getLastLoadedUrl());
		buttons.getChildAt(0).performClick();
		assertEquals("javascript:backHistory();", shadowOf(web).getLastLoadedUrl());
		buttons.getChildAt(3).performClick();
		// The splash start is posted, so the looper must idle before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SgpSplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageUrlsSetNaviWakeLockAndReceipts() throws Exception {
		SgpWebviewActivity activity = openGamePage();
		SgpWebView web = activity.webView;
		RelativeLayout.LayoutParams page = (RelativeLayout.LayoutParams) web.getLayoutParams();
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.navibutton_layout);
		// hidden: the top page, a listed path, a listed key=value among the "_"-joined query values
		for (String url : new String[] {GS + "top/?a=1", GS + "movie/1", GS + "event/?mode=raid_tutorial"}) {
			load(web, url);
			assertEquals(url, 0, page.bottomMargin);
		}
		// mode=tutorials is not the listed value, submode is not the listed key, an empty value
		// matches nothing, and about:blank is not the top page. So all four show the bar, with a
		// bottom margin above 0.
		for (String url : new String[] {GS + "event/?mode=tutorials", GS + "event/?submode=tutorial", GS + "event/?mode=", "about:blank"}) {
			load(web, url);
			assertTrue(url, page.bottomMargin > 0);
		}
		// A tutorial page disables every navi button.
		load(web, GS + "tutorial/1");
		for (int i = 0; i < buttons.getChildCount(); i++) {
			assertFalse(buttons.getChildAt(i).isEnabled());
		}
		load(web, GS + "battle/1");
		// On a battle page, mypage and menu are enabled, back stays disabled, and the window keeps
		// the screen on.
		assertTrue(buttons.getChildAt(1).isEnabled() && buttons.getChildAt(4).isEnabled() && !buttons.getChildAt(0).isEnabled());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// a stored receipt is resent when a receipt page opens, not before
		new SgpPfSender(activity).saveReceiptData(SgpPfSender.makeData(activity, "¥120", "{\"orderId\":\"GPA.7\",\"productId\":\"coin_100\"}", "sig"), "100 Coins");
		load(web, GS + "event/");
		// Leaving the battle page for an event page clears FLAG_KEEP_SCREEN_ON again.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Host.settle();
		// Null means no /payment/put arrived, because an event page does not send the stored
		// receipt.
		assertNull(PlatformServer.received("/payment/put"));
		load(web, GS + "shop/1");
		Host.settle();
		assertTrue(PlatformServer.received("/payment/put").contains("GPA.7"));
	}

	@Test
	public void timeoutErrorsBackKeyAndExternalLinks() throws Exception {
		SgpWebviewActivity activity = openGamePage();
		SgpWebView web = activity.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A started page gives the timer a load to time out. onPostExecute(true) is then called
		// directly, without waiting out a real timer.
		client.onPageStarted(web, GS + "event/", null);
		new SgpWebTimerTask(web).onPostExecute(true);
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.m), message());
		new SgpWebTimerTask(web).onPostExecute(true);
		// A second timeout while the dialog is open shows no new dialog.
		assertSame(timeout, ShadowAlertDialog.getLatestAlertDialog());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The positive answer reloads the page once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// a main-frame error hides the page, shows the navi bar and loads the page again unless unreachable
		String shown = shadowOf(web).getLastLoadedUrl();
		// Error -6 (ERROR_CONNECT) hides the view and shows the bar but loads nothing, while -2
		// (ERROR_HOST_LOOKUP) loads the failing URL again.
		client.onReceivedError(web, -6, "net::ERR_ADDRESS_UNREACHABLE", GS + "a/");
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertTrue(((RelativeLayout.LayoutParams) web.getLayoutParams()).bottomMargin > 0);
		assertEquals(shown, shadowOf(web).getLastLoadedUrl());
		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", GS + "b/");
		assertEquals(GS + "b/", shadowOf(web).getLastLoadedUrl());
		// links off the game server open in the browser
		assertFalse(client.shouldOverrideUrlLoading(web, GS + "event/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/news"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/news", browser.getDataString());
		// back with the back button disabled asks to exit
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.confirm_exit), message());
		// a timer cancelled with an interrupt stops waiting at once
		SgpWebTimerTask timer = new SgpWebTimerTask(web);
		// join waits at most 2 s, so a timer that ignored the interrupt fails the test instead of
		// hanging it.
		Thread waiting = new Thread(() -> timer.waitForTimeout());
		waiting.start();
		waiting.interrupt();
		waiting.join(2000);
		assertFalse(waiting.isAlive());
	}

	/** A page that starts as soon as another finished still times out: the finished page's timer leaves it alone. */
	@Test
	public void pageStartedRightAfterAnotherTimesOut() throws Exception {
		SgpWebviewActivity activity = openGamePage();
		SgpWebView web = activity.webView;
		load(web, GS + "event/");
		shadowOf(web).getWebViewClient().onPageStarted(web, GS + "shop/1", null);
		// the timer counts real time on the app's background queue
		for (int i = 0; i < 350 && web.dialog == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(web.dialog);
		assertEquals(activity.getString(R.string.m), message());
	}

	@Test
	public void untitledPageIsCheckedWithTheServer() throws Exception {
		SgpWebviewActivity activity = openGamePage();
		SgpWebView web = activity.webView;
		View navi = activity.findViewById(R.id.navi_layout);
		// With titles null, each load asks the server about the page unless its path is listed.
		TitleShadow.untitled = true;
		// a listed page, and a page that answers with an entry, keep the bar hidden
		load(web, GS + "static/help");
		load(web, GS + "top/");
		Host.settle();
		assertEquals(View.GONE, navi.getVisibility());
		// the check is a plain GET, without a body
		assertEquals("", PlatformServer.received("/gs/top/"));
		// A 404 on the check shows the navi bar.
		PlatformServer.failNext("/gs/top/", 404);
		load(web, GS + "top/");
		Host.settle();
		assertEquals(View.VISIBLE, navi.getVisibility());
		// When the server demands build 2, the check shows the update message, and its positive
		// answer opens the app's store listing.
		PlatformServer.setMinimumBuild(2);
		load(web, GS + "top/");
		Host.settle();
		assertEquals(activity.getString(R.string.I), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.solrodex.sgp", shadowOf(activity).getNextStartedActivity().getDataString());
		// a URL that can't be opened answers status 0
		JSONObject[] answer = new JSONObject[1];
		// The listener gets the JSON answer, and an unopenable "nowhere:" URL still calls it, with
		// status 0.
		HttpGetJsonTask check = new HttpGetJsonTask(null);
		check.setListener(json -> answer[0] = json);
		check.execute("nowhere:top");
		Host.settle();
		assertEquals(0, answer[0].getInt("status"));
	}
}
