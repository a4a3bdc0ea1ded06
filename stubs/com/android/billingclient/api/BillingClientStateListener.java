// Stand-in for Google Play Billing (com.android.billingclient.api): connection result callback.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /**
     * The library's interface also declares onBillingServiceDisconnected, which this stub omits.
     */
    void onBillingSetupFinished(int responseCode);
}
