/*
 * Sends account create, lookup and link requests to the server as UTF-8 form-encoded POST bodies
 * through HttpPostJsonTask, and turns each JSON reply into one AccountCallback call. Every request
 * method first stores its callback, URL and query string in instance fields, then starts a task.
 * All of them except linkAccount give the task the shared listener, which reads those fields when
 * the reply arrives. Because the fields are overwritten on each request, a reply reaches the
 * callback of the most recent request, and the retry offered after an empty reply resends whatever
 * url and query were last stored. linkAccount answers through its own listener built from its
 * arguments.
 */
package R;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.dialog.DialogHelper;
import app.log.Logger;
import app.net.HttpPostJsonTask;
import app.net.PostResultListener;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーからのアカウント連携情報を取得する。
 *
 */
public class AccountLinker {

    private static final String TAG = "AccountLinker";
    private SgpBaseActivity activity = null;
    /**
     * Written by each request method before its task starts and read by the shared listener when a
     * reply comes, so url and query are exactly what the retry button resends.
     */
    private String url = null;
    private String query = null;
    /**
     * Receiver of the next reply handled by the shared listener; a request started before an
     * earlier reply arrives replaces it. It may stay null, and every call on it is null-checked.
     */
    private AccountCallback callback = null;

    /**
     * Handles replies for every request except linkAccount. A null result is treated as status 0,
     * the no-response case; 200 and 201 are parsed into onSuccess, 0 offers a retry dialog, and
     * any other status goes to onError unchanged.
     */
    PostResultListener listener = new PostResultListener() {
        @Override
        public void onPostFinished(JSONObject result) {
            Logger.info(TAG, "OnPostFinishedListener onPostFinished");
            String termId;
            int status = 0;
            try {
                if (result != null) {
                    // A missing status key makes get throw JSONException, reported as
                    // onError(424); a value that is not a JSON integer fails the Integer cast and
                    // ends in onError(900).
                    status = (Integer) result.get("status");
                }

                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        // A reply without entry, or an entry without termId or authCode, makes get
                        // throw JSONException, so it ends in onError(424) just like the explicit
                        // empty checks below.
                        JSONObject entry = (JSONObject) result.get("entry");
                        termId = (String) entry.get("termId");
                        if (TextUtils.isEmpty(termId)) {
                            throw new JSONException("termId is null");
                        }
                        String authCode = (String) entry.get("authCode");
                        if (TextUtils.isEmpty(authCode)) {
                            throw new JSONException("authCode is null");
                        }
                        // Optional fields are null when their key is absent, so the callback sees
                        // null rather than an empty string for them.
                        String googleId =
                                entry.has("googleId") ? (String) entry.get("googleId") : null;
                        String invitationCode = entry.has("invitationCode")
                                ? (String) entry.get("invitationCode")
                                : null;
                        String facebookId =
                                entry.has("facebook_id") ? (String) entry.get("facebook_id") : null;
                        int entryStatus = 0;

                        // The entry status arrives as a JSON string and is parsed, so "3" becomes
                        // 3; a numeric JSON value fails the String cast and a non-numeric string
                        // fails parseInt, and both end in onError(900).
                        if (entry.has("status"))
                            entryStatus = Integer.parseInt((String) entry.get("status"));

                        if (callback != null) {
                            callback.onSuccess(termId, authCode, googleId, facebookId, invitationCode,
                                    entryStatus);
                        }
                        break;

                    // Reached when the task delivers null or an explicit status 0; nothing is
                    // reported to the callback until the user picks a button.
                    case 0:
                        // 応答が無い場合は再試行するかを確認する
                        final String[] buttons = {activity.getString(R.string.retry),
                                activity.getString(android.R.string.cancel)};
                        final String message = activity.getString(R.string.connectionError);
                        DialogHelper.createDialog(activity, new DialogHelper.DialogClickCallback() {
                            @Override
                            public void onClick(int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The retry reads the url and query fields at click time, so
                                    // it repeats the most recently stored request, and its reply
                                    // comes back through this same switch.
                                    new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
                                }
                                else if (callback != null) {
                                    // Cancel, or any button other than the positive one, ends the
                                    // request as onError(0).
                                    callback.onError(0);
                                }
                            }
                        }, message, null, buttons);
                        break;

                    default:
                        if (callback != null) {
                            callback.onError(status);
                        }
                        break;
                }
            } catch (JSONException e) {
                // An exception thrown from inside onSuccess is also caught by these handlers, so a
                // callback can receive onError after onSuccess.
                Logger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(424);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(900);
                }
            }
        }
    };
    /**
     * The activity must be non-null: every request reads server URLs, the device type, strings and
     * the user-agent context from it.
     */
    public AccountLinker(SgpBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * queryを作成する
     *
     * @return Query String
     */
    public static String buildQuery(Map query) {
        // Joins entries as key=value pairs separated by &, form-encoding both sides as UTF-8, so
        // {termId: "a b"} gives termId=a+b. A null value yields the bare key, an empty map yields
        // an empty string, and pair order follows the map's iteration order. Keys and values must
        // be Strings or the cast throws ClassCastException, which is not caught here.
        StringBuilder buf = new StringBuilder();
        try {
            boolean parmFirst = true;
            for (Object key : query.keySet()) {
                if (parmFirst) {
                    parmFirst = false;
                } else {
                    buf.append("&");
                }
                buf.append(URLEncoder.encode((String) key, "UTF-8"));
                if (query.get(key) != null) {
                    buf.append("=");
                    buf.append(URLEncoder.encode((String) query.get(key), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path does not run in
            // practice; if it did, the pairs built so far would be returned.
            Logger.error(TAG, "makeQuery " + e.getMessage());
        }
        return buf.toString();
    }

    /**
     * 新規アカウントを作成する。
     */
    public void createAccount(AccountCallback callback, String termId) {
        // Posts marketType 2, the device type and termId to the create URL; the reply goes through
        // the shared listener.
        Logger.debug(TAG, "startCreate" + " termId = " + termId);
        try {
            this.callback = callback;
            url = activity.getServerUrls().getCreateUrl();

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            param.put("termId", termId);
            Logger.debug(TAG,
                    "startCreate" + " mUrl = " + url + " param " + param.toString());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            // A failure before the task starts is only logged, and this method makes no callback
            // call for it.
            Logger.debug(TAG, "startCreate" + " " + e.getMessage());
        }
    }

    /**
     * Facebookアカウントを作成する。
     */
    public void createAccountFacebook(AccountCallback callback, String termId, String facebookId) {
        // Builds the same request as createAccount, adding facebookId only when it is non-empty,
        // so a null or empty id sends a plain create request.
        Logger.debug(TAG, "startCreateFacebook" + " termId " + termId + " facebookId " + facebookId);
        try {
            this.callback = callback;
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("warningDevice", activity.getDeviceType());
            param.put("marketType", "2");
            param.put("termId", termId);

            url = activity.getServerUrls().getCreateUrl();

            if (!TextUtils.isEmpty(facebookId)) {
                param.put("facebookId", facebookId);
            }
            Logger.debug(TAG, "startCreateFacebook mUrl = " + url + " param " + param.toString());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.error(TAG, "startCreateFacebook Exception = " + e.getMessage());
        }
    }

    /**
     * Facebookアカウントを取得する
     */
    public void getAccountFacebook(AccountCallback callback, String termId, String authCode,
            String googleId, String facebookId) {
        // Posts termId plus whichever of authCode, googleId and facebookId are non-empty to the
        // get URL.
        Logger.debug(TAG, "startGetFacebook" + " termId = " + termId);
        try {
            this.callback = callback;
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            url = activity.getServerUrls().getGetUrl();

            param.put("termId", termId);

            if (!TextUtils.isEmpty(authCode)) {
                param.put("authCode", authCode);
            }
            if (!TextUtils.isEmpty(googleId)) {
                param.put("googleId", googleId);
            }
            if (!TextUtils.isEmpty(facebookId)) {
                param.put("facebookId", facebookId);
            }
            Logger.debug(TAG, "startGetFacebook mUrl = " + url + " param " + param.keySet());
            query = buildQuery(param);
            // Unlike the other requests, the user agent is derived from the activity itself rather
            // than from its application context.
            String userAgent = SgpUtility.getUserAgent(this.activity);
            Logger.debug(TAG, "startGetFacebook userAgent = " + userAgent);
            new HttpPostJsonTask(userAgent, listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.error(TAG, "startGetFacebook" + " " + e.getMessage());
        }
    }

    /**
     * アカウントを紐付ける。
     */
    public void linkAccount(final AccountCallback callback, final String termId,
            final String authCode, final String googleId, final String facebookId) {
        // Posts termId and the non-empty optional ids to the link URL, without marketType or
        // warningDevice. There is no try/catch here, so a failure while building the request
        // propagates to the caller.
        Logger.info(TAG, "startLinkAccount アカウント紐付け");
        this.callback = callback;

        this.url = this.activity.getServerUrls().getLinkUrl();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("termId", termId);
        if (!TextUtils.isEmpty(authCode)) {
            param.put("authCode", authCode);
        }
        if (!TextUtils.isEmpty(googleId)) {
            param.put("googleId", googleId);
        }
        if (!TextUtils.isEmpty(facebookId)) {
            param.put("facebookId", facebookId);
        }
        this.query = buildQuery(param);
        Logger.debug(TAG, "startLinkAccount mUrl = " + url);
        // Uses its own listener with no retry dialog, so a missing response (status 0) goes
        // straight to onError(0). It reports to this call's callback.
        HttpPostJsonTask task =
                new HttpPostJsonTask(SgpUtility.getUserAgent(this.activity.getApplicationContext()), new PostResultListener() {
                    @Override
                    public void onPostFinished(JSONObject result) {
                        int status = 0;
                        try {
                            if (result != null) {
                                // A missing status key throws JSONException and ends in
                                // onError(424).
                                status = (Integer) result.get("status");
                            }
                            switch (status) {
                                case HttpURLConnection.HTTP_OK:
                                case HttpURLConnection.HTTP_CREATED:
                                    JSONObject entry = null;
                                    // entry is optional on this path. Without it, entryStatus stays 0.
                                    if (result.has("entry")) {
                                        entry = (JSONObject) result.get("entry");
                                    }
                                    int entryStatus = 0;
                                    if (entry != null && entry.has("status")) {
                                        entryStatus = Integer.parseInt((String) entry.get("status"));
                                    }
                                    if (callback != null) {
                                        // On success the callback gets back the caller's own
                                        // arguments rather than server values, with an empty
                                        // string, not null, as invitationCode.
                                        callback.onSuccess(termId, authCode, googleId, facebookId,
                                                "", entryStatus);
                                    }
                                    break;
                                default:
                                    if (callback != null) {
                                        callback.onError(status);
                                    }
                                    break;
                            }
                        }
                        catch (JSONException e) {
                            // Same error mapping as the shared listener: 424 for JSON structure
                            // errors, 900 for anything else, such as a non-numeric entry status.
                            Logger.error(TAG, e.getMessage());
                            if (callback != null) {
                                callback.onError(424);
                            }
                        }
                        catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                            if (callback != null) {
                                callback.onError(900);
                            }
                        }
                    }
                });
        task.execute(url, query);
    }

    /**
     * Google Playアカウント新規作成
     */
    public void createAccountGoogle(AccountCallback callback, String termId, String googleId) {
        // Same create request as createAccount, adding googleId only when it is non-empty.
        Logger.debug(TAG, "startPlayCreateGoogle");
        try {
            this.callback = callback;

            url = activity.getServerUrls().getCreateUrl();

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            param.put("termId", termId);
            if (!TextUtils.isEmpty(googleId)) {
                param.put("googleId", googleId);
            }
            Logger.debug(TAG, "startPlayCreateGoogle mUrl = " + url + " param " + param.toString());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.error(TAG, "startPlayCreateGoogle Exception = " + e.getMessage());
        }
    }

    /**
     * Sends exactly the request getAccountPlay sends: termId plus a non-empty authCode posted to
     * the get URL, with the reply handled by the shared listener.
     */
    public void registerFcm(AccountCallback callback, String termId, String authCode) {
        Logger.debug(TAG, "startPlayFcm");
        try {
            this.callback = callback;
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            param.put("termId", termId);

            url = activity.getServerUrls().getGetUrl();

            if (!TextUtils.isEmpty(authCode)) {
                param.put("authCode", authCode);
            }
            Logger.debug(TAG, "startPlayFcm mUrl = " + url + " param " + param.keySet());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.error(TAG, "startPlayFcm Exception = " + e.getMessage());
        }
    }

    /**
     * ユーザ存在確認
     */
    public void getAccountPlay(AccountCallback callback, String termId, String authCode) {
        // Posts termId and, when non-empty, authCode to the get URL; the parsed entry reaches
        // onSuccess with absent optional ids as null.
        Logger.debug(TAG, "startPlayGet" + " termId = " + termId);
        try {
            this.callback = callback;

            url = activity.getServerUrls().getGetUrl();

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            param.put("termId", termId);
            if (!TextUtils.isEmpty(authCode)) {
                param.put("authCode", authCode);
            }
            Logger.debug(TAG, "startPlayGet mUrl = " + url + " param " + param.keySet());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.debug(TAG, "startPlayGet" + " " + e.getMessage());
        }
    }

    /**
     * Google Playアカウントを取得する
     */
    public void getAccountGoogle(AccountCallback callback, String termId, String authCode,
            String googleId) {
        // Like getAccountPlay, but also adds googleId when it is non-empty.
        Logger.debug(TAG, "startPlayGetGoogle");
        try {
            this.callback = callback;
            url = activity.getServerUrls().getGetUrl();

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("marketType", "2");
            param.put("warningDevice", activity.getDeviceType());
            param.put("termId", termId);

            if (!TextUtils.isEmpty(authCode)) {
                param.put("authCode", authCode);
            }
            if (!TextUtils.isEmpty(googleId)) {
                param.put("googleId", googleId);
            }
            Logger.debug(TAG, "startPlayGetGoogle mUrl = " + url + " param " + param.keySet());
            query = buildQuery(param);
            new HttpPostJsonTask(SgpUtility.getUserAgent(activity.getApplicationContext()), listener).execute(url, query);
        }
        catch (Exception e) {
            Logger.error(TAG, "startPlayGetGoogle Exception = " + e.getMessage());
        }
    }

    /**
     * onError receives the HTTP status, 0 for no response or a cancelled retry, 424 for a missing
     * or empty required field, and 900 for other failures. entryStatus is the entry status, or 0 when
     * absent.
     */
    public interface AccountCallback {
        /**
         * Called only for 200 or 201 replies; through the shared listener, termId and authCode are
         * guaranteed non-empty.
         */
        void onSuccess(String termId, String authCode, String googleId, String facebookId,
                String invitationCode, Integer entryStatus);

        void onError(int error);
    }

}
