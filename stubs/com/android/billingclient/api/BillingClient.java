// Stand-in for Google Play Billing (com.android.billingclient.api): it charges nothing. Every
// purchase ends as cancelled by the user, unless a test has called payOnce(sku) for that product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    /** The product that the next purchase pays for; set only by a test. */
    private static String paidSku = null;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test only: the next purchase of this product is paid (once). */
    public static synchronized void payOnce(String sku) {
        paidSku = sku;
    }

    private static synchronized boolean takePayment(String sku) {
        boolean paid = sku.equals(paidSku);
        if (paid) {
            paidSku = null;
        }
        return paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        // Always reports OK on a later main-loop turn, while the library binds to the Play Store
        // service and can fail.
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connected = false;
    }

    /** The answer reaches the PurchasesUpdatedListener later, on the main thread. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final String sku = params.getSku();
        if (!takePayment(sku)) {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        long now = System.currentTimeMillis();
        String token = UUID.randomUUID().toString();
        String json = "{\"orderId\":\"GPA." + token.substring(0, 23).toUpperCase() + "\""
                + ",\"packageName\":\"" + context.getPackageName() + "\""
                + ",\"productId\":\"" + sku + "\""
                + ",\"purchaseTime\":" + now
                + ",\"purchaseState\":0"
                + ",\"purchaseToken\":\"" + token + "\"}";
        final Purchase purchase = new Purchase(json, sign(json));
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    /** A digest of the purchase data stands in for Google's signature. */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
