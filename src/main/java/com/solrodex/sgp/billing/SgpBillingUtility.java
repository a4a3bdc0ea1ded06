/*
 * Connects to the Play billing client, fetches the product list and balance from the payment
 * server, and carries a purchase through to receipt saving and upload. init must run before
 * buyItemV3, and getProductListV3 should succeed before a purchase, because SKU lookups walk the
 * cached SkuDetails list. Every server and billing callback checks mActivity first, so once
 * destroy() clears it no listener is called. A purchase's listener is held in mBuyItemListener
 * from buyItemV3 until returnBuyItem hands it one status and clears the buying SKU on the
 * application.
 */
package com.solrodex.sgp.billing;

import R.AppConfig;

import app.log.Logger;
import app.net.HttpPostTask;
import app.net.PostResultListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金処理。商品・価格・残高は決済サーバ(PAYMENT_URL)から取得し、購入は Google Play の課金で行う。
 * 購入したレシートは SgpPfSender で保存・送信する。destroy() の後は結果を通知しない。
 */
public class SgpBillingUtility implements PurchasesUpdatedListener {

	static final String TAG = SgpBillingUtility.class.getSimpleName();

	private SgpBaseActivity mActivity = null;
	private SgpApplication mApplication = null;
	private BillingClient mBillingClient = null;
	/**
	 * Filled by getProductListV3 and searched linearly by findSkuDetails; null until the first
	 * product fetch with status 200.
	 */
	private ArrayList<SkuDetails> mSkuDetailsList = null;
	private HashMap<String, SkuRecord> mSkuRecordHash = null;
	/**
	 * Listener of the purchase in progress; set by buyItemV3, then taken and cleared by
	 * returnBuyItem, so each purchase reports at most once.
	 */
	private BuyItemListener mBuyItemListener = null;

	/** 200: 成功、-2: 課金に接続できない */
	public interface InitListener {
		public void onFinished(int status, String mes);
	}
	/** 200: 成功、それ以外は決済サーバの状態 */
	public interface GetProductListListener {
		public void onFinished(int status, String mes);
	}
	/** 200: 成功、それ以外は決済サーバの状態 */
	public interface GetBalanceListener {
		public void onFinished(int status, int balance);
	}
	/** 0: 購入した、1: 購入しなかった(画面はそのまま)、2: エラー */
	public interface BuyItemListener {
		public void onFinished(int status, String mes);
	}

	public SgpBillingUtility(SgpBaseActivity activity) {
		mActivity = activity;
		mApplication = SgpApplication.getInstance(activity);
	}

	/**
	 * 課金サービスへの接続
	 */
	public void init(final InitListener listener) {
		// Registering this object as the listener is what routes launchBillingFlow results into
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				Logger.debug(TAG, "onBillingSetupFinished responseCode = " + responseCode);
				// destroy() nulls mActivity, so a setup result that arrives afterwards is dropped
				// without calling the listener.
				if (mActivity == null) return;
				// Maps the billing response onto this class's codes: OK becomes 200, any other
				// code -2, and the message is always null.
				listener.onFinished(responseCode == BillingClient.BillingResponse.OK ? 200 : -2, null);
			}
		});
	}

	/**
	 * 決済サーバへ appId・authCode を送る
	 */
	private void postPayment(String path, PostResultListener listener) {
		try {
			// Every payment-server call sends the same body (appId, the application's auth code
			// and market type "2"); only path differs, for example "products" or "balance".
			JSONObject postObj = new JSONObject();
			postObj.put("appId", AppConfig.getInstance(mActivity).getAppId());
			postObj.put("authCode", mApplication.getAuthCode());
			postObj.put("marketType", "2");
			String url = AppConfig.getInstance(mActivity).getPaymentUrl() + path;
			Logger.debug(TAG, "postPayment url = " + url);
			new HttpPostTask(SgpUtility.getUserAgent(mActivity.getApplicationContext()), listener).execute(url, postObj.toString());
		} catch (JSONException e) {
			// If building the JSON fails, nothing is sent and the listener is not called.
			e.printStackTrace();
		}
	}

	/**
	 * 商品リスト取得。補助情報 "SkuRecordHash" と "SkuDetailsList" も設定する。
	 */
	public void getProductListV3(final GetProductListListener listener) {
		postPayment("products", new PostResultListener() {
			@Override
			public void onPostFinished(JSONObject result) {
				if (mActivity == null) return;
				int status = 0;
				try {
					status = result.getInt("status");
					// A status other than 200 is passed to the listener as it came and leaves the
					// cached lists unchanged.
					if (status == 200) {
						// New collections are built and swapped into the fields only after every
						// item parsed, so a JSON error partway through keeps the previous lists.
						ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
						HashMap<String, SkuRecord> skuRecordHash = new HashMap<String, SkuRecord>();
						JSONArray list = result.getJSONObject("entry").getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							SkuRecord skuRecord = new SkuRecord();
							skuRecord.sku = item.getString("sku");
							skuRecord.price = item.getInt("price");
							skuRecord.status = item.getInt("status");
							skuRecord.is_free = item.getBoolean("is_free");
							skuRecord.coin = item.getInt("coin");
							// A duplicate sku replaces the earlier record in the map but still
							// adds a second SkuDetails to the list.
							skuRecordHash.put(skuRecord.sku, skuRecord);
							skuDetailsList.add(new SkuDetails(skuRecord.sku, item.getString("display_price"),
									item.getString("title"), item.getString("description")));
						}
						mSkuDetailsList = skuDetailsList;
						mSkuRecordHash = skuRecordHash;
						mApplication.putExtra("SkuRecordHash", skuRecordHash);
						mApplication.putExtra("SkuDetailsList", skuDetailsList);
					}
				} catch (JSONException e) {
					Logger.error(TAG, "getProductListV3 " + e.getMessage());
					// A missing or mistyped field, including a missing status, is reported as -1.
					status = -1;
				}
				listener.onFinished(status, null);
			}
		});
	}

	/**
	 * 残高取得
	 */
	public void getBalanceFromPf(final GetBalanceListener listener) {
		postPayment("balance", new PostResultListener() {
			@Override
			public void onPostFinished(JSONObject result) {
				if (mActivity == null) return;
				int status = 0;
				// balance stays -1 unless status is 200 and the entry parses: a status of 503
				// reports (503, -1), and 200 with a bad entry reports (-1, -1).
				int balance = -1;
				try {
					status = result.getInt("status");
					if (status == 200) {
						balance = result.getJSONObject("entry").getInt("balance");
					}
				} catch (JSONException e) {
					Logger.error(TAG, "getBalanceFromPf " + e.getMessage());
					status = -1;
				}
				listener.onFinished(status, balance);
			}
		});
	}

	/**
	 * Linear search by SKU over mSkuDetailsList, returning the first match or null; requires
	 * getProductListV3 to have filled the list.
	 */
	private SkuDetails findSkuDetails(String sku) {
		for (SkuDetails skuDetails : mSkuDetailsList) {
			if (skuDetails.getSku().equals(sku)) return skuDetails;
		}
		return null;
	}

	/**
	 * 商品購入。結果は onPurchasesUpdated から listener に通知する。
	 */
	public void buyItemV3(BuyItemListener listener, String sku) {
		Logger.debug(TAG, "buyItemV3 sku = " + sku);
		// Stored before the flow is launched, so the result arriving in onPurchasesUpdated can
		// find it.
		mBuyItemListener = listener;
		// The application records the SKU being bought, or null when the SKU is not in the cached
		// product list.
		mApplication.setBuyingSku(findSkuDetails(sku));
		int responseCode = mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSku(sku).build());
		// A launch that does not return OK reports status 2 at once.
		if (responseCode != BillingClient.BillingResponse.OK) {
			returnBuyItem(2);
		}
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
		Logger.debug(TAG, "onPurchasesUpdated responseCode = " + responseCode);
		if (mActivity == null) return;
		// A user cancel is status 1, leaving the screen as it is; any other failure, or OK with a
		// null list, is status 2.
		if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
			returnBuyItem(1);
			return;
		}
		if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
			returnBuyItem(2);
			return;
		}
		/**
		 * レシート保存（タイトルは注文ID）
		 */
		SgpPfSender pfSender = new SgpPfSender(mActivity);
		// Every purchase is saved before anything is sent; the first one whose receipt cannot be
		// built or saved ends the loop with status 2, and the ones before it stay saved.
		for (com.android.billingclient.api.Purchase item : purchases) {
			Purchase purchase = new Purchase(item.getSku(), item.getOriginalJson(), item.getSignature());
			SkuDetails skuDetails = findSkuDetails(purchase.getSku());
			// The price is the display price text from the product list, or null when the SKU is
			// not cached.
			String receipt = SgpPfSender.makeData(mActivity, skuDetails == null ? null : skuDetails.getPrice(),
					purchase.mOriginalJson, purchase.mSignature);
			// A negative result from saveReceiptData counts as a failed save.
			if (receipt == null || pfSender.saveReceiptData(receipt, item.getOrderId()) < 0) {
				returnBuyItem(2);
				return;
			}
		}
		/**
		 * レシート送信。送れないときは保存したレシートを課金回復で送る。
		 */
		if (!SgpNetworkUtils.isConnected(mActivity)) {
			// Offline still reports 0, because the receipts are already on the device.
			returnBuyItem(0);
			return;
		}
		pfSender.sendReceiptData(new SgpPfSender.OnPfSenderListener() {
			@Override
			public void onFinished(boolean hasError, int count) {
				Logger.debug(TAG, "sendReceiptData onFinished hasError = " + hasError + " count = " + count);
				// A send error turns an already saved purchase into status 2; count is only
				// logged.
				returnBuyItem(hasError ? 2 : 0);
			}
		});
	}

	/**
	 * Takes the listener and clears the field before calling it, so a second result for the same
	 * purchase reaches no one; the buying SKU is cleared even when no listener is left to tell.
	 */
	private void returnBuyItem(int status) {
		BuyItemListener listener = mBuyItemListener;
		mBuyItemListener = null;
		mApplication.setBuyingSku(null);
		if (listener != null && mActivity != null) {
			listener.onFinished(status, null);
		}
	}

	/**
	 * Returns the cached list itself, null before the first product fetch with status 200.
	 */
	public ArrayList<SkuDetails> getSkuDetailsList() {
		return mSkuDetailsList;
	}

	public HashMap<String, SkuRecord> getSkuRecordHash() {
		return mSkuRecordHash;
	}

	/**
	 * 課金サービスを切断する。以後の結果は通知しない。
	 */
	public void destroy() {
		// A null client, as before init, is skipped.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
		mBillingClient = null;
		// Clearing mActivity is what every pending callback checks in order to stay silent from
		// here on.
		mActivity = null;
	}
}
