/*
 * Sends device-user get, set and delete requests as JSON POST bodies through HttpPostTask and
 * reports each answer through a DeviceUserCallback. The address is the device-user URL from
 * AppConfig with the operation name appended. Each call builds a new task and a new listener bound
 * to its own callback and user, so overlapping requests report separately. The listener maps the
 * reply's status field to onSuccess or onError, and for a 200 reply it checks that a returned
 * entry belongs to the requested user.
 */
package R;

import android.content.Context;

import app.net.HttpPostTask;
import app.net.PostResultListener;
import app.log.Logger;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイスユーザーのデータ（Androidデバイスと関連付けるされた情報一式）を、
 * サーバーへの問い合わせにより取得・設定・削除します。
 */

public class DeviceUserService {
    /**
     * onError receives either the server's status or a local code: 999 for a reply about another
     * user, 600 for unreadable JSON, 900 for any other failure while handling the reply, and 0
     * when the reply has no status.
     */
    public interface DeviceUserCallback {
        void onSuccess(DeviceUser result);

        void onError(int status);
    }

    static final String TAG = "DeviceUserService";
    private Context appContext = null;
    private SgpApplication application = null;
    /**
     * Rewritten by every request before it is sent; it is used only to build and log that
     * request's address.
     */
    private String endpointUrl = null;

    public DeviceUserService(Context context) {
        appContext = context.getApplicationContext();
        application = SgpApplication.getInstance(appContext);
    }

    /**
     * Sends only the androidId; "delete" is appended directly to the configured base, so any
     * separating slash must end that base.
     */
    public void deleteDeviceUser(DeviceUserCallback cb, DeviceUser deviceUser) {
        try {
            HttpPostTask request = new HttpPostTask(SgpUtility.getUserAgent(appContext));
            request.setListener(responseListener(cb, deviceUser));
            endpointUrl = application.getConfig().getDeviceUserUrl() + "delete";

            JSONObject sendJson = new JSONObject();
            sendJson.put("androidId", deviceUser.getAndroidId());
            Logger.debug(TAG, "/deviceuser/delete mUrl = " + endpointUrl + " param " + sendJson.toString());
            request.execute(endpointUrl, sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks a user up by androidId and appId; the listener compares a returned entry against these
     * same two values.
     */
    public void getDeviceUser(DeviceUserCallback cb, DeviceUser deviceUser) {
        try {
            HttpPostTask request = new HttpPostTask(SgpUtility.getUserAgent(appContext));
            request.setListener(responseListener(cb, deviceUser));
            endpointUrl = application.getConfig().getDeviceUserUrl() + "get";

            JSONObject sendJson = new JSONObject();
            sendJson.put("androidId", deviceUser.getAndroidId());
            sendJson.put("appId", deviceUser.getAppId());
            Logger.debug(TAG, "/deviceuser/get mUrl = " + endpointUrl + " param " + sendJson.toString());
            request.execute(endpointUrl, sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every field except status; empty fields go out as "" because DeviceUser holds no
     * nulls.
     */
    public void setDeviceUser(DeviceUserCallback cb, DeviceUser deviceUser) {
        try {
            HttpPostTask request = new HttpPostTask(SgpUtility.getUserAgent(appContext));
            request.setListener(responseListener(cb, deviceUser));
            endpointUrl = application.getConfig().getDeviceUserUrl() + "set";

            JSONObject sendJson = new JSONObject();
            sendJson.put("androidId", deviceUser.getAndroidId());
            sendJson.put("appId", deviceUser.getAppId());
            sendJson.put("termId", deviceUser.getTermId());
            sendJson.put("authCode", deviceUser.getAuthCode());
            sendJson.put("facebookId", deviceUser.getFacebookId());
            sendJson.put("googleId", deviceUser.getGoogleId());
            // the parameters hold the auth code, so they are not logged
            Logger.debug(TAG, "/deviceuser/set mUrl = " + endpointUrl);
            request.execute(endpointUrl, sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each request gets its own listener, bound to its callback and user: the answer is compared
     * with that user, and that user is handed back on 201 or 202.
     */
    private PostResultListener responseListener(final DeviceUserCallback callback, final DeviceUser pendingUser) {
        return new PostResultListener() {

        @Override
        public void onPostFinished(JSONObject result) {
            // Starts as the requested user, which is what onSuccess receives on 201, on 202, or on
            // a 200 without an entry.
            DeviceUser deviceUser = pendingUser;
            try {
                int statusCode = 0;
                // A missing reply, or one without a status, leaves 0, which falls to the default
                // branch and reports onError(0). The cast requires an integer status; any other
                // type is caught below and reported as 900.
                if (result != null && result.has("status")) {
                    statusCode = (Integer) result.get("status");
                }

                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (result.has("entry")) {
                            JSONObject entry = (JSONObject) result.get("entry");
                            if (entry != null) {
                                // Building the user throws JSONException when the entry has an
                                // empty or missing androidId, which is reported as 600.
                                deviceUser = new DeviceUser(entry, statusCode);
                                //検索・保存対象と違うユーザー情報が返却された場合は矛盾
                                if (!(deviceUser.getAndroidId().equals(pendingUser.getAndroidId()) &&
                                        deviceUser.getAppId().equals(pendingUser.getAppId()))
                                        ) {
                                    Logger.error(TAG, "Q:" + pendingUser.getAndroidId() + "," + pendingUser.getAppId() +
                                            " A:" + deviceUser.getAndroidId() + "," + deviceUser.getAppId()
                                    );
                                    // Asking for androidId a1 with appId x and receiving a1 with
                                    // appId y ends here with onError(999). The break leaves the
                                    // switch so that onSuccess is not also called.
                                    statusCode = 999;
                                    callback.onError(statusCode);
                                    break;
                                }
                            }
                        }
                    // A 200 that passed the identity check falls through to here and reports the
                    // user parsed from the entry, whose status is 200.
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_ACCEPTED:
                        callback.onSuccess(deviceUser);
                        break;
                    default:
                        callback.onError(statusCode);
                        break;
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(600);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                if (callback != null) {
                    callback.onError(900);
                }
            }
        }
        };
    }

}
