// Stand-in for the Facebook SDK (com.facebook): the signed-in user. There is none unless a test sets one.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Used by tests (and LoginManager.logOut) to sign a user in or out. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept only in memory, while the SDK also saves it and broadcasts the change.
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
