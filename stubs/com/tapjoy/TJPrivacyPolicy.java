// Stand-in for the Tapjoy SDK (com.tapjoy): privacy settings, kept with the other Tapjoy calls.
package com.tapjoy;

public class TJPrivacyPolicy {

    public void setBelowConsentAge(TJStatus isBelowConsentAge) {
        Tapjoy.record("belowConsentAge " + isBelowConsentAge);
    }
}
