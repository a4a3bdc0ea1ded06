// Stand-in for the Tapjoy SDK (com.tapjoy): connect listener.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure(int code, String message);
}
