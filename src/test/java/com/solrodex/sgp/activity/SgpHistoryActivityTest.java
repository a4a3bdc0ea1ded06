/*
 * Opens the purchase history from the game page and checks how it merges the payment server's
 * orders with receipts still kept on the device. setUp forces the default time zone to UTC and
 * tearDown restores it, because the shown dates depend on the device zone and the test expects a
 * 9-hour shift. The history helper calls startHistory, opens the started activity, then settles
 * again so the lists can load. The error path reuses SgpBillingActivityTest.clickDialog.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgpstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SgpHistoryActivityTest {

	/**
	 * Captured when the test instance is created, before setUp changes the default, so tearDown
	 * can restore the zone the test run started with.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		Host.prepare();
		PlatformServer.reset();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static Activity history(SgpWebviewActivity web) throws Exception {
		web.startHistory();
		// The first settle yields the started Intent for Host.open; the second lets the history
		// requests finish.
		Activity history = Host.open(Host.settle());
		Host.settle();
		return history;
	}

	private static String text(ListView list, int position, int id) {
		// Builds the row from the adapter at the given position and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void serverRowsLocalReceiptsAndMore() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		PlatformServer.putProduct("coin_100", "100 Coins (Game)", "100 Coins", "¥120", 120, 100, 0, false);
		// Fetches the product list before any receipt is made; the callback ignores status and
		// message.
		new SgpBillingUtility(web).getProductListV3((status, mes) -> { });
		// eleven orders taken by the payment server (one more than a page), then one receipt kept here
		SgpPfSender sender = new SgpPfSender(web);
		for (int i = 1; i <= 12; i++) {
			// For i = 1 to 11 each receipt is only saved; at i = 12 the eleven kept so far are
			// sent first, and only then is GPA.0000-12 saved. So eleven become server orders and
			// one stays local.
			if (i == 12) {
				sender.sendReceiptData(null);
				Host.settle();
			}
			String orderId = "GPA.0000-" + i;
			sender.saveReceiptData(SgpPfSender.makeData(web, "¥120", "{\"orderId\":\"" + orderId + "\",\"productId\":\"coin_100\"}", "c2ln"), orderId);
			// each receipt file is named by the millisecond it is saved in
			Thread.sleep(2);
		}

		Activity history = history(web);
		ListView list = history.findViewById(R.id.historyList);
		// 13 rows = 1 local receipt + 1 historyReflect row + 10 server rows (a page) + 1
		// historyMore row; the eleventh server order is not shown.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("GPA.0000-12", text(list, 0, R.id.historyOrderId));
		assertEquals("100 Coins", text(list, 0, R.id.historyItemName));
		// A receipt kept on the device has no date, so it shows historyNoDate.
		assertEquals(history.getString(R.string.historyNoDate), text(list, 0, R.id.historyDate));
		assertEquals(history.getString(R.string.historyReflect), text(list, 1, R.id.historyOrderId));
		assertEquals(history.getString(R.string.historyMore), text(list, 12, R.id.historyOrderId));

		// server dates are Japan time, shown in the device's zone (UTC here: 9 hours earlier)
		String orderId = text(list, 2, R.id.historyOrderId);
		JSONArray orders = new JSONObject(PlatformServer.account(SgpApplication.getInstance(web).getAuthCode())).getJSONArray("orders");
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("order_id").equals(orderId)) {
				String japan = orders.getJSONObject(i).getString("date");
				// The server date is Japan time, so in UTC it shows 9 hours earlier: 10:00:00
				// becomes 01:00:00 (the day can change too).
				assertEquals(LocalDateTime.parse(japan, format).minusHours(9).format(format), text(list, 2, R.id.historyDate));
				assertEquals("100 Coins (Game)", text(list, 2, R.id.historyItemName));
				return;
			}
		}
		// Reached only if no server order has the shown id.
		throw new AssertionError(orderId + " is no order of the server");
	}

	@Test
	public void noHistoryAndErrorCode() throws Exception {
		SgpWebviewActivity web = Host.newPlayer();
		// 404: no purchases yet, an empty list and no error
		Activity history = history(web);
		// A 404 from /payment/get means no purchases, so the list is empty, the progress is hidden
		// and the screen stays open.
		assertEquals(0, ((ListView) history.findViewById(R.id.historyList)).getAdapter().getCount());
		assertEquals(View.GONE, history.findViewById(R.id.historyProgress).getVisibility());
		assertFalse(history.isFinishing());

		PlatformServer.failNext("/payment/get", 503);
		history = history(web);
		// A 503 becomes the suffix SGPHA503 under errorWithCode; OK finishes with RESULT_OK.
		assertEquals(history.getString(R.string.errorWithCode) + "\nCODE:SGPHA503", SgpBillingActivityTest.clickDialog());
		assertTrue(history.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());

		// a kept receipt without its signed items is not listed
		new SgpPfSender(web).saveReceiptData("{\"invitationCode\":\"INV1\"}", "GPA.0000-1");
		// The 503 was used up, so this history loads normally; the kept receipt has no signed
		// items and only the historyReflect row shows.
		ListView list = history(web).findViewById(R.id.historyList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(web.getString(R.string.historyReflect), text(list, 0, R.id.historyOrderId));
	}

	/** Back goes back to the game page that opened the history, not to the exit question. */
	@Test
	public void backReturnsToTheGamePage() throws Exception {
		Activity history = history(Host.newPlayer());
		// Only an ACTION_UP of the back key is sent, and it alone finishes the history with
		// RESULT_OK.
		history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(history.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
	}
}
