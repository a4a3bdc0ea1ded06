/*
 * Holds a purchase's SKU, original JSON and signature; other classes in the package read the last
 * two fields directly.
 */
package com.solrodex.sgp.billing;

/**
 * 購入情報（Google Play の購入データと署名）
 */
public class Purchase {
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String sku, String jsonPurchaseInfo, String signature) {
		mSku = sku;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
}
