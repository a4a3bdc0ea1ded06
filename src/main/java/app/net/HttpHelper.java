/*
 * Connection helpers shared by the task classes, which call them in this order. openConnection
 * turns a URL string into an HttpURLConnection. preparePost adds the agent header and sets the
 * connection up to send and receive. readStream drains a response body into one string.
 */
package app.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpHelper {


    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        // readLine strips line terminators, so lines are joined with no separator, and "a\nb"
        // becomes "ab".
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        // Closing the reader also closes the stream passed in.
        reader.close();

        return builder.toString();
    }

    //base connection
    public static HttpURLConnection openConnection(String api) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(api);
            // Both branches return the same connection object. A malformed URL or a failed open
            // leaves null.
            conn = api.startsWith("https") ? (HttpsURLConnection) url
                    .openConnection() : (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
        }

        return conn;
    }

    //POST connection
    public static HttpURLConnection preparePost(HttpURLConnection conn,
                                                String userAgent) throws IOException {
        // openConnection gives null when it fails; the callers' I/O error path handles it.
        if (conn == null) {
            throw new IOException("no connection");
        }
        try {
            if (userAgent != null) {
                conn.setRequestProperty("X-SOL-UA", userAgent);
            }
            // The connection is set to POST with output enabled, so a caller that wants GET must
            // change both afterwards.
            conn.setRequestMethod("POST");
            //setup send
            conn.setDoInput(true);
            conn.setDoOutput(true);
        } catch (ProtocolException e) {
            conn.disconnect();
            // The connection is released before the error reaches the caller.
            throw e;
        }

        return conn;
    }
}
