/*
 * Hosts one page in a MADWebView whose look and behaviour come from string parameters of the
 * pooled context registered for this activity. onCreate fetches that context and finishes at once
 * if there is none. Otherwise it applies the secure flag, orientation, status bar and window
 * background, starts an optional skeleton background load, sets the web view as content and
 * overlays a placeholder image view. The placeholder is filled from an asset or a downloaded image
 * until the page calls hidePlaceholder. Lifecycle and back callbacks reach the page as JavaScript
 * events, and releaseResources tears everything down from finish or, while context is still set,
 * from onDestroy.
 */
package tech.belnevex.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import tech.belnevex.core.glide.TagSetter;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.FixedHeightHelper;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.placeholder.PlaceholderImageLoader;

/**
 * Acts as the web view's page listener, receiving calls such as hidePlaceholder and startDownload,
 * and as a TagSetter so the tag used to find the placeholder view can be replaced.
 */
public class WebActivity extends AppCompatActivity implements
        MADWebView.PageListener, TagSetter{
    private MADWebView webView;
    /**
     * Pending placeholder image download; releaseResources cancels it if it has not finished.
     */
    private HttpRequestTask imageTask;

    /**
     * Set to null by releaseResources, which is how onDestroy and the download callback tell that
     * teardown has already happened.
     */
    private ContextPool.MADContext context;
    /**
     * Becomes false for good once hidePlaceholder runs, so a download finishing later skips
     * filling the view.
     */
    private boolean showPlaceholder = true;// 是否显示占位图
    private ImageView placeholderView;
    /**
     * The placeholder view gets this tag when added; setPlaceholderTag can replace it, and
     * removePlaceholderView searches by the current value.
     */
    private Object placeholderTag = new Object();// 占位图view的tag

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extras bundle is replaced by an empty one, so the __Path and __Name lookups
        // return null instead of failing.
        Bundle extrasBundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        this.context =  ContextPool.sharedPool().get(this);
        // Without a pool entry there are no page parameters, so the page is closed before any
        // window setup; every step after this reads parameters from a non-null context.
        if(this.context == null) {
            MADPLogger.d("WebActivity--[onCreate]--无法载入该功能:[path="+extrasBundle.getString("__Path")+
                    " ,name="+ extrasBundle.getString("__Name"));
            this.finish();
            return;
        }

        applySecureFlag();
        applyHorizontalOrientation();

        configureStatusBar();

        applyWindowBackground();
        // The skeleton image loads asynchronously and, when ready, replaces the color background
        // just set.
        loadSkeletonImage();

        this.webView = new MADWebView(this);

        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setup(this, this);
        String url = extrasBundle.getString("__Path");

        // url is null when the intent carries no __Path extra; it is passed on unchanged.
        this.webView.loadUrl(url);
        setContentView(this.webView);

        // Runs after setContentView, which replaces the content layout's children, so the
        // placeholder view becomes the last child and is drawn above the web view.
        showPlaceholderImage();
        FixedHeightHelper.assistActivity(WebActivity.this, 0);
    }

    private void applyWindowBackground() {
        MADPLogger.d("WebActivity--[onCreate]--x-backgroundColor:"+context.getParam("x-backgroundColor"));
        // Only #RRGGBB or #AARRGGBB is accepted: #FF8800 and #80FF8800 match, while #F80 or a
        // color name is logged and falls through to the default color resource.
        if(!TextUtils.isEmpty(context.getParam("x-backgroundColor"))) {
            String backgroundColor = context.getParam("x-backgroundColor");
            if(Pattern.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$", backgroundColor)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
                return;
            }else {
                MADPLogger.d("WebActivity--[onCreate]--x-backgroundColor["+
                        backgroundColor+
                        "] format mismatch");
            }
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.defaultBackgroundColor)));
    }

    private void loadSkeletonImage() {
        if(!TextUtils.isEmpty(context.getParam("x-skeletonImage"))) {
            final String skeletonImage = context.getParam("x-skeletonImage");
            MADPLogger.d("WebActivity--[onCreate]--x-skeletonImage:" + skeletonImage);
            String imgUrl = null;
            if(skeletonImage.indexOf("/") >-1) {//包含斜杠时视为url，取映射地址
                imgUrl = context.getMappedUrl(skeletonImage);
                MADPLogger.d("WebActivity--[onCreate]--x-skeletonImage : imgUrl="+imgUrl);
            }else{
                //当成drawable资源
                try {
                    //考虑配置可能带后缀
                    String skeletonImageName = skeletonImage;
                    // The name is cut at the first dot, so splash.png becomes splash and the URL
                    // ends in /drawable/splash; a name starting with a dot is left whole because
                    // the index must be above zero.
                    if(skeletonImage.indexOf(".") > 0) {
                        skeletonImageName = skeletonImage.substring(0,skeletonImage.indexOf("."));
                    }
                    imgUrl = "android.resource://"+ getPackageName() +"/drawable/"+skeletonImageName;
                }catch( Exception ex) {
                    MADPLogger.d("WebActivity--[onCreate]--skeletonImageName::read assets file" +
                            " fail, ex :"+ex.getMessage());
                }
            }


            // imgUrl is still null if building the resource URL threw. The image skips the disk
            // cache but may stay in the memory cache, and once loaded it becomes the window
            // background behind the transparent web view.
            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .apply(RequestOptions
                            .skipMemoryCacheOf(false)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            setBitmapBackground(resource, transition);
                        }

                        public void setBitmapBackground(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition){
                            MADPLogger.d("WebActivity--[onCreate]--skeletonImage" +
                                    " download complete from:"+skeletonImage);
                            final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                            getWindow().setBackgroundDrawable(drawable);
                        }
                    });
        }
    }


    private void showPlaceholderImage() {

        // The overlay view is added even when no placeholder parameter is set; it then stays empty
        // until removed.
        addPlaceholderView();

        // An asset name takes precedence: the method returns after this branch whether or not
        // reading succeeds, so the network image is tried only when no asset name is set.
        if (!TextUtils.isEmpty(context.getParam("x-placeholderImageName"))) {
            try {
                InputStream is = getResources().getAssets().open(context.getParam("x-placeholderImageName"));
                // available() is taken as the whole asset size, and the asset is read with one
                // read call into a buffer of that size.
                int length = is.available();
                byte[] buffer = new byte[length];
                is.read(buffer);
                is.close();
                // 页面还没加载完成时显示占位图，否则不显示

                if (showPlaceholder) {
                    // Size, logo margin, logo flag and logo size parameters are passed on as raw
                    // strings for PlaceholderImageLoader to interpret.
                    PlaceholderImageLoader.load(this,placeholderView, buffer, context.getParam("x-placeholderImageName"), context.getParam("x-placeholderImageWidth"),context.getParam("x-placeholderImageHeight"),
                            context.getParam("x-placeholderLogoBottomMarginDP"),context.getParam("x-placeholderIsLogo"),context.getParam("x-placeholderLogoWidthDP"),context.getParam("x-placeholderLogologoHeighDP"));

                }
            }catch(FileNotFoundException notEx) {
                MADPLogger.d("WebActivity--[onCreate]" +
                        "--processPlaceHolderImage:file not found in assets , ex:"+notEx.getMessage());

            } catch (Exception ex) {
                MADPLogger.d("WebActivity--[onCreate]--processPlaceHolderImage::read assets file" +
                        " fail, ex :"+ex.getMessage());
            }


            return;

        }
        if (!TextUtils.isEmpty(context.getParam("x-placeholderImage")) || !TextUtils.isEmpty(context.getParam("x-placeholderLogo"))) {
            MADPLogger.d("WebActivity--[onCreate]--x-placeholderImage:" + context.getParam("x-placeholderImage"));

            // The logo is used only when x-placeholderLogo is set and x-placeholderIsLogo is
            // exactly "true"; otherwise x-placeholderImage is mapped, even when it is empty and
            // only a logo was set.
            String url;
            //如果配的logo图片
            if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo"))&& "true".equals(context.getParam("x-placeholderIsLogo"))) {
                url = context.getMappedUrl(context.getParam("x-placeholderLogo"));
            }else {
               url = context.getMappedUrl(context.getParam("x-placeholderImage"));
            }
            MADPLogger.d("WebActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + url);
            // An empty mapped URL means no request, leaving the overlay blank.
            if (!TextUtils.isEmpty(url)) {
                // The task is kept so releaseResources can cancel it if the activity goes away
                // first.
                imageTask = CSIIHttpUtils.getInstance().requestGetByte(url, new HttpResultCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response == null) {
                            return;
                        }

                        byte[] bytes = (byte[]) response;
                        if( bytes.length< 0) {
                            return;
                        }
                        // context is null after releaseResources, so a response arriving after
                        // teardown is dropped here.
                        if( context == null ) {
                            return;
                        }

                        System.out.println("response = ["+ response+"] length:"+bytes.length);
                        MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:[200]");

                        // 页面还没加载完成时显示占位图，否则不显示
                        if (showPlaceholder) {
                            // The same logo-or-image choice made for the URL is repeated, so the
                            // loader gets the name that matches the downloaded bytes.
                            String imageName = (!TextUtils.isEmpty(context.getParam("x-placeholderLogo"))&& "true".equals(context.getParam("x-placeholderIsLogo")))?context.getParam("x-placeholderLogo"):context.getParam("x-placeholderImage");

                            PlaceholderImageLoader.load(WebActivity.this,placeholderView, bytes, imageName,context.getParam("x-placeholderImageWidth"),context.getParam("x-placeholderImageHeight"),
                                    context.getParam("x-placeholderLogoBottomMarginDP"),context.getParam("x-placeholderIsLogo"),context.getParam("x-placeholderLogoWidthDP"),context.getParam("x-placeholderLogologoHeighDP"));

                            MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                        }else {
                            MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                        }
                    }

                    @Override
                    public void onException(int errorCode, Throwable e) {
                        MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + errorCode+",msg:"+e.getMessage());
                    }
                });
            }
        }

    }

    /**
     * Left empty: placeholder bitmaps reported through this callback are not used.
     */
    @Override
    public void onPlaceholderBitmap(String url, @Nullable Bitmap bitmap) {

    }

    @Override
    public void onPageStarted(String url) {

    }

    private void addPlaceholderView() {
        // A new view is created on each call and tagged with the current placeholderTag.
        placeholderView = new ImageView(this);
        placeholderView.setTag(placeholderTag);
        ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(placeholderView);

    }


    /**
     * Removal happens only when a view with the current tag is found; the view removed is the one
     * held in placeholderView.
     */
    private void removePlaceholderView() {
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        View findView = contentView.findViewWithTag(placeholderTag);
        if (findView != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            contentView.removeView(placeholderView);
        }
    }

    private void applySecureFlag() {
        // Only the exact value "yes" sets FLAG_SECURE; any other value, or none, leaves the window
        // flags as they are.
        if ("yes".equals(this.context.getParam("x-secure"))) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyHorizontalOrientation() {
        // Landscape is requested only when x-horizontalScreen is "yes" and it is not already the
        // requested orientation.
        if("yes".equals(this.context.getParam("x-horizontalScreen")) &&
                this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        if(this.webView == null){
            MADPLogger.d("WebActivity::onResume::mWebView is null");
        }else{
            // The appear event is evaluated before the web view resumes; a null webView means
            // onCreate ended early or resources were already released.
            this.webView.evaluateJavascript("window.dispatchEvent(context.eventAppear)", null);
            this.webView.onResume();
        }

        super.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        if(this.webView == null){
            MADPLogger.d("WebActivity::onPause::mWebView is null");
        }else{
            // The disappear event is queued before webView.onPause is called.
            this.webView.evaluateJavascript("window.dispatchEvent(context.eventDisappear)", null);
            this.webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("WebActivity--[onDestroy]--activity:"+this);
        // finish() has released the page already; a page the system destroys is released here.
        if (this.context != null) {
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        MADPLogger.d("WebActivity--[finish]--activity:"+this);
        super.finish();
        // super.finish marks the activity as finishing, so isFinishing is true when
        // releaseResources runs and the pool entry is removed.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        });

    }

    private void releaseResources() {
        // The context is removed from the pool first, so a lookup for this activity no longer
        // finds it while the rest is torn down. A page destroyed without finishing (a configuration
        // change) is made again from the same intent, so its entry stays for it.
        if (isFinishing()) {
            ContextPool.sharedPool().remove(this);
        }
        if(this.imageTask!= null) {
            // Only an unfinished task is cancelled, with interruption allowed; the field is
            // cleared either way.
            if (this.imageTask!= null && this.imageTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.imageTask.cancel(true);
            }
            this.imageTask = null;
        }
        if(this.webView != null){
            MADPLogger.d("WebActivity--[releaseResouces]--mWebView onDestroy");
            this.webView.destroy();
            this.webView = null;
        }

        StatusBarHelper.with(this).destroy();

        // Clearing mActivity drops the pooled context's link to this activity; nulling context
        // marks teardown as done for onDestroy and the download callback.
        if(this.context!= null){
            if(this.context.mActivity!= null) {
                this.context.mActivity = null;
            }
            this.context = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the web view only while it still exists.
        if (this.webView != null) {
            this.webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if(this.webView == null){
            MADPLogger.d("WebActivity::onBackPressed::mWebView is null");
        }else{
            // The back event is sent first, so the page sees it even when the handling below stops
            // early.
            this.webView.evaluateJavascript("window.dispatchEvent(context.eventBack)", null);
        }
        // When the session value __handleBackEvent is "yes", the page owns back handling and
        // nothing more is done here.
        if (this.context.sessionGetString("__handleBackEvent").equals("yes")) {
            return;
        }
        // A false result from goBackOrExit ends handling here; only a true result, or a missing
        // web view, leads to context.finish.
        if (this.webView != null && !this.webView.goBackOrExit()) {
            return;
        }
        this.context.finish();
    }

    private void configureStatusBar() {
        StatusBarHelper statusBarHelper = StatusBarHelper.with(this);
        // Every page gets navigation bar handling off and keyboard handling on.
        statusBarHelper.navigationBarEnable(false);
        statusBarHelper.keyboardEnable(true);

        String isFullscreen = context.getParam("x-fullscreen");
        // Fullscreen pages get a transparent status bar with content drawn underneath it; all
        // others get a white bar with content fitted below it.
        if ("yes".equals(isFullscreen)) {
            statusBarHelper.transparentStatusBar();
            statusBarHelper.fitsSystemWindows(false);
        } else {
            statusBarHelper.statusBarColor("#ffffff");
            statusBarHelper.fitsSystemWindows(true);
        }

        String statusBarDarkFont = context.getParam("x-statusBarDarkFont");
        // Light status bar text is chosen only by the exact value "no"; an empty or any other
        // value keeps dark text.
        if ("no".equals(statusBarDarkFont)) {
            statusBarHelper.statusBarFontColor("#ffffff");
            statusBarHelper.statusBarDarkFont(false, 0.2F);
        } else {
            statusBarHelper.statusBarFontColor("#000000");
            statusBarHelper.statusBarDarkFont(true, 0.2F);

        }
        // init is called only after every setting above has been given to the helper.
        statusBarHelper.init();


    }

    @Override
    public void hidePlaceholder(String url) {
        // The flag is cleared before removal, so a placeholder download that completes later does
        // not refill the view.
        this.showPlaceholder = false;
        removePlaceholderView();
    }

    @Override
    public void startDownload(final String url, final String userAgent, String contentDisposition, long contentLength, final String mimetype, String extensionName) {
        // Storage permission is requested with code 10001 before MADWebView.download runs; the
        // content disposition, length, mime type and extension are not used here.
        AndPermission.with(this)
                .requestCode(10001)
                .permission(Permission.STORAGE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        // 权限申请成功回调。
                        MADWebView.download(WebActivity.this, url, userAgent);
                    }

                    // The settings dialog is offered only when the denial is permanent; an
                    // ordinary denial does nothing.
                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 权限申请失败回调。
                        if (AndPermission.hasAlwaysDeniedPermission(WebActivity.this, deniedPermissions)) {
                            // 弹出对话框跳转到应用设置选项。
                            AndPermission.defaultSettingDialog(WebActivity.this).show();
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        //弹出自定义对话框
                        AndPermission.rationaleDialog(WebActivity.this,rationale).show();
                    }
                })
                .start();
    }



    /**
     * May be called from any thread: evaluation is posted to the UI thread, and webView is checked
     * there because it may have been released in the meantime.
     */
    public void dispatchJsEvent(final String js) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (WebActivity.this.webView != null) {
                    MADPLogger.d("WebActivity::dispatchJSEvent::javascript:" + js);
                    WebActivity.this.webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    /**
     * Left empty: bridge callback results are not handled by this activity.
     */
    @Override
    public void onJsBridgeCallback(int code, String name, String value) {

    }

    @Override
    public void setPlaceholderTag(Object tag) {
        // A view added earlier keeps the tag it was given, while removePlaceholderView searches
        // for the tag stored here at the time it runs.
        placeholderTag = tag;
    }
}
