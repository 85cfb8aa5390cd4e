package tech.belnevex.core.http;

/**
 * The result of a CSIIHttpUtils request, on the main thread.
 */
public interface HttpResultCallback {

    /** The response body (byte[] for requestGetByte, String for requestPostString). */
    void onResponse(Object result);

    /** statusCode is the HTTP status, or -1 when there was no response. */
    void onException(int statusCode, Throwable error);
}
