/*
 * Fetches a URL with HTTP GET on a background thread and passes a JSONObject to a
 * JsonResultListener on the UI thread. doInBackground opens the connection through HttpHelper. For
 * a 200 or 201 response it reads the body and stores it unparsed under "entry", along with the
 * HTTP code under "status". I/O failures are reported as status 0. The listener is read only in
 * onPostExecute, so it must be set before the task finishes.
 */
package app.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class HttpGetJsonTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = "HttpGetJsonTask";

    private JsonResultListener listener = null;
    private String userAgent;


    public HttpGetJsonTask(String agent) {
        this.userAgent = agent;
    }


    @Override
    protected void onPostExecute(JSONObject json) {
        Logger.debug(TAG, "onPostExecute");
        if (json != null) {
            Logger.debug(TAG, "onPostExecute = " + json.toString());
        }

        // With no listener, the result is only logged.
        if (listener != null) {
            listener.onResult(json);
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Logger.debug(TAG, "doInBackground");

        JSONObject json = null;
        // params[0] is the URL and must be present; any further entries are ignored.
        HttpURLConnection conn = HttpHelper.openConnection(params[0]);
        try {
            conn = HttpHelper.preparePost(conn, userAgent);
            //设置通信信息

            // A plain GET: no request body, so the method stays GET.
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            InputStream in = null;
            int status = conn.getResponseCode();
            Logger.debug(TAG,
                    "connection status = " + status);
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    in = conn.getInputStream();
                    String response = HttpHelper.readStream(in);
                    try {
                        response = response.replaceAll("\n", "");
                        // A blank body gives only the status, such as {"status":200}, while a body
                        // "abc" gives {"entry":"abc","status":200}.
                        if (response.trim().length() == 0) {
                            json = new JSONObject();
                        } else {
                            // the body is kept as a raw string
                            json = new JSONObject();
                            json.put("entry", response);
                        }
                        json.put("status", status);
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }

                    break;
                default:
                    // Any other code, such as 404, gives just {"status":404}, and no body is read.
                    Logger.debug(TAG, "default status = " + status);
                    json = new JSONObject();
                    json.put("status", status);
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed connect or a failed read of the response code,
            // gives {"status":0}, a value no HTTP status uses.
            try {
                json = new JSONObject();
                json.put("status", 0);
            } catch (JSONException je) {
                Logger.error(TAG, je.getMessage());
            }
        } catch (JSONException e) {

            Logger.error(TAG, e.getMessage());

        } finally {
            // Runs on every path, so the connection is released however the request ends.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return json;
    }

    public void setListener(JsonResultListener listener) {
        this.listener = listener;
    }
}
