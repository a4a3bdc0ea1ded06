/*
 * Builds a new player's options menu into a RoboMenu and drives each item through
 * onOptionsItemSelected. It then checks the dialogs, started activities, notifications and process
 * kills that follow. The first test keeps the release configuration; the second sets AppConfig's
 * private debugMode field by reflection before building the menu, so the debug items appear.
 * Dialogs are answered through SgpOauthActivityTest's message helper, and server replies are
 * awaited with its idle helper. Each test begins with Host.prepare and a reset PlatformServer, so
 * accounts and queued failures never carry over from another test.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.activity.SgpOauthActivityTest.idle;
import static com.solrodex.sgp.activity.SgpOauthActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import R.AppConfig;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpScreenStateService;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import sgpstub.PlatformServer;

/** The options menu of the app's screens, in a release and in a debug build. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/**
	 * The Robolectric application cast to SgpApplication; the assertions read the auth code,
	 * Google id, config and system services from it.
	 */
	private SgpApplication app;

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
		app = (SgpApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void versionDialogAndExit() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		Menu menu = menu(web);
		// In the release configuration every debug item is hidden, and no item with id 1 (the
		// delete item used by deleteUser) exists at all, so findItem returns null.
		assertFalse(menu.findItem(R.id.menu_history).isVisible() || menu.findItem(R.id.menu_test_push).isVisible()
				|| menu.findItem(R.id.menu_fb_audience).isVisible() || menu.findItem(1) != null);

		// version, build and the player's invitation code; no Google id until one is linked
		web.onOptionsItemSelected(menu.findItem(R.id.menu_version));
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		// The expected invitation code is taken from the server's own account record for this auth
		// code, so the dialog is compared with what the server issued.
		String invitation = new JSONObject(PlatformServer.account(app.getAuthCode())).getString("invitationCode");
		assertEquals("Version 1.0  (build 1)", text(version, R.id.version_name));
		assertEquals(invitation, text(version, R.id.invitation_code));
		// Until a Google id is set, its view is GONE rather than shown empty.
		assertEquals(View.GONE, version.findViewById(R.id.google_id).getVisibility());
		version.findViewById(R.id.copy_button).performClick();
		// message presses OK on the newest dialog and returns its text, here the copied notice.
		assertEquals(web.getString(R.string.copied), message(DialogInterface.BUTTON_POSITIVE));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(invitation, clipboard.getPrimaryClip().getItemAt(0).getText());
		// Setting the id on the application is enough for the next version dialog to show it; the
		// same menu object is reused.
		app.setGoogleId("player.one@gmail.com");
		web.onOptionsItemSelected(menu.findItem(R.id.menu_version));
		assertEquals("player.one@gmail.com", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.google_id));

		// exit asks first: cancel stays, OK leaves the app
		web.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		// The negative button cancels the exit, so the process must not yet be marked killed.
		assertEquals(web.getString(R.string.confirm_exit), message(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		web.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		message(DialogInterface.BUTTON_POSITIVE);
		// OK must both kill this process and move the task to the back; either alone fails the
		// assertion.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()) && shadowOf(web).isTaskMovedToBack());
	}

	@Test
	public void debugMenu() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		// debugMode is private, so it is set by reflection on the app's config instance, before
		// menu() calls onCreateOptionsMenu.
		Field debug = AppConfig.class.getDeclaredField("debugMode");
		debug.setAccessible(true);
		debug.set(app.getConfig(), true);
		Menu menu = menu(web);

		// history opens the purchase history for a result
		web.onOptionsItemSelected(menu.findItem(R.id.menu_history));
		ShadowActivity.IntentForResult history = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(SgpHistoryActivity.class.getName(), history.intent.getComponent().getClassName());
		// The history screen is started for a result with request code 5, not with a plain start.
		assertEquals(5, history.requestCode);

		// test push: a notification that opens the push class with the message, and the screen watcher
		web.onOptionsItemSelected(menu.findItem(R.id.menu_test_push));
		// One notification is expected after the test push, so index 0 is it; its content intent
		// names the activity opened on tap.
		Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("★test_push_message★", push.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(SgpMypageActivity.class.getName(), shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
		// The same item also starts SgpScreenStateService, read from the application's queue of
		// started services.
		assertEquals(SgpScreenStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// audience test: the test placement finds no ad, and the page is told so
		web.onOptionsItemSelected(menu.findItem(R.id.menu_fb_audience));
		// The main looper is run so any posted result handling has happened before reading the web
		// view's last evaluated JavaScript.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SGP.fanCallback('YOUR_PLACEMENT_ID','debug')", shadowOf(web.webView).getLastEvaluatedJavascript());

		// delete user: a server error exits without touching the files
		SgpUtility.writeFile(app, null, true, "shared\n");
		// Only the next /deviceuser/delete answers 500; the second deleteUser below reaches the
		// server normally.
		PlatformServer.failNext("/deviceuser/delete", 500);
		deleteUser(web, menu);
		assertEquals(web.getString(R.string.delete_error), message(DialogInterface.BUTTON_POSITIVE));
		// Even on the server error the process is killed once the delete_error dialog is answered.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("shared\n", SgpUtility.readFile(app, null, true));

		// deleted on the server, then Yes: both record files go, and the app exits
		ShadowProcess.clearKilledProcesses();
		deleteUser(web, menu);
		message(DialogInterface.BUTTON_POSITIVE);
		// The server no longer has a device user for this Android id hash and app id.
		assertNull(PlatformServer.deviceUser(app.getAndroidIdHash(), app.getConfig().getAppId()));
		assertNull(SgpUtility.readFile(app, null, true));
		assertNull(SgpUtility.readFile(app, null, false));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Each call builds a fresh menu, so it reflects debugMode as it is at that moment.
	 */
	private static Menu menu(SgpWebviewActivity web) {
		Menu menu = new RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The debug item "delete user", confirmed; waits for the server's answer. */
	private static void deleteUser(SgpWebviewActivity web, Menu menu) {
		// Id 1 is the delete item; message then answers its confirm dialog with Yes.
		web.onOptionsItemSelected(menu.findItem(1));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.confirm_delete), message(DialogInterface.BUTTON_POSITIVE));
		// The delete request answers in the background, so idle polls until a new dialog replaces
		// the confirm dialog, for about 10 s at most; the caller answers that dialog.
		idle(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
	}

	private static String text(AlertDialog dialog, int id) {
		// The id must name a TextView in the dialog; otherwise the cast or getText throws and the
		// test fails.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
