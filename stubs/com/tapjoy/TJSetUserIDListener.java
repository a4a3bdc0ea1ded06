// Stand-in for the Tapjoy SDK (com.tapjoy): user id listener.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(int code, String message);
}
