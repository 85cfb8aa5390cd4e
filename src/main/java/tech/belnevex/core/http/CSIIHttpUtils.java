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
        HttpRequestTask task = new HttpRequestTask(url, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }
}
