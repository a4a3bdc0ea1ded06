/*
 * Robolectric tests of purchase-receipt recovery, where SgpPfSender keeps a receipt whose
 * /payment/put send did not go through and sends it again later. The first test fails a real
 * purchase with 503, returns result 0 to the game page, and expects a dialog listing the stored
 * order id, an emptied store, a reloaded page and a credited balance. The second test sends one
 * receipt per server status and shows that only 503 keeps it stored. It also checks how
 * SgpReceiptMaker.makePrice splits display prices.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpBillingActivityTest;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingRecoveryTest {

	@Before
	public void setUp() {
		// Every test starts from a prepared Host and a reset PlatformServer, so requests recorded
		// and failures queued by one test do not leak into the next.
		Host.prepare();
		PlatformServer.reset();
	}

	@Test
	public void storedReceiptIsResentWhenTheBillingScreenReturns() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		SgpBillingActivity billing = SgpBillingActivityTest.billing(web);
		BillingClient.payOnce("coin_100");
		// The next /payment/put answers 503, the one status the second test shows leaves the
		// receipt stored.
		PlatformServer.failNext("/payment/put", 503);
		SgpBillingActivityTest.row(billing, 0).findViewById(R.id.item_button).performClick();
		Host.settle();
		// After the failed send, the billing screen finishes with result code 0, which is
		// Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(billing).getResultCode());
		// The order id is read from the signatureItems object of the body PlatformServer received.
		// It is also the title the receipt was stored under.
		String orderId = new JSONObject(PlatformServer.received("/payment/put")).getJSONObject("signatureItems").getString("orderId");
		assertEquals(orderId, new SgpPfSender(web).getReceiptData());

		// the game page gets the result and resends what is stored, listing it meanwhile
		Map<String, String> headers = shadowOf(web.webView).getLastAdditionalHttpHeaders();
		// Result code 0 from the billing screen goes to the web activity. Idling runs its posted
		// work so that the dialog shows.
		shadowOf(web).receiveResult(new Intent(web, SgpBillingActivity.class), 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(orderId, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// Settling lets the resend finish, after which the dialog is dismissed and the stored
		// title is gone.
		Host.settle();
		assertFalse(dialog.isShowing());
		assertNull(new SgpPfSender(web).getReceiptData());
		// then loads the page again
		assertNotSame(headers, shadowOf(web.webView).getLastAdditionalHttpHeaders());
		String authCode = SgpApplication.getInstance(web).getAuthCode();
		// The resent receipt credits the account, so the balance reaches 100 for coin_100.
		assertEquals(100, new JSONObject(PlatformServer.account(authCode)).getInt("balance"));
	}

	@Test
	public void receiptIsDeletedOrKeptByThePaymentServersStatus() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		SgpPfSender sender = new SgpPfSender(web);
		// No failure is queued for 201, so that send succeeds. The statuses 400, 430, 437 and 446
		// also delete the receipt, and only 503 keeps it.
		for (int status : new int[] { 201, 400, 430, 437, 446, 503 }) {
			String orderId = "GPA.0000-" + status;
			String receipt = SgpPfSender.makeData(web, "¥120", "{\"orderId\":\"" + orderId + "\",\"productId\":\"coin_100\"}", "c2ln");
			// saveReceiptData returns 0 for a new title and 1 when the same title is already
			// stored.
			assertEquals(0, sender.saveReceiptData(receipt, orderId));
			// a stored title is not saved twice
			assertEquals(1, sender.saveReceiptData(receipt, orderId));
			if (status != 201) {
				PlatformServer.failNext("/payment/put", status);
			}
			web.runFirstRecovery();
			Host.settle();
			// The body sent is the stored receipt string exactly as makeData built it.
			assertEquals(receipt, PlatformServer.received("/payment/put"));
			assertEquals(status == 503 ? orderId : null, sender.getReceiptData());
		}

		// the display price splits into unit and amount for the receipt
		assertArrayEquals(new String[] { "$", "1200.50" }, SgpReceiptMaker.makePrice("$1,200.50"));
		assertArrayEquals(new String[] { "USD", "100" }, SgpReceiptMaker.makePrice("100 USD"));
		assertArrayEquals(new String[] { "Free", "0" }, SgpReceiptMaker.makePrice("Free"));
	}
}
