// Stand-in for Google Play services auth (com.google.android.gms.auth): account access is granted.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static void requestGoogleAccountsAccess(Context context) throws GoogleAuthException, IOException {
    }
}
