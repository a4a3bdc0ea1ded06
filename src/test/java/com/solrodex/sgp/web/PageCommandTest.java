/*
 * Tests the commands a page sends to SgpWebView through JavaScript alerts and confirms, which
 * arrive at the WebChromeClient as plain message strings. The commands tested are sound on and
 * off, music and effects, the clipboard, clearing history, the back button and goToTop. They also
 * cover analytics events recorded by Adjust, AppEventsLogger and Tapjoy, the offer wall's one-time
 * age question, an unfilled interstitial and restart. Every test starts on a freshly opened game
 * page through GamePageTest.openGamePage. The alert and confirm helpers build a JsResult with a
 * no-op receiver, so each test reads the handler's answer directly.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import sgpstub.PlatformServer;

/** The commands a page sends in alerts and confirms. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {

	/**
	 * Set again before each test by openGamePage.
	 */
	private SgpWebviewActivity activity;
	private SgpWebView web;

	@Before
	public void openGamePage() throws Exception {
		activity = GamePageTest.openGamePage();
		web = activity.webView;
	}

	private boolean alert(String message) {
		// getResult is true only when the handler confirmed the alert. Idling first lets any work
		// the command posted finish.
		JsResult result = new JsResult(r -> { });
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, result);
		shadowOf(Looper.getMainLooper()).idle();
		return result.getResult();
	}

	private JsResult confirm(String message) {
		JsResult result = new JsResult(r -> { });
		// There is no idle here, so a test can answer a dialog before reading the result.
		shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), message, result);
		return result;
	}

	/** Sound runs on the players' own threads: waits until each player is in the state asked for. */
	private static void await(List<MediaPlayer> players, Predicate<MediaPlayer> state) throws InterruptedException {
		// The loop polls up to 100 × 20 ms = 2 s, idling the main looper so the players' callbacks
		// are delivered.
		for (int i = 0; i < 100 && !players.stream().allMatch(state); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(players.stream().allMatch(state));
	}

	@Test
	public void soundCommands() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is collected in order, so the list size is the number of
		// players made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		alert("sound_off");
		assertFalse(confirm("get_sound").getResult());
		alert("play_bgm:se_button");
		// With sound off, play_bgm creates no player at all.
		assertTrue(players.isEmpty());
		alert("sound_on");
		assertTrue(confirm("get_sound").getResult());
		alert("play_bgm:se_button");
		alert("play_bgm:se_button");
		alert("play_se:se_button");
		// Two play_bgm and one play_se give two players, so the repeated music command makes no
		// second player. Index 0 is the music and index 1 is the effect.
		assertEquals(2, players.size());
		await(players, MediaPlayer::isPlaying);
		assertTrue(players.get(0).isLooping() && !players.get(1).isLooping());
		// the sound effect is released when it has played to its end; the music goes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		await(players.subList(1, 2), p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
		assertTrue(players.get(0).isPlaying());
		alert("stop_bgm");
		alert("stop_se");
		await(players, p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
		// once the page's audio is released, sound commands do nothing
		web.webHelper.releaseAudio();
		alert("sound_off");
		assertFalse(confirm("get_sound").getResult());
	}

	@Test
	public void pageCommands() throws Exception {
		// to_clipboard answers the alert with false and copies the text after the colon.
		assertFalse(alert("to_clipboard:INV-42"));
		assertEquals("INV-42", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		alert("clear_history");
		// clear_history clears the history and sets loadingFlag.
		assertTrue(shadowOf(web).wasClearHistoryCalled() && web.loadingFlag);
		// plain alerts are only acknowledged; other confirms ask the player
		assertTrue(alert("hello") && alert("SGP:hello"));
		// The confirm's result comes from the player's answer, here the positive button.
		JsResult asked = confirm("Use 100 coins?");
		GamePageTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(asked.getResult());
		// the back button is enabled only when the page has history, and back then goes back in the page
		View back = ((ViewGroup) activity.findViewById(R.id.navibutton_layout)).getChildAt(0);
		// Without history, enable_backbutton leaves back disabled. After setCanGoBack(true), it
		// enables back, and the back key then runs backHistory in the page.
		alert("enable_backbutton");
		assertFalse(back.isEnabled());
		shadowOf(web).setCanGoBack(true);
		alert("enable_backbutton");
		assertTrue(back.isEnabled());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:backHistory();", shadowOf(web).getLastLoadedUrl());
		// goToTop destroys the web view and sets activity.webView to null.
		alert("SGP:goToTop");
		assertNull(activity.webView);
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertTrue(activity.findViewById(R.id.z).isShown());
	}

	@Test
	public void analyticsOfferWallAudienceAndRestart() throws Exception {
		String auth = SgpApplication.getInstance(activity).getAuthCode();
		Adjust.recorded.clear();
		AppEventsLogger.recorded.clear();
		Tapjoy.recorded.clear();
		// Two tutorial_clear alerts, one with and one without the SGP: prefix, give one tutorial
		// event in each log. game_status:12 is logged as a level achieved with fb_level=12.
		alert("SGP:adjust_event:stage_clear");
		alert("SGP:tutorial_clear");
		alert("tutorial_clear");
		alert("SGP:game_status:12");
		assertEquals(List.of("event stage_clear {auth_code=" + auth + "}", "event tutorial {auth_code=" + auth + "}"), Adjust.recorded);
		assertEquals("fb_mobile_tutorial_completion 1.0", AppEventsLogger.recorded.get(0));
		assertTrue(AppEventsLogger.recorded.get(1).startsWith("fb_mobile_level_achieved") && AppEventsLogger.recorded.get(1).contains("fb_level=12"));
		// the offer wall asks the age once
		alert("view_offer_wall");
		AlertDialog age = GamePageTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Age-Restricted Ads", String.valueOf(shadowOf(age).getTitle()));
		assertEquals("false", new String(Files.readAllBytes(new File(activity.getFilesDir(), "TapjoyBelowConsentAge").toPath())));
		alert("view_offer_wall");
		assertSame(age, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("belowConsentAge FALSE", "requestContent offerwall", "requestContent offerwall"), Tapjoy.recorded);
		// an interstitial without a fill is answered to the page
		alert("SGP:fan:1234_5678:event1");
		// The id and the event name from the command are passed back unchanged to SGP.fanCallback.
		assertEquals("SGP.fanCallback('1234_5678','event1')", shadowOf(web).getLastEvaluatedJavascript());
		alert("restart");
		assertTrue(activity.findViewById(R.id.t).isShown());
		// a start that fails after the restart brings the player's ids back
		PlatformServer.failNext("/gs/api/create/", 404);
		activity.findViewById(R.id.t).performClick();
		Host.settle();
		assertEquals(auth, SgpApplication.getInstance(activity).getAuthCode());
	}

	/** clear_history while a page loads clears again when it finishes, after the page entered the history. */
	@Test
	public void clearHistoryDuringALoad() {
		String url = GamePageTest.GS + "event/";
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		alert("clear_history");
		// The page enters the history between clear_history and the finish, and the finish clears
		// again, leaving zero entries.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(0, web.copyBackForwardList().getSize());
	}

	/** goToTop while a page loads stops its timer, which would hold the background queue for 30 s. */
	@Test
	public void goToTopDuringALoad() {
		shadowOf(web).getWebViewClient().onPageStarted(web, GamePageTest.GS + "event/", null);
		alert("SGP:goToTop");
		activity.findViewById(R.id.z).performClick();
		Host.settle();
		// The /gs/api/get/ request arrives only if the background queue is free, which proves the
		// load's timer was stopped.
		assertNotNull(PlatformServer.received("/gs/api/get/"));
	}
}
