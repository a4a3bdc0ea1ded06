// Stand-in for the Facebook SDK (com.facebook): hands the login result to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    /** Request code of the Facebook login screen. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginButton.registerCallback. */
    public void registerCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** The login answers success only when it came back OK and a user is signed in; else cancel. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The data intent is ignored and onError is never raised, unlike the SDK.
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            loginCallback.onSuccess(new LoginResult(accessToken));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }
}
