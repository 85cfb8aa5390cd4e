package tech.belnevex.core.http;

import android.os.AsyncTask;

/**
 * The core's HTTP requests.
 */
public final class CSIIHttpUtils {

    private static final CSIIHttpUtils instance = new CSIIHttpUtils();

    private CSIIHttpUtils() {
    }

    public static CSIIHttpUtils getInstance() {
        return instance;
    }

    /** GETs the URL's bytes; the returned task can be cancelled. */
    public HttpRequestTask requestGetByte(String url, HttpResultCallback callback) {
        HttpRequestTask task = new HttpRequestTask(url, null, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** POSTs the JSON text; the callback hears the response body as a String. */
    public HttpRequestTask requestPostString(String url, String json, HttpResultCallback callback) {
        HttpRequestTask task = new HttpRequestTask(url, json, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }
}
