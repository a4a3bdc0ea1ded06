/*
 * Receives HttpGetJsonTask's JSON result once the request finishes.
 */
package app.net;

import org.json.JSONObject;

public abstract interface JsonResultListener {
    public abstract void onResult(JSONObject result);
}
