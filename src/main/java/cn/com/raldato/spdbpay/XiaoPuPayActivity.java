package cn.com.raldato.spdbpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

/**
 * The pay screen: posts the encrypted request (extra "param") and the landing page (extra
 * "redirect_address_custom") to the pay server (extra "post_address_custom") and shows its page,
 * which talks back through JsInterface; MyGifView spins until the page has loaded.
 */
public class XiaoPuPayActivity extends Activity {
    /** The name under which the pay page's JavaScript finds JsInterface. */
    public static final String JS_NAME = "JsInterface";
    public static int width;
    public static int height;
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiao_pu_pay);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        final View progress = findViewById(R.id.SHOW_PROGRESS);
        webView = findViewById(R.id.pay_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsInterface(this, webView), JS_NAME);
        webView.setWebChromeClient(new WebChromeClientEx(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        Bundle extras = getIntent().getExtras();
        String form = "param=" + Uri.encode(extras.getString("param"))
                + "&redirect_address=" + Uri.encode(extras.getString("redirect_address_custom"));
        webView.postUrl(extras.getString("post_address_custom"), form.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onBackPressed() {
        if (!SpdbPayConstant.hasFinish && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
