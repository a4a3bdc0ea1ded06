/*
 * Receives the JSON result of either POST task once it finishes.
 */
package app.net;

import org.json.JSONObject;

public abstract interface PostResultListener {
    public abstract void onPostFinished(JSONObject result);
}
