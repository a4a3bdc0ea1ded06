// Stand-in for the Facebook SDK (com.facebook.login.widget): the login button. A click runs the
// login at once: success when a test has signed a user in (AccessToken.setCurrentAccessToken), else cancel.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private CallbackManager callbackManager;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackManager != null) {
                    int resultCode = AccessToken.getCurrentAccessToken() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                    callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, resultCode, null);
                }
            }
        });
    }

    /**
     * Permissions are ignored, while the SDK's button asks for them at login.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(callback);
    }
}
