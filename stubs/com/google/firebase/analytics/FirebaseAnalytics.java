// Stand-in for Firebase Analytics (com.google.firebase.analytics): keeps the events in memory and logs them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    /** Everything the app sent, in order; tests read (and may clear) it. */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String what = name + " " + params;
        recorded.add(what);
        Log.i("FirebaseAnalytics", what);
    }
}
