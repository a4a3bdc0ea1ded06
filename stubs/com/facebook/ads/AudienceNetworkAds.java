// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): initialisation, only logged.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize");
    }
}
