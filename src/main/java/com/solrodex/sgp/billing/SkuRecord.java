/*
 * Plain public fields for one product's sale data, filled by direct assignment.
 */
package com.solrodex.sgp.billing;

/**
 * 商品の販売情報（決済サーバの商品リストの1件）。status が 0 の商品だけ購入できる。
 */
public class SkuRecord {
	public String sku;
	public int price;
	public int status;
	public boolean is_free;
	public int coin;
}
