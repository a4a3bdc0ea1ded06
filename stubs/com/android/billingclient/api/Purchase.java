// Stand-in for Google Play Billing (com.android.billingclient.api): one bought item.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        try {
            this.parsedJson = new JSONObject(originalJson);
        } catch (JSONException e) {
            // The library's constructor throws JSONException itself, while this one wraps it
            // unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
