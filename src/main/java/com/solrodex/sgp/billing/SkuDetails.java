/*
 * Holds one product-list entry as the user sees it: SKU, display price text, title and
 * description, set once in the constructor and read through getters.
 */
package com.solrodex.sgp.billing;

/**
 * 商品詳細情報（決済サーバの商品リストの1件）
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String sku, String price, String title, String description) {
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
