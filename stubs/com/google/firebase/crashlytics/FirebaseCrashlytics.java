// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): keeps the reports in memory and logs them.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    /** Everything the app sent, in order; tests read (and may clear) it. */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        recorded.add(message);
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        recorded.add("exception " + throwable);
        Log.i("FirebaseCrashlytics", "exception", throwable);
    }
}
