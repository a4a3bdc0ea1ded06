/*
 * Posts an optional body on a background thread and parses a 200, 201 or 202 response as a JSON
 * object with the HTTP code added under "status". doInBackground never returns null, because any
 * failure becomes {"status":0}. The listener comes from the constructor or from setListener and
 * must be in place before the task finishes. The connection is disconnected on every path.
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

public class HttpPostTask extends AsyncTask<String, Void, JSONObject> {
	private static final String TAG = "HttpPostTask";

	private PostResultListener listener= null;
	private String userAgent;
	
	public HttpPostTask(String agent, PostResultListener listener) {
		this.userAgent = agent;
		this.listener = listener;
	}

	public HttpPostTask(String agent) {
		this.userAgent = agent;
	}

	@Override
	protected void onPostExecute(JSONObject json) {		
		if (json != null) {
			try {
				Logger.info(TAG, "onPostExecute = " + json.toString(4));
			} catch (JSONException e) {
				Logger.error(TAG, e.getMessage());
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
		String data = "";
		try {
			conn = HttpHelper.preparePost(conn, userAgent);

			//设置通信信息
			data = params.length > 1 ? params[1] : null;

			if (data != null) {
				Logger.info(TAG, "POST_Data = " + data);
				PrintStream out = new PrintStream(conn.getOutputStream());
				out.print(data);
				out.close();
			}
			
			InputStream in = null;
			int status = conn.getResponseCode();
			Logger.warn(TAG, "conn status = " + status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				// A 202 with an empty body, for example, gives {"status":202}.
				case HttpURLConnection.HTTP_ACCEPTED:
					in = conn.getInputStream();
					// A read failure is swallowed here and leaves json null for the fallback
					// below.
					try {
						String response = HttpHelper.readStream(in);
						response = response.replaceAll("\n", "");
						if (response.trim().length() == 0) {
							json = new JSONObject();
						} else {
							// A body that is not a JSON object throws a JSONException, which the
							// outer catch logs. The fallback below then turns the null result into
							// {"status":0}.
							json = new JSONObject(response);
						}
						json.put("status", status);
						
					} catch (IOException ex) {
					} finally {
						if (in != null) {
							in.close();
						}
					}
					break;

				default:
					Logger.debug(TAG, "default status = " + status);
					json = new JSONObject();
					json.put("status", status);
					
			}
		} catch (Exception e) {
			// Any exception, including a null connection or a failed write, leaves json null.
			Logger.error(TAG, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Ensures a result, so failures reach the listener as {"status":0} rather than null.
		if (json == null) {
			json = new JSONObject();
			try {
				json.put("status", 0);
			} catch (JSONException je) {
				Logger.error(TAG, je.getMessage());
			}
		}
		
		return json;
	}
	
	public void setListener(PostResultListener listener) {
		this.listener = listener;
	}
}
