/*
 * Sends an optional body by HTTP POST on a background thread and parses a 200 or 201 response as a
 * JSON object. The result goes on the UI thread to the PostResultListener given at construction.
 * The HTTP code is added under "status", and any other code gives an object holding just the
 * status. Parse and read failures, and I/O errors while connecting or writing the body, give a
 * null result, so listeners must handle null.
 */
package app.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class HttpPostJsonTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = "HttpPostJsonTask";

    private PostResultListener listener = null;
    private String userAgent;

    public HttpPostJsonTask(String agent, PostResultListener listener) {
        this.userAgent = agent;
        this.listener = listener;
    }


    @Override
    protected void onPostExecute(JSONObject json) {
        // The result is logged with an indent of four spaces.
        if (json != null) {
            try {
                Logger.info(TAG, "SgpHttpPostJsonTask onPostExecute json = "
                        + json.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.onPostFinished(json);
        }

    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject json = null;
        HttpURLConnection conn = HttpHelper.openConnection(params[0]);
        Logger.info(TAG, "api " + params[0]);
        Logger.info(TAG, "mUserAgent = " + userAgent);
        InputStream in = null;
        try {
            conn = HttpHelper.preparePost(conn, userAgent);
            //设置通信信息
            String data = params.length > 1 ? params[1] : null;

            if (data != null) {
                Logger.info(TAG, "POST_Data = " + data);
                // The body must be written and closed before getResponseCode, which sends the
                // request. PrintStream encodes it with the platform's default charset.
                PrintStream out = new PrintStream(conn.getOutputStream());
                out.print(data);
                out.close();
            }
            int status = 0;
            try {
                // A failure here is only logged and leaves status at 0. That falls to the default
                // branch and gives {"status":0} instead of null.
                status = conn.getResponseCode();
            } catch (IOException e1) {
                Logger.error(TAG, e1.getMessage());
            }

            Logger.info(TAG, "status = " + status);
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    in = conn.getInputStream();
                    String response = HttpHelper.readStream(in);
                    try {
                        response = response.replaceAll("\n", "");
                        if (response.trim().length() == 0) {
                            json = new JSONObject();
                        } else {
                            // For example, a body {"id":7} with code 200 gives
                            // {"id":7,"status":200}. A "status" key sent by the server is
                            // overwritten by the HTTP code.
                            json = new JSONObject(response);
                        }
                        json.put("status", status);

                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        // A body that is not a JSON object, or a failed read, discards any partial
                        // result.
                        json = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                                in = null;
                            } catch (IOException ex) {
                            }
                        }
                    }
                    break;

                default:
                    json = new JSONObject();
                    json.put("status", status);

            }
        } catch (IOException e) {
            // Errors from preparePost or from writing the body leave json null.
            Logger.error(TAG, e.getMessage());
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ex) {
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            json = null;
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ex) {
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ex) {
                }
            }
        }

        return json;
    }
}
