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

        /** WebActivity's (empty) answer to a bridge call: nothing says when one comes, so it is not called. */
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
        addJavascriptInterface(new ContextBridge(activity), "context");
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

    /** Hands the file the user picked to the page (null when none). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(picked == null ? null : new Uri[] {picked});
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

    /**
     * The page's "context": the worker context of the page's Activity (ContextPool), with the calls
     * that ContextModule gives a Weex page and its answers when no context is bound ("" and -1, 0
     * for handleGray; the others do nothing). Called on the page's bridge thread, as ContextModule
     * is on Weex's JS thread.
     */
    static class ContextBridge {

        private final Activity activity;

        ContextBridge(Activity activity) {
            this.activity = activity;
        }

        private interface Question<T> {
            T ask(ContextPool.MADContext context);
        }

        private interface Order {
            void tell(ContextPool.MADContext context);
        }

        private <T> T ask(T none, Question<T> question) {
            ContextPool.MADContext context = ContextPool.sharedPool().getReferenceContext(activity);
            return context == null ? none : question.ask(context);
        }

        private void tell(Order order) {
            ContextPool.MADContext context = ContextPool.sharedPool().getReferenceContext(activity);
            if (context != null) {
                order.tell(context);
            }
        }

        @JavascriptInterface
        public String getParam(String key) {
            return ask("", c -> c.getParam(key));
        }

        @JavascriptInterface
        public String getExtra() {
            return ask("", c -> c.getExtra());
        }

        @JavascriptInterface
        public long handleGray(String script) {
            return ask(0L, c -> c.handleGray(script));
        }

        @JavascriptInterface
        public void next() {
            tell(c -> c.next());
        }

        @JavascriptInterface
        public void finish() {
            tell(c -> c.finish());
        }

        @JavascriptInterface
        public void launchStage(String stage) {
            tell(c -> c.launchStage(stage));
        }

        @JavascriptInterface
        public void replaceStage(String stage) {
            tell(c -> c.replaceStage(stage));
        }

        @JavascriptInterface
        public String secureGetString(String key) {
            return ask("", c -> c.secureGetString(key));
        }

        @JavascriptInterface
        public void secureSetString(String key, String value) {
            tell(c -> c.secureSetString(key, value));
        }

        @JavascriptInterface
        public String sessionGetString(String key) {
            return ask("", c -> c.sessionGetString(key));
        }

        @JavascriptInterface
        public void sessionSetString(String key, String value) {
            tell(c -> c.sessionSetString(key, value));
        }

        @JavascriptInterface
        public long setToken(String token) {
            return ask(-1L, c -> c.setToken(token));
        }

        @JavascriptInterface
        public void clearToken() {
            tell(c -> c.clearToken());
        }

        @JavascriptInterface
        public long checkToken() {
            return ask(-1L, c -> c.checkToken());
        }

        @JavascriptInterface
        public String getTokenClaimString(String name) {
            return ask("", c -> c.getTokenClaimString(name));
        }

        @JavascriptInterface
        public String getTokenClaimKeys() {
            return ask("", c -> c.getTokenClaimKeys());
        }

        @JavascriptInterface
        public String getTimestamp() {
            return ask("", c -> c.getTimestamp());
        }

        @JavascriptInterface
        public void setTimestamp(String timestamp) {
            tell(c -> c.setTimestamp(timestamp));
        }

        @JavascriptInterface
        public String envGet(String key) {
            return ask("", c -> c.envGet(key));
        }

        @JavascriptInterface
        public String hashSHA256(String text) {
            return ask("", c -> c.hashSHA256(text));
        }

        @JavascriptInterface
        public String getMappedFileUrl(String fileUrl) {
            return ask("", c -> c.getMappedFileUrl(fileUrl));
        }

        @JavascriptInterface
        public long handleQRCode(String qrCodeUrl) {
            return ask(-1L, c -> c.handleQRCode(qrCodeUrl));
        }

        @JavascriptInterface
        public long refreshRepo(String bundleUrl) {
            return ask(-1L, c -> c.refreshRepo(bundleUrl));
        }

        @JavascriptInterface
        public long refreshCentral() {
            return ask(-1L, c -> c.refreshCentral());
        }

        @JavascriptInterface
        public long isStageAvailable(String stage) {
            return ask(-1L, c -> c.isStageAvailable(stage));
        }

        @JavascriptInterface
        public void shutdown() {
            tell(c -> c.shutdown());
        }

        @JavascriptInterface
        public String deviceSignature() {
            return ask("", c -> c.deviceSignature());
        }

        @JavascriptInterface
        public String getMappedUrl(String url) {
            return ask("", c -> c.getMappedUrl(url));
        }

        @JavascriptInterface
        public String getRegistryString(String keyPath) {
            return ask("", c -> c.getRegistryString(keyPath));
        }

        @JavascriptInterface
        public String getEnvKeys() {
            return ask("", c -> c.getEnvKeys());
        }

        @JavascriptInterface
        public void switchEnv(String environment) {
            tell(c -> c.switchEnv(environment));
        }

        @JavascriptInterface
        public String proxyGetAddress() {
            return ask("", c -> c.proxyGetAddress());
        }

        @JavascriptInterface
        public String proxyGetHost() {
            return ask("", c -> c.proxyGetHost());
        }

        @JavascriptInterface
        public long proxyGetPort() {
            return ask(-1L, c -> c.proxyGetPort());
        }

        @JavascriptInterface
        public void finishWithReturnValue(String value) {
            tell(c -> c.finishWithReturnValue(value));
        }

        @JavascriptInterface
        public String getReturnValue() {
            return ask("", c -> c.getReturnValue());
        }

        @JavascriptInterface
        public void recordEvent(String event, String params) {
            tell(c -> c.recordEvent(event, params));
        }
    }
}
