/*
 * Drives the game page's image-save flow. Each press fakes an image hit on the web view and calls
 * the view's long-click listener directly. The dialogs that follow are read and answered through
 * GamePageTest helpers, with Host.settle after each answer. The steps share one activity and one
 * target file, so their order matters: the overwrite prompt only appears because the first save
 * already wrote event_1.png.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.WebView;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** A long press on a listed image saves it into Pictures. */
@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {

	private static void longPress(WebView web, String imageUrl) {
		// The fake hit must be in place before the listener is called, since the press itself
		// carries no URL.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
		// the platform web view hands a long press to the view's long-click listener
		shadowOf(web).getOnLongClickListener().onLongClick(web);
	}

	@Test
	public void longPressSavesListedImage() throws Exception {
		SgpWebviewActivity activity = GamePageTest.openGamePage();
		SgpWebView web = activity.webView;
		// The expected target is the public Pictures folder plus the pressed URL's last segment,
		// event_1.png.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "event_1.png");
		// an image off the list offers nothing
		longPress(web, GamePageTest.GS + "img/top.png");
		// Null means no dialog has been shown at all in this test so far.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longPress(web, GamePageTest.GS + "img/save/event_1.png");
		assertEquals(activity.getPrefs().getString("SGP_MSG_CONFIRM_SAVE_IMG"), GamePageTest.message());
		GamePageTest.answer(AlertDialog.BUTTON_POSITIVE);
		Host.settle();
		// The info text is a format string whose placeholder takes the saved file's full path.
		assertEquals(String.format(activity.getPrefs().getString("SGP_MSG_INFO_SAVE_IMG"), saved.getPath()), GamePageTest.message());
		assertTrue(saved.length() > 0);
		// the same name again warns of the overwrite; cancel saves nothing
		longPress(web, GamePageTest.GS + "img/save/event_1.png");
		assertEquals(activity.getPrefs().getString("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE"), GamePageTest.message());
		AlertDialog overwrite = GamePageTest.answer(AlertDialog.BUTTON_NEGATIVE);
		Host.settle();
		// The latest dialog is still the overwrite prompt, so cancelling opened nothing new.
		assertSame(overwrite, ShadowAlertDialog.getLatestAlertDialog());
		// an image the server does not serve
		longPress(web, GamePageTest.GS + "img/save/gone.jpg");
		GamePageTest.answer(AlertDialog.BUTTON_POSITIVE);
		Host.settle();
		// A failed download shows the string resource with SGPWV01 on a second line and leaves no
		// file of that name.
		assertEquals(activity.getString(R.string.saveImageFailed) + "\nCODE:SGPWV01", GamePageTest.message());
		assertFalse(new File(saved.getParentFile(), "gone.jpg").exists());
	}
}
