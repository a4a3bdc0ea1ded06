/*
 * Opens the billing screen the way the game page does, with a start_billing alert sent through the
 * web view's chrome client. It then checks the product rows, the purchase flow and the error
 * dialogs. Products come from PlatformServer's catalogue, which a test extends with putProduct
 * before the screen opens. A paid purchase is posted to /payment/put and credited to the account
 * balance. The public static helpers billing, row and clickDialog are also used by other test
 * classes, such as SgpHistoryActivityTest. Host.settle follows every step that starts background
 * work or an activity.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.billing.SgpPfSender;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingActivityTest {

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
	}

	/** The billing screen as the game page's start_billing opens it, loaded. */
	public static SgpBillingActivity billing(SgpWebviewActivity web) throws Exception {
		// The JsResult gets a no-op callback because the test never confirms or cancels the alert.
		shadowOf(web.webView).getWebChromeClient().onJsAlert(web.webView, "", "start_billing", new JsResult(r -> { }));
		// The first settle returns the Intent the web activity started, which Host.open turns into
		// the running billing activity; the second settle lets its product list load.
		SgpBillingActivity billing = (SgpBillingActivity) Host.open(Host.settle());
		Host.settle();
		return billing;
	}

	public static View row(Activity billing, int position) {
		ListView list = billing.findViewById(R.id.item_list);
		// The row is built from the adapter, not taken from the laid-out list, so any position can
		// be checked; order follows the adapter.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static String clickDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click dismisses the dialog; the looper then runs the
		// button's handler, such as finishing the screen.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void buyAnItem() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		PlatformServer.putProduct("coin_gift", "Gift", "A gift", "¥0", 0, 10, 0, true);
		// coin_old is the product the test later expects to show as unavailable in row 3.
		PlatformServer.putProduct("coin_old", "Old (Game)", "Old pack", "¥50", 50, 40, 1, false);
		SgpBillingActivity billing = billing(web);

		// balance after the character message; rows by sku: coin_100, coin_550, coin_gift, coin_old
		assertTrue(text(billing.getWindow().getDecorView(), R.id.char_message).endsWith(billing.getString(R.string.balance_format, 0)));
		View priced = row(billing, 0);
		assertEquals("¥120", text(priced, R.id.item_button));
		assertEquals("100 Coins", text(priced, R.id.item_title));
		assertTrue(text(priced, R.id.item_info).startsWith("GET 100 "));
		assertEquals("A gift", text(row(billing, 2), R.id.item_info));
		View unavailable = row(billing, 3);
		assertEquals(View.GONE, unavailable.findViewById(R.id.item_button).getVisibility());
		// The product name "Old (Game)" shows as "Old " with the trailing space kept: the "(Game)"
		// part is dropped.
		assertEquals("Old ", text(unavailable, R.id.item_title));
		assertEquals(billing.getString(R.string.item_unavailable), text(unavailable, R.id.item_info));

		// unpaid: Google Play answers cancelled, the screen stays for another pick
		row(billing, 1).findViewById(R.id.item_button).performClick();
		Host.settle();
		assertFalse(billing.isFinishing());
		// A pick that Google Play answers as cancelled posts nothing to /payment/put, and the
		// screen stays open.
		assertNull(PlatformServer.received("/payment/put"));

		// After payOnce for coin_100, the next purchase of it is expected to complete; row 0 is
		// coin_100.
		BillingClient.payOnce("coin_100");
		row(billing, 0).findViewById(R.id.item_button).performClick();
		Host.settle();
		assertTrue(billing.isFinishing());
		// A paid purchase ends with result code 0, while cancel and the error dialogs end with
		// RESULT_OK.
		assertEquals(0, shadowOf(billing).getResultCode());
		JSONObject put = new JSONObject(PlatformServer.received("/payment/put"));
		assertEquals("coin_100", put.getJSONObject("signatureItems").getString("productId"));
		assertEquals(120, put.getJSONObject("purchaseItems").getInt("currencyPrice"));
		// currencyUnit is the URL-encoded UTF-8 form of the yen sign: ¥ becomes %C2%A5.
		assertEquals("%C2%A5", put.getJSONObject("purchaseItems").getString("currencyUnit"));
		String authCode = SgpApplication.getInstance(web).getAuthCode();
		// The 100 coins are credited on the server, taking the balance from 0 to 100.
		assertEquals(100, new JSONObject(PlatformServer.account(authCode)).getInt("balance"));
		// Once the server has taken the receipt, none is left stored on the device.
		assertNull(new SgpPfSender(web).getReceiptData());
	}

	@Test
	public void freeCancelAndErrors() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		PlatformServer.putProduct("coin_gift", "Gift", "A gift", "¥0", 0, 10, 0, true);

		// a free item ends the screen with 1 and buys nothing
		SgpBillingActivity billing = billing(web);
		// Row 2 is coin_gift, priced 0; the tap ends the screen with result 1 at once, with no
		// settle needed, and posts nothing.
		row(billing, 2).findViewById(R.id.item_button).performClick();
		assertEquals(1, shadowOf(billing).getResultCode());
		assertNull(PlatformServer.received("/payment/put"));

		billing = billing(web);
		// Cancel finishes the screen with RESULT_OK.
		billing.findViewById(R.id.cancel_button).performClick();
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());

		// the payment server's status becomes the code; the dialog ends the screen
		PlatformServer.failNext("/payment/products", 503);
		billing = billing(web);
		// The HTTP status 503 becomes the suffix CODE:SGPBA503 under the billing_error text.
		assertEquals(billing.getString(R.string.billing_error) + "\nCODE:SGPBA503", clickDialog());
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
		// a list the app cannot read (no entry) is a negative status: 500
		PlatformServer.failNext("/payment/products", 200);
		billing(web);
		// A 200 reply with no entry cannot be read and counts as 500, so the suffix is SGPBA500.
		assertEquals(billing.getString(R.string.billing_error) + "\nCODE:SGPBA500", clickDialog());

		// a receipt the payment server refuses (400): SGPBA02, and the receipt is dropped
		billing = billing(web);
		BillingClient.payOnce("coin_100");
		PlatformServer.failNext("/payment/put", 400);
		row(billing, 0).findViewById(R.id.item_button).performClick();
		Host.settle();
		// A refused receipt gives the fixed code SGPBA02 rather than the HTTP status.
		assertEquals(billing.getString(R.string.billing_error) + "\nCODE:SGPBA02", clickDialog());
		assertTrue(billing.isFinishing());
		// The refused receipt is also removed from storage.
		assertNull(new SgpPfSender(web).getReceiptData());
	}
}
