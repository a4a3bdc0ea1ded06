// Stand-in for the Facebook SDK (com.facebook.appevents): keeps the app events in memory and logs them.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** Everything the app sent, in order; tests read (and may clear) it. */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String what) {
        recorded.add(what);
        Log.i("AppEventsLogger", what);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        record("activateApp");
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        record("purchase " + purchaseAmount + " " + currency);
    }
}
