/*
 * Hosts one Weex page inside an activity. onCreate looks up the page's context in ContextPool and
 * takes its path as the bundle URL. It applies window options from that context's x- parameters
 * (background, skeleton image, secure flag, orientation, status bar) before starting the render.
 * While the bundle renders, a placeholder ImageView covers the content, filled from an asset or a
 * downloaded image, and pageLoading decides whether a late image is still drawn. Render callbacks
 * clear pageLoading and remove the placeholder, and one kind of render error schedules a fresh
 * render through taskDispatcher. Lifecycle, permission and result events are forwarded to the
 * current WXSDKInstance, and releaseResources tears everything down from finish() or from
 * onDestroy.
 */
package tech.belnevex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import tech.belnevex.core.glide.TagSetter;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.FixedHeightHelper;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.placeholder.PlaceholderImageLoader;

/**
 * The activity is its own render listener, nested-instance interceptor and placeholder tag holder,
 * so the Weex instance and callers of setPlaceholderTag all call back into this same object.
 */
public class WeexActivity extends AppCompatActivity
        implements
        Handler.Callback,
        IWXRenderListener,
        WXSDKInstance.NestedInstanceInterceptor,
        TagSetter {

    /**
     * FrameLayout set as the content view; it holds the RenderContainer and the Weex view and
     * receives the skeleton image as background. releaseResources nulls it, which is why the
     * skeleton callback checks it.
     */
    private ViewGroup rootLayout;
    /**
     * Weex Instance is a real weex container of Activity
     */
    private WXSDKInstance weexInstance;

    /**
     * True from creation until the first render succeeds or fails; both placeholder paths check it
     * so an image that arrives after the page is shown is not drawn.
     */
    private boolean pageLoading = true;

    /**
     * Added to the window's content parent after rootLayout, so it is drawn over the page until
     * removePlaceholderView takes it out.
     */
    private ImageView placeholderView;
    /**
     * Per-page context from ContextPool that supplies the bundle path, the x- parameters and URL
     * mapping; it becomes null once released, and onDestroy and the download callback treat null
     * as already released.
     */
    private ContextPool.MADContext madContext;
    /**
     * The pending placeholder download, kept only so releaseResources can cancel it.
     */
    private HttpRequestTask httpTask;

    /**
     * A fresh Object, so by default it matches no view but the placeholder, until
     * setPlaceholderTag replaces it.
     */
    private Object placeholderTag = new Object();

    /**
     * Only logs; nested instances are left as they are.
     */
    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {
        MADPLogger.d(WeexActivity.class.getSimpleName(), "Nested Instance created.");
    }

    /**
     * Starts as the intent data and is replaced by the parsed context path when there is one; the
     * render retry reuses it.
     */
    private Uri bundleUri;
    /**
     * Refers to this same activity; it is handed to the placeholder view and to the download
     * callback's loader.
     */
    private WeakReference<WeexActivity> activityRef = new WeakReference<>(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the early exits below; releaseResources, which finish() triggers, checks
        // it for null anyway.
        taskDispatcher = new DelayedTaskQueue();

        // A launch without extras gets an empty Bundle so the __Path and __Name lookups in the
        // failure logs still work.
        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        bundleUri = getIntent().getData();
        // The pool keys contexts by activity; with no entry the page cannot be built, so it
        // finishes before any content view is set.
        madContext = ContextPool.sharedPool().get(this);
        if(madContext==null){
            MADPLogger.d("WeexActivity--[onCreate]--无法载入该功能:[ctx=null,path="+bundle.getString("__Path")+" ,name="+bundle.getString("__Name"));
            this.finish();
            return;
        }
        // A non-null context path wins over the intent data; for example, with both present, the
        // context path is what gets rendered.
        String bundleUrl = madContext.getPath();
        MADPLogger.i(WeexActivity.class.getSimpleName(),"bundleUrl=="+bundleUrl);
        if (bundleUrl != null) {
            this.bundleUri = Uri.parse(bundleUrl);
        }
        // Reached only when the intent data and the context path are both absent.
        if (bundleUri == null) {
            MADPLogger.d("WeexActivity--[onCreate]--无法载入该功能:[mUri=null,path="+bundle.getString("__Path")+" ,name="+bundle.getString("__Name"));
            this.finish();
            return;
        }
        // The window options all read madContext, so they run only after both checks above have
        // passed.
        applyWindowBackground();

        // Created before loadSkeletonImage because the skeleton callback sets its background; that
        // load is asynchronous, so the image arrives later.
        rootLayout = new FrameLayout(this);
        loadSkeletonImage();
        applySecureFlag();
        applyLandscape();
        // 配置状态栏
        configureStatusBar();
        // Set before loadPlaceholderImage, which adds its view to the same content parent, so the
        // placeholder ends up above rootLayout.
        setContentView(rootLayout);
        loadPlaceholderImage();
        // renderBundle creates weexInstance, so onActivityCreate can only be called after it.
        renderBundle(bundleUri.toString());
        weexInstance.onActivityCreate();
        // Only the exact value "yes" turns on FixedHeightHelper, applied once the content view
        // exists.
        if("yes".equals(madContext.getParam("x-fixedHeight"))){
            FixedHeightHelper.assistActivity(WeexActivity.this, 0);
        }
    }

    /**
     * A valid x-backgroundColor wins, otherwise the defaultBackgroundColor resource is used; the
     * gray set first is replaced on every path before the method returns.
     */
    private void applyWindowBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        MADPLogger.d("WeexActivity--[onCreate]--x-backgroundColor:" + madContext.getParam("x-backgroundColor"));
        if(!TextUtils.isEmpty(madContext.getParam("x-backgroundColor"))){
            String bgColor = madContext.getParam("x-backgroundColor");
            // Accepts only #RRGGBB or #AARRGGBB; for example "#FF0000" passes and gives opaque
            // red, while "red" or "#F00" falls through to the default colour.
            if (Pattern.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$", bgColor)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColor)));
                return;
            } else {
                MADPLogger.d("WeexActivity--[onCreate]--x-backgroundColor[" + bgColor + "] format mismatch");
            }
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.defaultBackgroundColor)));
    }

    private void loadSkeletonImage() {
        // With x-skeletonImage unset nothing is loaded and rootLayout keeps no background.
        if (!TextUtils.isEmpty(madContext.getParam("x-skeletonImage"))) {
            String skeletonImageName = madContext.getParam("x-skeletonImage");
            MADPLogger.d("WeexActivity--[onCreate]--x-skeletonImage:" + skeletonImageName);

            String imgUrl = null;
            // A value containing "/" is a path that the context maps to a URL; a bare name points
            // at a drawable resource of this package.
            if (skeletonImageName.indexOf("/") > -1) {
                imgUrl = madContext.getMappedUrl(skeletonImageName);
                MADPLogger.d("WeexActivity--[onCreate]--x-skeletonImage : imgUrl=" + imgUrl);
            } else {
                try {
                    String imageSubstringName = skeletonImageName;
                    if (skeletonImageName.indexOf(".") > 0) {
                        imageSubstringName = skeletonImageName.substring(0, skeletonImageName.indexOf("."));
                    }
                    imgUrl = "android.resource://" + this.getPackageName() + "/drawable/" + imageSubstringName;
                } catch (Exception ex) {
                    MADPLogger.d("WeexActivity--[onCreate]--skeletonImageName::read assets file fail, ex :" + ex.getMessage());
                }
            }
            // Loads a bitmap with disk caching off while the memory cache stays in use; the result
            // goes to a plain target rather than a view.
            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .apply(
                            RequestOptions.skipMemoryCacheOf(false)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            MADPLogger.d("WeexActivity--[onCreate]--skeletonImage download complete from:" + skeletonImageName);
                            // The skeleton image becomes the root background. It shows through
                            // until the Weex view covers it; a page already released has no root.
                            if (rootLayout != null) {
                                rootLayout.setBackground(new BitmapDrawable(resource));
                            }
                        }
                    });
        }
    }

    /**
     * Adds the placeholder view first, then fills it from one source: an asset named by
     * x-placeholderImageName, or, only when that is empty, a download of x-placeholderLogo or
     * x-placeholderImage. The asset branch runs on the calling thread; the download fills the view
     * later, and only if the page is still loading.
     */
    private void loadPlaceholderImage() {

        addPlaceholderView();
        // 首先尝试从assets中读取
        if (!TextUtils.isEmpty(madContext.getParam("x-placeholderImageName"))) {
            try {
                // 读取assets中文件到byte数组
                InputStream is = this.getResources().getAssets().open(madContext.getParam("x-placeholderImageName"));
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage:start process assets placeHolderImage,pageloading:" + pageLoading);
                // renderBundle runs after this method, so on this first pass no render callback
                // has cleared the flag yet.
                if (pageLoading) {
                    // The size, margin and logo parameters go in as raw strings;
                    // PlaceholderImageLoader interprets them.
                    PlaceholderImageLoader.load(this, placeholderView, buffer,
                            madContext.getParam("x-placeholderImageName"),
                            madContext.getParam("x-placeholderImageWidth"),
                            madContext.getParam("x-placeholderImageHeight"),
                            madContext.getParam("x-placeholderLogoBottomMarginDP"),
                            madContext.getParam("x-placeholderIsLogo"),
                            madContext.getParam("x-placeholderLogoWidthDP"),
                            madContext.getParam("x-placeholderLogologoHeighDP")
                    );
                }
            } catch (FileNotFoundException ex) {
                // A missing asset leaves the empty placeholder view in place until a render
                // callback removes it.
                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + ex.getMessage());
            } catch (Exception ex) {
                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + ex.getMessage());
            }
        } else if (!TextUtils.isEmpty(madContext.getParam("x-placeholderImage")) || !TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))) {
            MADPLogger.d("WeexActivity--[onCreate]--x-placeholderImage:" + madContext.getParam("x-placeholderImage"));
            String placeHolderImgUrl;
            // The logo is used only when x-placeholderLogo is set and x-placeholderIsLogo is
            // exactly "true"; otherwise x-placeholderImage is mapped, which may be empty when only
            // a logo was given, and the isEmpty check below then skips the request.
            if (!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo")) && "true".equals(madContext.getParam("x-placeholderIsLogo"))) {
                placeHolderImgUrl = madContext.getMappedUrl(madContext.getParam("x-placeholderLogo"));
            } else {
                placeHolderImgUrl = madContext.getMappedUrl(madContext.getParam("x-placeholderImage"));
            }
            MADPLogger.d("WeexActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + placeHolderImgUrl);
            if (!TextUtils.isEmpty(placeHolderImgUrl)) {

                httpTask = CSIIHttpUtils.getInstance()
                        .requestGetByte(placeHolderImgUrl, new HttpResultCallback() {

                            @Override
                            public void onResponse(Object result) {
                                // madContext is null after releaseResources, so a response
                                // arriving after teardown is dropped here.
                                if (null != result) {
                                    byte[] buffer = (byte[]) result;
                                    if (buffer.length >= 0 && madContext != null) {
                                        System.out.println("response = [" + result + "] length:" + buffer.length);
                                        MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:[200]");
                                        if (pageLoading) {
                                            String placeholderImageName;
                                            // Repeats the choice made for the URL so the name
                                            // handed to the loader matches the image that was
                                            // downloaded.
                                            if(!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))&& "true".equals(madContext.getParam("x-placeholderIsLogo")) ){
                                                placeholderImageName = madContext.getParam("x-placeholderLogo");
                                            }else{
                                                placeholderImageName = madContext.getParam("x-placeholderImage");
                                            }
                                            PlaceholderImageLoader.load(activityRef.get(), placeholderView, buffer,
                                                    placeholderImageName,
                                                    madContext.getParam("x-placeholderImageWidth"),
                                                    madContext.getParam("x-placeholderImageHeight"),
                                                    madContext.getParam("x-placeholderLogoBottomMarginDP"),
                                                    madContext.getParam("x-placeholderIsLogo"),
                                                    madContext.getParam("x-placeholderLogoWidthDP"),
                                                    madContext.getParam("x-placeholderLogologoHeighDP")
                                            );

                                            MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                                        } else {
                                            MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onException(int statusCode, Throwable error) {
                                // A failed download only logs; the empty placeholder view stays
                                // until the render callbacks remove it.
                                MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + statusCode + ",msg:" + error.getMessage());
                            }

                        });
            }
        }
    }

    private void addPlaceholderView() {
        // A new view on each call, tagged with whatever placeholderTag holds at this moment.
        placeholderView = new ImageView(activityRef.get());
        // The tag is what removePlaceholderView looks up. If setPlaceholderTag replaces placeholderTag after
        // this view was added, the lookup no longer finds this view and it stays on screen.
        placeholderView.setTag(placeholderTag);
        ((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content)).addView(placeholderView);
    }

    private void removePlaceholderView() {
        ViewGroup viewGroup = this.getWindow().getDecorView().findViewById(android.R.id.content);
        // Looks up by tag but removes the placeholderView field; once removed, a second call from
        // the other render callback finds nothing and does nothing.
        if (viewGroup.findViewWithTag(placeholderTag) != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            viewGroup.removeView(placeholderView);
        }
    }

    private void applySecureFlag() {
        // Only the exact value "yes" sets FLAG_SECURE, which keeps the window's content out of
        // screenshots and non-secure displays.
        if ("yes".equals(madContext.getParam("x-secure"))) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyLandscape() {
        // When this is called from onCreate on a portrait device, the change of orientation
        // recreates the activity unless it handles that configuration change itself;
        // releaseResources then keeps the pool entry because isFinishing() is false.
        if ("yes".equals(madContext.getParam("x-horizontalScreen"))) {
            // 设置为横屏
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void renderBundle(String bundleUrl) {

        // Only one instance is kept at a time, so a retry releases the previous one and its views
        // before building a new one.
        if (weexInstance != null) {
            weexInstance.destroy();
            rootLayout.removeAllViews();
        }
        // Each render gets its own RenderContainer inside rootLayout; the Weex view later arrives
        // through onViewCreated.
        RenderContainer renderContainer = new RenderContainer(this);
        rootLayout.addView(renderContainer);
        weexInstance = new WXSDKInstance(this);
        weexInstance.setRenderContainer(renderContainer);
        weexInstance.registerRenderListener(this);
        weexInstance.setNestedInstanceInterceptor(this);
        weexInstance.setBundleUrl(bundleUrl);
        weexInstance.setTrackComponent(true);
        // The page name is the class's simple name and no options or JSON data are passed; results
        // come back through this activity's IWXRenderListener methods.
        weexInstance.renderByUrl(WeexActivity.class.getSimpleName(), bundleUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("WeexActivity--[onDestroy]--activity:" + this);
        // finish() has released the page already; a page the system destroys is released here.
        if (madContext != null) {
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        MADPLogger.d("WeexActivity--[onDestroy]--activity:" + this);
        // super.finish() runs first so isFinishing() is already true when releaseResources checks
        // it. runOnUiThread runs the release at once on the main thread and posts it from any
        // other thread.
        super.finish();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        });
    }

    /**
     * 释放本页面所占用的各种资源
     */
    private void releaseResources() {
        MADPLogger.d("WeexActivity--[onDestroy]--activity:" + this);
        // A page destroyed without finishing (a configuration change) is made again from the same
        // intent, so its pool entry stays for it.
        if (isFinishing()) {
            ContextPool.sharedPool().remove(WeexActivity.this);
        }
        if (httpTask != null) {
            if (httpTask != null && httpTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(true) also interrupts the worker thread if the download is still running.
                httpTask.cancel(true);
            }
            httpTask = null;
        }

        // Drops a pending render retry so renderBundle cannot run once rootLayout is gone.
        if (taskDispatcher != null)
            taskDispatcher.removeCallbacksAndMessages(null);


        // Views go before the instance is destroyed; nulling rootLayout makes a later skeleton
        // callback a no-op.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
            // The listener and interceptor are unset before destroy so the instance keeps no
            // reference back to this activity.
            weexInstance.registerRenderListener(null);
            weexInstance.setNestedInstanceInterceptor(null);
            weexInstance.destroy();
            weexInstance = null;
        }
        StatusBarHelper.with(this).destroy();
        if (null != madContext) {
            // Unhooks this activity from the context before dropping the context itself.
            if (madContext.mActivity != null) {
                madContext.mActivity = null;
            }
            madContext = null;
        }
    }


    @Override
    public void onBackPressed() {
        // weex未处理返回键则直接回退
        if (weexInstance != null && !weexInstance.onBackPressed()) {
            madContext.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instance is null once released, so every forwarded lifecycle event checks it first.
        if (weexInstance != null) {
            weexInstance.onActivityResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (weexInstance != null) {
            weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (weexInstance != null) {
            weexInstance.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        MADPLogger.d("into--[onViewCreated]");
        // The Weex view may already sit inside the RenderContainer, so it is added to rootLayout
        // only when it has no parent.
        if (view.getParent() == null)
            rootLayout.addView(view);
        rootLayout.requestLayout();
        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");
        // Ends the loading state so a late placeholder image is ignored, then drops the
        // placeholder.
        pageLoading = false;
        removePlaceholderView();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        // Only logs; a refresh leaves the placeholder and loading state alone.
        MADPLogger.d("WARenderListener", "onRefreshSuccess");
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // Every render error ends loading and removes the placeholder before the two special
        // messages are checked.
        pageLoading = false;
        removePlaceholderView();
        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " Render ERROR:" + msg);
        // An exact match of this message shows a non-cancelable dialog whose only button exits the
        // app; the dialog is built on the app's current activity, which may not be this one.
        if("通讯异常,证书不合法".equals(msg)){
            if(AppManagerDelegate.getInstance().currentActivity()!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(AppManagerDelegate.getInstance().currentActivity(),R.style.ErrorDialogTheme);
                builder.setTitle("错误");
                builder.setMessage(msg);
                builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManagerDelegate.getInstance().exitApp();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // The width is set after show(), to 85% of the display width; for example a
                // 1080-pixel display gives 918 pixels.
                attributes.width = (int) (defaultDisplay.getWidth() * 0.85);
                window.setAttributes(attributes);
            }
        }else if (!TextUtils.isEmpty(msg) && msg.contains("wx_create_instance_error")) {
            // Each occurrence of an error containing "wx_create_instance_error" schedules one more
            // full render after 200 ms. renderBundle destroys the current instance and puts a
            // fresh RenderContainer in place of its views. The post goes through taskDispatcher so
            // that releaseResources can drop a pending retry.
            taskDispatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renderBundle(bundleUri.toString());
                }
            }, 200L);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message to the sending Handler's own handleMessage.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (weexInstance != null) {
            weexInstance.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    /**
     * With x-fullscreen "yes" the status bar is made transparent and fitsSystemWindows is turned
     * off; otherwise the bar is white and fitsSystemWindows is on. The font is dark unless
     * x-statusBarDarkFont is exactly "no". init() is called only after all settings are made.
     */
    private void configureStatusBar() {
        StatusBarHelper statusBar = StatusBarHelper.with(this);

        statusBar.navigationBarEnable(false);
        statusBar.keyboardEnable(true);
        if ("yes".equals(madContext.getParam("x-fullscreen"))) {
            statusBar.transparentStatusBar();
            statusBar.fitsSystemWindows(false);
        } else {
            statusBar.statusBarColor("#ffffff");
            statusBar.fitsSystemWindows(true);
        }
        if ("no".equals(madContext.getParam("x-statusBarDarkFont"))) {
            statusBar.statusBarFontColor("#ffffff");
            statusBar.statusBarDarkFont(false, 0.2f);
        } else {
            statusBar.statusBarFontColor("#000000");
            statusBar.statusBarDarkFont(true, 0.2f);
        }
        statusBar.init();
    }

    @Override
    public void setPlaceholderTag(Object newTag) {
        placeholderTag = newTag;
    }

    /**
     * Holds delayed render retries; created in onCreate and emptied by releaseResources.
     */
    private DelayedTaskQueue taskDispatcher;
}
