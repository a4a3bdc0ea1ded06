/*
 * Holds the identifiers that tie one Android device to a user, built either from a server JSON
 * entry or from direct arguments. Both constructors first reset every field to an empty string and
 * the status to 0, then require a non-empty androidId and leave each absent or empty optional
 * value as "", so no field is null after construction. clearAuth later removes only the
 * authentication-related values.
 */
package R;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイスユーザーのデータ（Androidデバイスと関連付けるされた情報一式）の保持と、
 * JSONデータからの構成を行います。
 */

public class DeviceUser {
    private String androidId = "";
    private String appId = "";
    private String termId = "";
    private String authCode = "";
    private String googleId = "";
    private String facebookId = "";
    private int status = 0;

    /**
     * JSONから構成します。
     * @param entry JSONデータ
     * @param status セットするステータス値
     * @throws JSONException ステータス以外の基本データが読み込めない場合に発生します。
     */
    public DeviceUser(JSONObject entry, int status) throws JSONException {
        // Resetting first gives each missing key its empty-string default. The androidId check
        // then sees either the value read or that default, so an entry without androidId fails the
        // same way as one with an empty value.
        reset();
        if (entry.has("androidId")) {
            // The cast requires a JSON string; a value of another type throws ClassCastException
            // rather than the declared JSONException.
            this.androidId = (String) entry.get("androidId");
        }
        if (TextUtils.isEmpty(androidId)) {
            throw new JSONException("androidId is empty");
        }
        if (entry.has("appId")) {
            this.appId = (String) entry.get("appId");
        }
        if (entry.has("termId")) {
            this.termId = (String) entry.get("termId");
        }
        if (entry.has("authCode")) {
            this.authCode = (String) entry.get("authCode");
        }
        if (entry.has("googleId")) {
            this.googleId = (String) entry.get("googleId");
        }
        if (entry.has("facebookId")) {
            this.facebookId = (String) entry.get("facebookId");
        }
        // The status comes from the caller, not from the entry.
        this.status = status;
    }

    /**
     * JSONではなく、各フィールドを直接指定して構成します。
     * @param androidId Android固有識別子
     * @param appId アプリ識別子
     * @param termId 端末識別子
     * @param authCode 認証コード
     * @param googleId Googleのid
     * @param facebookId Facebookのid
     * @param status ステータスコード
     * @throws Exception ユーザー識別に必要なandroidIdがnull/0文字列の場合に発生します
     */
    public DeviceUser(String androidId, String appId, String termId, String authCode, String googleId, String facebookId, int status) throws Exception {
        // Empty or null optional arguments keep the "" set by reset, so the getters return ""
        // rather than null.
        reset();
        if (TextUtils.isEmpty(androidId)) {
            throw new Exception("androidId is empty");
        }
        this.androidId = androidId;
        if (!TextUtils.isEmpty(appId)) {
            this.appId = appId;
        }
        if (!TextUtils.isEmpty(termId)) {
            this.termId = termId;
        }
        if (!TextUtils.isEmpty(authCode)) {
            this.authCode = authCode;
        }
        if (!TextUtils.isEmpty(googleId)) {
            this.googleId = googleId;
        }
        if (!TextUtils.isEmpty(facebookId)) {
            this.facebookId = facebookId;
        }
        this.status = status;
    }

    private void reset() {
        this.androidId = "";
        this.appId = "";
        this.termId = "";
        this.authCode = "";
        this.googleId = "";
        this.facebookId = "";
        this.status = 0;
    }

    /**
     * Drops the auth code and linked account ids but keeps the device and app identity and the
     * status.
     */
    public void clearAuth() {
        this.authCode = "";
        this.googleId = "";
        this.facebookId = "";
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTermId() {
        return termId;
    }

    @Override
    public String toString() {
        // Locale.US fixes how %d renders the status, whatever the device locale.
        return String.format(Locale.US,
                "androidId : %s, appId :%s, termId :%s, authCode :%s, googleId :%s, facebookId : %s, status :%d",
                androidId, appId, termId, authCode, googleId, facebookId, status
        );
    }
}
