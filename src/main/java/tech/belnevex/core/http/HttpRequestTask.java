package tech.belnevex.core.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One GET of a URL's bytes (http, https or file) in the background; the callback hears the result
 * on the main thread unless the task was cancelled.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, Object> {

    private final String url;
    private final HttpResultCallback callback;
    private int statusCode = -1;

    HttpRequestTask(String url, HttpResultCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                statusCode = ((HttpURLConnection) connection).getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return new IOException("HTTP " + statusCode + " for " + url);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Throwable) {
            callback.onException(statusCode, (Throwable) result);
        } else {
            callback.onResponse(result);
        }
    }
}
