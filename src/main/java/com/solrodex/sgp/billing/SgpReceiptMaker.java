/*
 * Builds the receipt JSON for a purchase and splits a displayed price into a currency unit and a
 * plain decimal amount, a split that makeData here and SgpPfSender.makeData both use.
 */
package com.solrodex.sgp.billing;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SgpReceiptMaker {

    static final String TAG = SgpReceiptMaker.class.getSimpleName();

    /**
     * URL-encodes as UTF-8, turning spaces into '+'; null is returned only on
     * UnsupportedEncodingException.
     */
    private static String enCodeingUTF8(String data) {
        String result = null;
        try {
            result = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every value is a quoted string except signature_items, which is the purchase's original JSON
     * inserted as is. A null price becomes "0", which makePrice splits into an empty unit and 0.
     * Returns null if building throws.
     */
    public static String makeData(Purchase purchase, String price) {
    	Logger.debug(TAG, "makeData purchase.sku = " + purchase.getSku() + " price = " + price);
        if (price == null) {
            price = "0";
        }
    	StringBuffer sb = null;
    	String ret = null;
		try {
        sb = new StringBuffer();
        String[] priceParts = makePrice(price);
        Logger.debug(TAG, "makeData price = " + price + " currency_unit = " + priceParts[0] + " currency_price = " + priceParts[1]);
        sb.append("{\"currency_price\":\"")
                .append(priceParts[1])
                .append("\"")
                .append(",\"currency_unit\":\"")
                .append(enCodeingUTF8(price))
                .append("\"")
                .append(",\"quantity\":\"1")
                .append("\"")
                .append(",\"signature_items\":")
                .append(purchase.mOriginalJson)
                .append(",\"signature\":\"")
                .append(purchase.mSignature)
                .append("\"")
                .append(",\"product_id\":\"")
                .append(purchase.mSku)
                .append("\"")
                .append("}");
		ret = sb.toString();
		} catch (Exception e) {
            Logger.error(TAG, "makeData Exception");
            e.printStackTrace();
		    ret = null;
        }
        return ret;
    }

    /**
     * Returns {unit, amount}, or null for null input. For "$1,200.50" the unit is "$" and the
     * amount 1200.50; an input with no usable number, such as "free", comes back unchanged with
     * amount "0".
     */
    public static String[] makePrice(String currencyPrice) {

        if( currencyPrice==null ) {
            return null;
        }

        // Trim leading and trailing spaces
        String price = currencyPrice.replaceAll ("^ +| +$", "" );

        String unit = null;
        String amount = null;
        // The '.' in these patterns matches any character, so digit groups joined by commas or
        // dots are taken as one number.
        if (price.matches("^\\d.*")) {
            // Number first: removing the leading number leaves the unit
            unit = price.replaceFirst("^\\d+(?:.\\d+)*", "");
        } else {
            // Unit first: removing the trailing number leaves the unit
            unit = price.replaceFirst("\\d+(?:.\\d+)*$", "");
        }
        amount = price.replace(unit, "");
        unit = unit.replaceAll("^ +| +$", "");
        amount = amount.replaceAll("^\\D+|\\D+$", "");
        // Thousands commas are dropped, the first other non-digit becomes the decimal point, and
        // any later ones are removed.
        amount = amount.replaceAll(",(\\d{3})", "$1");
        amount = amount.replaceAll("\\D", "_");
        amount = amount.replaceFirst("_", ".");
        amount = amount.replaceAll("_", "");
        if (amount.matches("^\\d+(\\.\\d+)?$") && ( unit != null )) {
            currencyPrice = unit;
        } else {
            amount = "0";
        }
        Logger.debug(TAG, "makePrice currency_unit = " + currencyPrice + " currency_price = " + amount);

        return new String[] { currencyPrice, amount };
    }
}
