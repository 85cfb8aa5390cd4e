/*
 * Runs one request on a pool thread and hands back either the body or the failure as a single
 * Object. onPostExecute then runs on the main thread and sends that Object to onResponse or
 * onException by its type. Whether postBody is null decides both the method and the body's type:
 * byte[] for a GET, String for a POST.
 */
package tech.belnevex.core.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * One GET of a URL's bytes (http, https or file), or one POST of JSON text whose answer is read as
 * a String, in the background; the callback hears the result on the main thread unless the task
 * was cancelled.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, Object> {

    private final String url;
    private final String postBody;
    private final HttpResultCallback callback;
    /**
     * Set only once an HTTP response arrives, so it stays -1 for file URLs and for failures before
     * any answer; onException then reports -1.
     */
    private int statusCode = -1;

    HttpRequestTask(String url, String postBody, HttpResultCallback callback) {
        this.url = url;
        this.postBody = postBody;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (postBody != null) {
                // Writing a body makes an HTTP connection send a POST. It must happen before the
                // status is read, because reading the status sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection instanceof HttpURLConnection) {
                statusCode = ((HttpURLConnection) connection).getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // Returned rather than thrown, so it reaches the callback like any other
                    // failure. Any status but 200, a 204 too, counts as failure.
                    return new IOException("HTTP " + statusCode + " for " + url);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return postBody == null ? out.toByteArray() : new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A non-Throwable result is a byte[] or a String, as chosen in doInBackground.
        if (result instanceof Throwable) {
            callback.onException(statusCode, (Throwable) result);
        } else {
            callback.onResponse(result);
        }
    }
}
