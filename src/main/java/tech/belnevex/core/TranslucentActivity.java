/*
 * Hosts a Weex page in an activity whose window, orientation and status bar are set from the
 * parameters of a context that ContextPool holds for it. onCreate looks up that context, picks the
 * bundle URI and applies the window settings. It then shows a placeholder image and starts
 * rendering through loadBundle. Render callbacks remove the placeholder when rendering succeeds or
 * fails, and an instance-creation error queues a new render on taskQueue. Lifecycle and result
 * callbacks go to the current WXSDKInstance. Both finish() and onDestroy lead to releaseResources,
 * which cancels the placeholder download, clears queued work, and tears down the views, the
 * instance and the context link.
 */
package tech.belnevex.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.io.FileNotFoundException;
import java.io.InputStream;

import tech.belnevex.core.glide.TagSetter;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.placeholder.PlaceholderImageLoader;

/**
 * handleMessage handles no message. The render listener drives the placeholder and the retries,
 * and the nested instance hook only logs. TagSetter lets a caller replace the tag that marks the
 * placeholder view.
 */
public class TranslucentActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor, TagSetter {
    private ViewGroup rootLayout;
    private WXSDKInstance instance;
    private ImageView placeholderView;
    /**
     * Download of a remote placeholder image. It is kept so releaseResources can cancel it while
     * it is still running.
     */
    private HttpRequestTask   httpTask;
    /**
     * True until the first render succeeds or fails. Both placeholder loaders check it, so an
     * image that arrives after the page is shown is not drawn over it.
     */
    private boolean           showPlaceholder = true;
    /**
     * Marker set on the placeholder ImageView. removePlaceholderView finds the view by this tag
     * before removing it.
     */
    private Object placeholderTag = new Object();
    /**
     * Starts as the intent data and is replaced by the context path when that path is not null.
     * The render retry in onException reads it again.
     */
    private Uri               bundleUri;
    /**
     * Null before the ContextPool lookup and after releaseResources. The null checks in onDestroy,
     * the download callback and releaseResources rely on that.
     */
    private ContextPool.MADContext context;
    /**
     * Holds the delayed loadBundle retries posted by onException. releaseResources clears it.
     */
    private DelayedTaskQueue  taskQueue;

    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {
        MADPLogger.d(TranslucentActivity.class.getSimpleName(), "Nested Instance created.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskQueue = new DelayedTaskQueue();
        // Extras can be null. An empty Bundle keeps the getString calls in the failure logs below
        // from throwing.
        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        bundleUri = getIntent().getData();
        // The activity only works with a context registered for it in ContextPool. Without one it
        // finishes at once.
        context = ContextPool.sharedPool().get(this);
        if (context == null) {
            MADPLogger.d("TranslucentActivity--[onCreate]--无法载入该功能:[ctx=null,path=" + bundle.getString("__Path") + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }

        // The pooled context's path wins over the intent data. Intent data is used only when
        // getPath returns null.
        String bundleUrl = context.getPath();
        MADPLogger.i(TranslucentActivity.class.getSimpleName(), "bundleUrl==" + bundleUrl);
        if (bundleUrl != null)
            bundleUri = Uri.parse(bundleUrl);

        if (bundleUri == null) {
            MADPLogger.d("TranslucentActivity--[onCreate]--无法载入该功能:[mUri=null,path=" + bundle.getString("__Path") + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }
        // rootLayout must exist before the apply steps, because applyWindowStyle sets its layout
        // params and background.
        rootLayout = new FrameLayout(this);
        applySecureFlag();
        applyOrientation();
        applyWindowStyle();
        setupStatusBar();
        setContentView(rootLayout);
        // The placeholder goes into the content view after rootLayout, so it sits above the page
        // until render callbacks remove it.
        loadPlaceholder();
        loadBundle(bundleUri.toString());
        // instance is the one loadBundle has just built, so it is not null here.
        instance.onActivityCreate();
    }

    /**
     * An asset named by x-placeholderImageName takes priority. Otherwise a remote logo or image
     * URL, mapped through getMappedUrl, is fetched as bytes. Both paths pass the same size, margin
     * and logo params to PlaceholderImageLoader. Failures are only logged and leave the
     * placeholder view empty.
     */
    private void loadPlaceholder() {

        addPlaceholderView();
        //本地占位图处理
        if (!TextUtils.isEmpty(context.getParam("x-placeholderImageName"))) {
            try {
                InputStream is = getResources().getAssets().open(context.getParam("x-placeholderImageName"));
                int length = is.available();    // 获取文件的字节数
                byte[] buffer = new byte[length];   // 创建byte数组
                is.read(buffer);    // 将文件中的内容读取到字节数组中
                is.close();
                // Always true on this path, since loadPlaceholder runs before loadBundle creates
                // the instance that could clear it.
                if (showPlaceholder) {
                    PlaceholderImageLoader.load(TranslucentActivity.this, placeholderView, buffer, context.getParam("x-placeholderImageName"), context.getParam("x-placeholderImageWidth"), context.getParam("x-placeholderImageHeight"), context.getParam("x-placeholderLogoBottomMarginDP"), context.getParam("x-placeholderIsLogo"), context.getParam("x-placeholderLogoWidthDP"), context.getParam("x-placeholderLogologoHeighDP"));
                }

            } catch (FileNotFoundException fex) {
                MADPLogger.d("TranslucentActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + fex.getMessage());
            } catch (Exception ex) {
                MADPLogger.d("TranslucentActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + ex.getMessage());
            }
        } else if (!TextUtils.isEmpty(context.getParam("x-placeholderImage")) || !TextUtils.isEmpty(context.getParam("x-placeholderLogo"))) {
            MADPLogger.d("TranslucentActivity--[onCreate]--x-placeholderImage:" + context.getParam("x-placeholderImage"));
            String path;
            // The logo wins only when x-placeholderLogo is non-empty and x-placeholderIsLogo is
            // exactly "true". With the logo set and x-placeholderIsLogo "yes", the
            // x-placeholderImage URL is fetched instead.
            if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo")) && "true".equals(context.getParam("x-placeholderIsLogo"))) {
                path = context.getMappedUrl(context.getParam("x-placeholderLogo"));
            } else {
                path = context.getMappedUrl(context.getParam("x-placeholderImage"));
            }
            MADPLogger.d("TranslucentActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + path);
            if (!TextUtils.isEmpty(path)) {
                httpTask = CSIIHttpUtils.getInstance().requestGetByte(path, new HttpResultCallback() {

                    @Override
                    public void onResponse(Object response) {

                        // context is null once releaseResources has run, so a response that
                        // arrives after teardown is dropped here.
                        if (response != null && ((byte[]) response).length >= 0 && context != null) {
                            byte[] bytes = (byte[]) response;
                            //占位符背景图处理逻辑
                            System.out.println("response = [" + response + "] length:" + bytes.length);
                            MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:[200]");
                            if (showPlaceholder) {
                                String placeholderImage;
                                if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo")) && "true".equals(context.getParam("x-placeholderIsLogo"))) {
                                    placeholderImage = context.getParam("x-placeholderLogo");
                                } else {
                                    placeholderImage = context.getParam("x-placeholderImage");
                                }
                                PlaceholderImageLoader.load(TranslucentActivity.this, placeholderView, bytes, placeholderImage, context.getParam("x-placeholderImageWidth"), context.getParam("x-placeholderImageHeight"), context.getParam("x-placeholderLogoBottomMarginDP"), context.getParam("x-placeholderIsLogo"), context.getParam("x-placeholderLogoWidthDP"), context.getParam("x-placeholderLogologoHeighDP"));
                                MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                            } else {
                                MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap " + "页面已经加载完成");
                            }
                        }
                    }

                    @Override
                    public void onException(int errorCode, Throwable e) {
                        // A failed download is only logged. The empty placeholder stays until
                        // rendering ends.
                        MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:get image failed " + "errorcode:" + errorCode + ",msg:" + e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * add placeholder imageview
     */
    private void addPlaceholderView() {
        // It goes into the window's content view, not rootLayout, so rootLayout.removeAllViews in
        // loadBundle does not remove it. Only removePlaceholderView or releaseResources does.
        placeholderView = new ImageView(this);
        placeholderView.setTag(placeholderTag);
        ViewGroup rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.addView(placeholderView);
    }

    /**
     * remove placeholder imageview
     */
    private void removePlaceholderView() {
        // Both onRenderSuccess and onException call this. The tag lookup finds nothing once the
        // view is gone, so later calls do nothing.
        ViewGroup rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        View pView = rootView.findViewWithTag(placeholderTag);
        if (pView != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            rootView.removeView(placeholderView);
        }
    }

    private void applySecureFlag() {
        // Only the exact value "yes" sets FLAG_SECURE. Any other value, or none, leaves the window
        // as it is.
        String param = context.getParam("x-secure");
        if ("yes".equals(param)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyOrientation() {
        String param = context.getParam("x-horizontalScreen");
        // portrait is not forced on Android 8.0 (API 26)
        if ("yes".equals(param)) {
            // Landscape is requested only when it is not already the requested orientation.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * apply window style according to the module style
     */
    private void applyWindowStyle() {

        // "bottom" and "top" make a panel of full display width and 60% of display height, white,
        // with the activity behind dimmed by half. For example, a 2000 px tall display gives a
        // panel of (int)(2000 * 0.6) = 1200 px.
        if ("bottom".equals(context.getParam("x-pluginmodule"))) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int screenHeight = display.getHeight();
            int height = (int) (screenHeight * 0.6);
            // The params are set before setContentView adds rootLayout, so the window uses them
            // when it attaches the view.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.BOTTOM;
            rootLayout.setLayoutParams(lp);
            rootLayout.setBackgroundColor(Color.WHITE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);

        } else if ("top".equals(context.getParam("x-pluginmodule"))) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int screenHeight = display.getHeight();
            int height = (int) (screenHeight * 0.6);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP;
            rootLayout.setLayoutParams(lp);
            rootLayout.setBackgroundColor(Color.WHITE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);

        } else if ("transparent".equals(context.getParam("x-pluginmodule"))) {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if ("yes".equals(context.getParam("x-transparent"))) {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if ("full".equals(context.getParam("x-pluginmodule"))) {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            // Any other module value, or none, gives an opaque white root and window background.
            rootLayout.setBackgroundColor(Color.WHITE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds a new instance on each call, with this activity as render listener and
     * nested-instance interceptor. It then renders the URL with APPEND_ASYNC, using the class
     * simple name as the page name. onCreate and the onException retry call it.
     */
    private void loadBundle(String bundleUrl) {

        // A reload replaces the existing instance. The new RenderContainer takes the place of the
        // earlier views in rootLayout.
        if (this.instance != null) {
            this.instance.destroy();
            rootLayout.removeAllViews();
        }

        RenderContainer renderContainer = new RenderContainer(this);
        // The container is attached to rootLayout before the instance renders into it.
        rootLayout.addView(renderContainer);

        this.instance = new WXSDKInstance(this);
        this.instance.setRenderContainer(renderContainer);
        this.instance.registerRenderListener(this);
        this.instance.setNestedInstanceInterceptor(this);

        this.instance.setBundleUrl(bundleUrl);
        this.instance.setTrackComponent(true);
        this.instance.renderByUrl(TranslucentActivity.class.getSimpleName(), bundleUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("TranslucentActivity--[onDestroy]--activity:" + this);
        // finish() has released the page already; a page the system destroys is released here.
        if (context != null) {
            releaseResources();
        }
        super.onDestroy();
    }


    @Override
    public void finish() {
        MADPLogger.d("TranslucentActivity--[finish]--activity:" + this);
        super.finish();
        // The release runs after super.finish, when isFinishing() is already true, so
        // releaseResources also drops the pool entry. That call sets context to null, so onDestroy
        // then skips a second release. Early finish() calls from onCreate reach here too, and the
        // null checks in releaseResources cover the fields that were never set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        });
    }

    /**
     * Each resource is nulled after release, so a second call skips it.
     */
    private void releaseResources() {
        MADPLogger.d("TranslucentActivity--[releaseResouces]--activity:" + this);
        // The pool entry is removed first, so this activity is no longer handed out as a context
        // while the rest is torn down. A page destroyed without finishing (a configuration change)
        // is made again from the same intent, so its entry stays for it.
        if (isFinishing()) {
            ContextPool.sharedPool().remove(this);
        }
        if (httpTask != null) {
            if (httpTask != null && httpTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(true) lets the running download be interrupted, not just dropped from the
                // queue.
                httpTask.cancel(true);
            }
            httpTask = null;
        }
        if (taskQueue != null) {

            // A null argument is the Handler-style way to remove all pending work. This drops
            // queued retries before the instance below is torn down.
            taskQueue.removeCallbacksAndMessages(null);
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        if (null != instance) {
            // The instance is told the activity is destroyed and its listener and interceptor are
            // detached before destroy, so no render callback reaches this activity afterward.
            instance.onActivityDestroy();
            instance.registerRenderListener(null);
            instance.setNestedInstanceInterceptor(null);
            instance.destroy();
            instance = null;
        }
        StatusBarHelper.with(this).destroy();
        if (context != null) {
            // Clears the pooled context's reference back to this activity, so the context no
            // longer holds it.
            if (context.mActivity != null) {
                context.mActivity = null;
            }
            context = null;
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called. The page handles back first, and only if it does not consume it is
        // the page closed through context.finish(). With no instance, back does nothing.
        if (instance != null) {
            if (!instance.onBackPressed()) {
                context.finish();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // instance is null after releaseResources, or when onCreate finished early, so each
        // forwarded callback checks it.
        if (instance != null) {
            instance.onActivityResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (instance != null) {
            instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (instance != null) {
            instance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        MADPLogger.d("into--[onViewCreated]");
        // The created view may already sit inside the RenderContainer. It is added to rootLayout
        // only when it has no parent.
        if (view.getParent() == null) {
            rootLayout.addView(view);
        }
        rootLayout.requestLayout();
        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");
        // The flag is cleared before removal, so a placeholder download that finishes later is not
        // shown.
        showPlaceholder = false;
        removePlaceholderView();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRefreshSuccess");
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String ErrorInfo) {

        //移除占位图
        showPlaceholder = false;
        removePlaceholderView();

        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " Render ERROR:" + ErrorInfo);

        // errCode is read as "type|code". The part before the first bar is the type and the part
        // after it is the code. Type "1" only logs and returns, which also skips the retry below.
        // The limit -1 keeps a trailing empty code, so "a|" gives the code "".
        if (!TextUtils.isEmpty(errCode) && errCode.contains("|")) {
            String code = errCode.split("\\|", -1)[1];
            String codeType = errCode.substring(0, errCode.indexOf("|"));
            if (TextUtils.equals("1", codeType)) {
                String msg = "codeType:" + codeType + "\n errCode:" + code + "\n ErrorInfo:" + ErrorInfo;
                MADPLogger.d("TranslucentActivity--[onException]--" + msg);
                return;
            } else {
                MADPLogger.d("TranslucentActivity--[onException]-- errCode:" + code + "\n ErrorInfo:" + ErrorInfo);
            }

        }
        // A "wx_create_instance_error" in ErrorInfo schedules loadBundle again after 200 ms on
        // taskQueue. loadBundle destroys the current instance and its views before building a new
        // one. Each further failure schedules another try, so a bundle that can't be read yet is
        // tried until it can or the page is released.
        if (!TextUtils.isEmpty(ErrorInfo) && ErrorInfo.contains("wx_create_instance_error")) {
            //创建实例失败
            // retry rendering after a short delay
            taskQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // bundleUri is not null here, because onCreate returns before loadBundle when
                    // it is null.
                    loadBundle(bundleUri.toString());
                }
            }, 200);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (instance != null) {
            instance.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (instance != null) {
            instance.onActivityStop();
        }
    }

    private void setupStatusBar() {
        StatusBarHelper helper = StatusBarHelper.with(this);
        // This starting value is overridden in both branches below.
        helper.fitsSystemWindows(false);
        helper.keyboardEnable(true);
        // With x-fullscreen "yes" the status bar is transparent and content draws under it.
        // Otherwise the bar is white and content is laid out below it.
        if ("yes".equals(context.getParam("x-fullscreen"))) {
            helper.transparentStatusBar();
            helper.fitsSystemWindows(false);
        } else {
            helper.statusBarColor("#ffffff");
            helper.fitsSystemWindows(true);
        }
        // Dark status bar text is the default. Only the exact value "no" switches to white text.
        if ("no".equals(context.getParam("x-statusBarDarkFont"))) {
            helper.statusBarFontColor("#ffffff");
            helper.statusBarDarkFont(false, 0.2f);
        } else {
            helper.statusBarFontColor("#000000");
            helper.statusBarDarkFont(true, 0.2f);
        }
        // The helper's settings above are applied together here.
        helper.init();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for every message leaves each message to the Handler's own handling.
        return false;
    }

    @Override
    public void setPlaceholderTag(Object tag) {
        // removePlaceholderView looks the placeholder up by this tag, so it searches for the new
        // value after a change.
        placeholderTag = tag;
    }
}
