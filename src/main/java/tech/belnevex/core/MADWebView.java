package tech.belnevex.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

/**
 * The web view of WebActivity. It tells the page's listener when the page starts and has loaded
 * and when the page wants a file downloaded, lets the page pick files, and gives the page the
 * object "context" that reaches the page's worker context (ContextPool) and carries the events
 * eventAppear, eventDisappear and eventBack that WebActivity dispatches.
 */
public class MADWebView extends WebView {

    public interface PageListener {

        /** The page started loading; bitmap is its icon, if it has one yet. */
        void onPlaceholderBitmap(String url, @Nullable Bitmap bitmap);

        void onPageStarted(String url);

        /** The page has loaded: the placeholder can go. */
        void hidePlaceholder(String url);

        void startDownload(String url, String userAgent, String contentDisposition, long contentLength,
                           String mimetype, String extensionName);

        /** A bridge call's result: code 0 for done, else the error; name of the call; its value. */
        void onJsBridgeCallback(int code, String name, String value);
    }

    private static final int FILE_CHOOSER_REQUEST = 10002;
    private static final String EVENTS_SCRIPT = "context.eventAppear=new Event('appear');"
            + "context.eventDisappear=new Event('disappear');context.eventBack=new Event('back');";

    private ValueCallback<Uri[]> fileCallback;

    public MADWebView(Context context) {
        super(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setup(final Activity activity, final PageListener listener) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(new ContextBridge(activity, listener), "context");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.onPlaceholderBitmap(url, favicon);
                listener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(EVENTS_SCRIPT, null);
                listener.hidePlaceholder(url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                try {
                    activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    return false;
                }
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                listener.startDownload(url, userAgent, contentDisposition, contentLength, mimetype,
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype));
            }
        });
    }

    /** Hands the files the user picked to the page. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    /**
     * Goes back in the page's history if it can.
     *
     * @return true when there is no page to go back to, so the screen should close
     */
    public boolean goBackOrExit() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /** Downloads the file to the public Downloads folder through the system's download manager. */
    public static void download(Activity activity, String url, String userAgent) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** The page's "context": the worker context bound to the page's Activity. */
    static class ContextBridge {

        private final Activity activity;
        private final PageListener listener;

        ContextBridge(Activity activity, PageListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        private ContextPool.MADContext context() {
            return ContextPool.sharedPool().getRefrenceContext(activity);
        }

        @JavascriptInterface
        public String getParam(String key) {
            ContextPool.MADContext context = context();
            return context == null ? "" : context.getParam(key);
        }

        @JavascriptInterface
        public String sessionGetString(String key) {
            ContextPool.MADContext context = context();
            return context == null ? "" : context.sessionGetString(key);
        }

        @JavascriptInterface
        public void sessionSetString(String key, String value) {
            ContextPool.MADContext context = context();
            if (context != null) {
                context.sessionSetString(key, value);
            }
        }

        @JavascriptInterface
        public void launchStage(String stage) {
            ContextPool.MADContext context = context();
            if (context != null) {
                context.launchStage(stage);
            }
            listener.onJsBridgeCallback(context == null ? 1 : 0, "launchStage", stage);
        }

        @JavascriptInterface
        public void finish() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContextPool.MADContext context = context();
                    if (context != null) {
                        context.finish();
                    }
                }
            });
        }
    }
}
