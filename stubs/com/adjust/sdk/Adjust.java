// Stand-in for the Adjust SDK (com.adjust.sdk): keeps what the app sends in memory and logs it.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {

    /** Everything the app sent, in order; tests read (and may clear) it. */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    static void record(String what) {
        recorded.add(what);
        Log.i("Adjust", what);
    }

    /**
     * Only records the config; unlike the Adjust SDK, nothing starts and no data leaves the
     * device.
     */
    public static void onCreate(AdjustConfig config) {
        record("onCreate " + config.appToken + " " + config.environment + " " + config.logLevel);
    }

    public static void trackEvent(AdjustEvent event) {
        record("event " + event.eventToken + " " + event.callbackParameters
                + (event.currency != null ? " revenue " + event.revenue + " " + event.currency : ""));
    }

    public static void onResume() {
        record("resume");
    }

    public static void onPause() {
        record("pause");
    }

    public static void setPushToken(String token, Context context) {
        record("pushToken " + token);
    }
}
