// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): settings, only logged.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {

    public enum IntegrationErrorMode {
        /**
         * The SDK defines further modes.
         */
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    public static void addTestDevice(String deviceIdHash) {
        Log.i("AdSettings", "addTestDevice " + deviceIdHash);
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
        Log.i("AdSettings", "setIntegrationErrorMode " + mode);
    }
}
