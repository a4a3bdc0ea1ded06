// Stand-in for the Adjust SDK (com.adjust.sdk): passes the install referrer on to Adjust.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Records only; the SDK forwards it.
        Adjust.record("referrer " + intent.getStringExtra("referrer"));
    }
}
