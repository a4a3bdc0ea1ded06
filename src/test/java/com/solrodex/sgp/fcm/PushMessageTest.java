/*
 * Tests push messages. generateNotification posts a notification on channel sgp_notification with
 * the message text and an immutable tap intent, and it starts SgpScreenStateService. The first
 * test opens the tap intent and expects SgpMypageActivity with a dialog whose OK leads to the
 * splash, marked as started from FCM. The second test runs the service and drives its screen
 * receiver with broadcasts while the message waits in the "pref" preferences. Screen on opens the
 * message page, and unlock opens the game, clears the notifications and the stored message, and
 * removes the receiver.
 */
package com.solrodex.sgp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpScreenStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/** The message becomes a notification; tapping it shows the message, whose OK opens the splash as from a push. */
	@Test
	public void messageShownThenSplash() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		SgpNotificationUtil.generateNotification(app, "新しいイベント", null);

		// get(0) reads the first notification posted after Host.prepare.
		Notification notification = shadowOf(manager()).getAllNotifications().get(0);
		assertEquals("sgp_notification", notification.getChannelId());
		assertEquals("新しいイベント", notification.extras.getString(Notification.EXTRA_TEXT));
		// Android 12 and later refuse a PendingIntent that does not say whether it is mutable
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		// getSavedIntent gives the Intent inside the PendingIntent, which is opened below as if
		// the user had tapped it.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Generating the notification also starts SgpScreenStateService, and the second test
		// builds the service from that same started intent.
		assertEquals(SgpScreenStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		SgpMypageActivity page = (SgpMypageActivity) Host.open(tap);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新しいイベント", shadowOf(dialog).getMessage().toString());
		assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK starts the splash and finishes the message page. Settle returns the started intent so
		// its "from" extra can be read.
		Intent next = Host.settle();
		assertEquals(SgpSplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Starting from FCM", next.getStringExtra("from"));
		assertTrue(page.isFinishing());
	}

	/** While a message waits: screen on opens the message screen; unlock clears "pref" and the notifications and opens the game. */
	@Test
	public void screenState() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		SgpNotificationUtil.generateNotification(app, "msg", null);
		// Running the service's create and start, with flags 0 and startId 1, lets it receive the
		// screen broadcasts below.
		Robolectric.buildService(SgpScreenStateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// commit writes synchronously, so the message is stored before any broadcast handler reads
		// it.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("message", "msg").commit();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SgpMypageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Unlocking cancels every notification and removes the "message" key, not only the one
		// shown.
		assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
		assertNull(app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("message", null));

		// The receiver is gone after the unlock.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes each start it returns, so null here means this SCREEN_ON
		// started nothing new.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
