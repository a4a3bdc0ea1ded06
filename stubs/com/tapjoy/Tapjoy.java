// Stand-in for the Tapjoy SDK (com.tapjoy): connects at once, keeps what the app sends in memory
// and logs it; its placements have no content.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy {

    /** Everything the app sent, in order; tests read (and may clear) it. */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private static boolean connected;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    static void record(String what) {
        recorded.add(what);
        Log.i("Tapjoy", what);
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        record("connect " + sdkKey + " " + connectFlags);
        // The listener hears success before connect returns, while the SDK connects over the
        // network and may fail.
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enable) {
        record("debug " + enable);
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
        record("userId " + userId);
        // Success is reported at once, without the SDK's round trip.
        listener.onSetUserIDSuccess();
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        record("optOutAdvertisingID " + optOut);
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
