// Stand-in for the Adjust SDK (com.adjust.sdk): deferred deep link listener.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
