/*
 * Hosts a Weex page in a translucent activity whose content area can be shorter than the screen
 * and sits at the bottom. onCreate looks up this activity's ContextPool entry and reads the bundle
 * URL and "x-" parameters from it. It then sets the window flag, height and status bar, shows a
 * placeholder image from assets or the network, and starts rendering. The render callbacks clear
 * pageLoading and remove the placeholder, so an image that arrives late is not shown. finish and
 * onDestroy both lead to releaseResources, which cancels the image request, drops queued retries
 * and tears down the views, the Weex instance and the pool entry.
 */
package tech.belnevex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import java.lang.ref.WeakReference;

import tech.belnevex.core.glide.TagSetter;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.FixedHeightHelper;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.placeholder.PlaceholderImageLoader;

/**
 * 内容区高度自定义配置的组件容器
 */
public class TranslucentWithHeightActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor, TagSetter {

    /**
     * weex instance
     */
    private WXSDKInstance wxInstance;


    /**
     * provide the host of weex
     */
    private ViewGroup container;

    /**
     * 待加载的BundleUrl
     */
    private Uri bundleUri;


    /**
     * Holds the delayed re-render posted by onException; releaseResources clears its pending
     * callbacks so a retry cannot run after teardown.
     */
    private DelayedTaskQueue taskQueue;


    /**
     * 页面是否仍在loading, true页面loading未完毕
     */
    private boolean pageLoading = true;

    /**
     * 占位imageView
     */
    private ImageView placeholderView;

    /**
     * 占位图片request，用于取消request
     */
    private HttpRequestTask placeholderRequest;

    /**
     * placeHolderView的唯一标识
     */
    private Object placeholderTag = new Object();


    /**
     * wxsdk的activity内存泄漏优化
     */
    private WeakReference<TranslucentWithHeightActivity> activityRef = new WeakReference<TranslucentWithHeightActivity>(this);
    /**
     * This activity's pool entry, the source of the bundle path, every "x-" parameter and mapped
     * URLs; releaseResources sets it to null, which the network callback checks for.
     */
    private ContextPool.MADContext mad;

    /**
     * Nested instances get no setup of their own; the call is only logged.
     */
    @Override
    public void onCreateNestInstance(WXSDKInstance parent, NestedContainer nestedContainer) {
        MADPLogger.d(TranslucentWithHeightActivity.class.getSimpleName(), "Nested Instance created.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskQueue = new DelayedTaskQueue();
        // The extras are read only for log text, and the empty Bundle lets getString run when the
        // intent has none.
        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // The intent data is only a fallback, replaced when the pool entry has a non-null path.
        bundleUri = getIntent().getData();
        // A missing context entry ends the activity at once; the logged __Path and __Name come
        // from the intent extras, if any.
        mad = ContextPool.sharedPool().get(this);
        if (null == mad) {
            MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--无法载入该功能:[ctx=null,path=" + bundle.getString("__Path") + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }
        // The pool path wins over the intent data, so the intent URI is used only when getPath
        // returns null.
        String bundleUrl = mad.getPath();
        MADPLogger.i(TranslucentWithHeightActivity.class.getSimpleName(), "bundleUrl==" + bundleUrl);
        if (bundleUrl != null) {
            bundleUri = Uri.parse(bundleUrl);
        }
        if (bundleUri == null) {
            MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--无法载入该功能:[mUri=null,path=" + bundle.getString("__Path") + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }

        //set content view
        container = new FrameLayout(this);
        // Every setup call below reads mad, which the early return above guarantees is non-null.
        applySecureFlag();
        setContainerHeight();
        setupStatusBar();
        setContentView(container);
        // The placeholder is added to android.R.id.content after setContentView, so it is appended
        // above the container and is not cleared when the content view is set.
        processPlaceHolderImage();
        renderBundle(bundleUri.toString());
        // renderBundle has just created wxInstance, so this call must come after it.
        wxInstance.onActivityCreate();

        if ("yes".equals(mad.getParam("x-fixedHeight"))) {
            FixedHeightHelper.assistActivity(this, 0);
        }

    }


    /**
     * The scale is the share of the screen left uncovered above the content; e.g. "30%" gives
     * 0.30, and with heightPixels 2000 the container is round(2000 * 0.7) = 1400 px high, anchored
     * at the bottom. A value that fails to parse is logged and the container keeps its default
     * size.
     */
    private void setContainerHeight() {  //设置高度比例的参数判断
        String heightScale = mad.getParam("x-heightScale");
        if (!TextUtils.isEmpty(heightScale)) {
            int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
            try {
                // Stripping "%" makes "30" and "30%" the same scale.
                double scale = Double.parseDouble(heightScale.replace("%", "")) * 0.01;
                this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) Math.round(heightPixels * (1 - scale)), Gravity.BOTTOM));
            } catch (Exception ex) {
                ex.printStackTrace();
                MADPLogger.d(
                        "TranslucentWithHeightActivity--[processXContainerHeight]--"
                                + " x-heightScale:" + heightScale
                                + " scale:" + heightPixels + ", ex:" + ex.getMessage());
            }
        }
    }

    /**
     * An asset image name takes priority; the remote image or logo is used only when
     * x-placeholderImageName is empty. Either way the empty placeholder view is added first.
     */
    private void processPlaceHolderImage() {
        addPlaceHolderView();
        if (!TextUtils.isEmpty(mad.getParam("x-placeholderImageName"))) {
            //assets文件
            try {
                InputStream inputStream = getResources().getAssets().open(mad.getParam("x-placeholderImageName"));
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                MADPLogger.d(
                        "TranslucentWithHeightActivity--[onCreate]--"
                                + "processPlaceHolderImage:start process assets placeHolderImage,pageloading:" + pageLoading);
                // Skips decoding if rendering has already finished and the placeholder is gone.
                if (pageLoading) {
                    PlaceholderImageLoader.load(this, placeholderView, buffer, mad.getParam("x-placeholderImageName")
                            , //图片url
                            mad.getParam("x-placeholderImageWidth"), //最大宽度
                            mad.getParam("x-placeholderImageHeight"), //最大高度
                            mad.getParam("x-placeholderLogoBottomMarginDP"), //下边距
                            mad.getParam("x-placeholderIsLogo"),  //是否logo
                            mad.getParam("x-placeholderLogoWidthDP"), //logo宽度
                            mad.getParam("x-placeholderLogologoHeighDP")); //logo高度

                }
            } catch (FileNotFoundException e) {
                // A missing asset leaves the placeholder view blank until render success or
                // failure removes it.
                MADPLogger.d(
                        "TranslucentWithHeightActivity--[onCreate]--"
                                + "processPlaceHolderImage:file not found in assets , ex:"
                                + e.getMessage());
            } catch (Exception e) {
                MADPLogger.d(
                        "TranslucentWithHeightActivity--[onCreate]--"
                                + "processPlaceHolderImage::read assets file fail, ex :"
                                + e.getMessage());
            }
        }
        //远程图片
        else if (!TextUtils.isEmpty(mad.getParam("x-placeholderImage"))
                || !TextUtils.isEmpty(mad.getParam("x-placeholderLogo"))) {
            MADPLogger.d(
                    "TranslucentWithHeightActivity--[onCreate]--"
                            + "x-placeholderImage:" + mad.getParam("x-placeholderImage"));
            String imageUrl = null;
            // The logo is chosen only when x-placeholderLogo is non-empty and x-placeholderIsLogo
            // is exactly "true"; otherwise x-placeholderImage is used, even if only a logo was
            // given.
            if (!TextUtils.isEmpty(mad.getParam("x-placeholderLogo"))
                    && "true".equals(mad.getParam("x-placeholderIsLogo"))) {
                imageUrl = mad.getMappedUrl(mad.getParam("x-placeholderLogo"));
            }
            else {
                imageUrl = mad.getMappedUrl(mad.getParam("x-placeholderImage"));
            }
            MADPLogger.d(
                    "TranslucentWithHeightActivity--[onCreate]--"
                            + "x-placeholderImage:getMappedUrl:" + imageUrl);
            // With no usable URL no request is made, and the blank placeholder stays until
            // rendering ends.
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }
            //网络获取图片
            placeholderRequest = CSIIHttpUtils.getInstance().requestGetByte(imageUrl, new HttpResultCallback() {
                @Override
                public void onResponse(Object result) {
                    if (result != null) {
                        byte[] bytes = (byte[]) result;
                        // mad is null once releaseResources has run, so a response that arrives
                        // after teardown is dropped here.
                        if (bytes.length >= 0 && mad != null) {
                            System.out.println("response = [" + result + "] length:" + bytes.length);

                            MADPLogger.d(
                                    "TranslucentWithHeightActivity--[onHttpFinish]--"
                                            + "x-placeholderImage:[200]");
                            // Rendering may have finished while the download ran; the view has
                            // then been removed and the image is not applied.
                            if (pageLoading) {
                                // The name is chosen by the same logo-or-image rule as the URL
                                // above, so it matches the downloaded bytes.
                                String placeholderImageName = null;
                                if (!TextUtils.isEmpty(mad.getParam("x-placeholderLogo"))
                                        && "true".equals(mad.getParam("x-placeholderIsLogo"))) {
                                    placeholderImageName = mad.getParam("x-placeholderLogo");
                                }
                                else {
                                    placeholderImageName = mad.getParam("x-placeholderImage");
                                }
                                PlaceholderImageLoader.load(activityRef.get(), placeholderView,
                                        bytes,
                                        placeholderImageName,
                                        mad.getParam("x-placeholderImageWidth"), //最大宽度
                                        mad.getParam("x-placeholderImageHeight"), //最大高度
                                        mad.getParam("x-placeholderLogoBottomMarginDP"), //下边距
                                        mad.getParam("x-placeholderIsLogo"),  //是否logo
                                        mad.getParam("x-placeholderLogoWidthDP"), //logo宽度
                                        mad.getParam("x-placeholderLogologoHeighDP")); //logo高度
                                MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                            }
                            else {
                                MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                            }
                        }
                    }
                }

                @Override
                public void onException(int errorCode, Throwable e) {
                    MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--"
                            + "x-placeholderImage:get image failed errorcode:" + errorCode + ",msg:" + e.getMessage());
                }
            });
        }
    }

    /**
     * The tag lets removePlaceHolderView tell whether this view is still in the content frame.
     */
    private void addPlaceHolderView() {
        placeholderView = new ImageView(this.activityRef.get());
        placeholderView.setTag(placeholderTag);
        ViewGroup content = this.getWindow().getDecorView().findViewById(android.R.id.content);
        content.addView(placeholderView);
    }

    /**
     * Called from both render success and render exception; the tag lookup makes a second call, or
     * one after outside code removed the view, do nothing.
     */
    private void removePlaceHolderView() {
        ViewGroup content = this.getWindow().getDecorView().findViewById(android.R.id.content);
        //判断该view是否存在，外部可能先行调用关闭
        View taggedView = content.findViewWithTag(placeholderTag);
        if (taggedView != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            content.removeView(placeholderView);
        }
    }

    /**
     * 处理安全flag
     */
    private void applySecureFlag() {
        // Only the exact value "yes" turns on FLAG_SECURE, which keeps the window out of
        // screenshots and non-secure displays.
        if ("yes".equals(mad.getParam("x-secure"))) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Each render puts a new RenderContainer in the container, in place of the views of the
     * instance that a retry after an error replaces.
     */
    private void renderBundle(String bundleUrl) {
        // The old instance is destroyed and its views cleared first, so only one render tree is in
        // the container.
        if (wxInstance != null) {
            wxInstance.destroy();
            container.removeAllViews();
        }
        RenderContainer renderContainer = new RenderContainer(this);
        container.addView(renderContainer);
        wxInstance = new WXSDKInstance(this);
        wxInstance.setRenderContainer(renderContainer);
        wxInstance.registerRenderListener(this);
        wxInstance.setNestedInstanceInterceptor(this);
        wxInstance.setBundleUrl(bundleUrl);
        wxInstance.setTrackComponent(true);
        // The activity's simple class name serves as the page name, and APPEND_ASYNC lets the view
        // appear before the whole tree is built.
        wxInstance.renderByUrl(TranslucentWithHeightActivity.class.getSimpleName(), bundleUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("TranslucentWithHeightActivity--[onDestroy]--" + "activity:" + this);
        // finish() has released the page already; a page the system destroys is released here.
        if (mad != null) {
            releaseResources();
        }
        super.onDestroy();

    }

    /**
     * Cleanup is posted instead of run inline, so it happens after super.finish() returns; an
     * activity the system destroys without finish() is cleaned up in onDestroy.
     */
    @Override
    public void finish() {
        MADPLogger.d("TranslucentWithHeightActivity--[onDestroy]--" + "activity:" + this);
        super.finish();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        });
    }

    /**
     * Can run twice, once posted from finish and once from onDestroy; the field steps are
     * null-guarded, so a second run finds them already cleared.
     */
    private void releaseResources() {
        MADPLogger.d("TranslucentWithHeightActivity--[onDestroy]--" + "activity:" + TranslucentWithHeightActivity.this);
        // A page destroyed without finishing (a configuration change) is made again from the same
        // intent, so its pool entry stays for it.
        if (isFinishing()) {
            ContextPool.sharedPool().remove(TranslucentWithHeightActivity.this);
        }
        if (placeholderRequest != null) {
            // Only a task that has not reached FINISHED is cancelled; the field is cleared either
            // way.
            if (placeholderRequest != null && placeholderRequest.getStatus() != AsyncTask.Status.FINISHED) {
                placeholderRequest.cancel(true);
            }
            placeholderRequest = null;
        }
        if (taskQueue != null) {
            // Passing null removes every pending callback, including a queued re-render.
            taskQueue.removeCallbacksAndMessages(null);
        }
        if (null != container) {
            container.removeAllViews();
            container = null;
        }
        if (wxInstance != null) {
            // The instance is told of the destroy, then unhooked from this activity before it is
            // destroyed, so no later callback reaches an activity in teardown.
            wxInstance.onActivityDestroy();
            wxInstance.registerRenderListener(null);
            wxInstance.setNestedInstanceInterceptor(null);
            wxInstance.destroy();
            wxInstance = null;

        }
        StatusBarHelper.with(TranslucentWithHeightActivity.this).destroy();
        if (null != mad) {
            // Clearing the entry's activity reference stops the pool entry from holding this
            // activity.
            if (mad.mActivity != null) {

                mad.mActivity = null;
            }
            mad = null;
        }
    }


    @Override
    public void onBackPressed() {
        // The Weex page gets the back press first; only when it does not consume it is the page
        // closed through its pool entry.
        if (wxInstance != null && !wxInstance.onBackPressed()) {
            mad.finish();
        }
    }

    /**
     * Lifecycle, permission and result events are forwarded only while an instance exists; it is
     * null after an early finish in onCreate or after releaseResources.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (wxInstance != null) {
            wxInstance.onActivityResume();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (wxInstance != null) {
            wxInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (wxInstance != null) {
            wxInstance.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        MADPLogger.d("into--[onViewCreated]");
        // The view may already sit inside the RenderContainer, so it is added only when it has no
        // parent.
        if (view.getParent() == null) {
            container.addView(view);
        }

        container.requestLayout();
        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");
        // Clearing the flag makes any placeholder load still in flight skip its image.
        pageLoading = false;
        removePlaceHolderView();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRefreshSuccess");
    }

    @Override
    public void onException(WXSDKInstance instance, final String errCode, final String msg) {
        pageLoading = false;
        removePlaceHolderView();
        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " " + "Render ERROR:" + msg);
        // Only this exact message gets the dialog: shown on the current foreground activity, it
        // cannot be cancelled and its single button exits the app.
        if ("通讯异常,证书不合法".equals(msg)) {
            if (AppManagerDelegate.getInstance().currentActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppManagerDelegate.getInstance().currentActivity(), R.style.ErrorDialogTheme);
                builder.setTitle("错误");
                builder.setMessage(msg);
                builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppManagerDelegate.getInstance().exitApp();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();  //获取对话框当前的参数值
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;   //高度自适应内容
                // The dialog takes 85% of the display width, e.g. 918 px on a 1080 px wide
                // display.
                attributes.width = (int) (display.getWidth() * 0.85);    //宽度设置为屏幕的0.85
                window.setAttributes(attributes);
            }
        }
        else if (!TextUtils.isEmpty(msg) && msg.contains("wx_create_instance_error")) {
            // An instance-creation error re-renders the same bundle after 200 ms; each repeat of
            // the error posts another retry.
            taskQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renderBundle(bundleUri.toString());
                }
            }, 200);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (wxInstance != null) {
            wxInstance.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();


        if (wxInstance != null) {
            wxInstance.onActivityStop();
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returning false leaves every message unhandled by this activity.
        return false;
    }

    /**
     * 配置沉浸式状态栏
     */
    private void setupStatusBar() {
        /**
         * 根据参数设置状态栏
         *
         * x-fullscreen 全屏显示
         * yes|no
         *
         * x-statusBarDarkFont 状态栏深色字体
         * no 为浅色字体
         */
        StatusBarHelper statusBarHelper = StatusBarHelper.with(this);
        // With x-fullscreen "yes" the bar is transparent and content draws beneath it; any other
        // value gives a white bar with content kept below it.
        statusBarHelper.navigationBarEnable(false);
        statusBarHelper.keyboardEnable(true);
        if ("yes".equals(mad.getParam("x-fullscreen"))) {
            statusBarHelper.transparentStatusBar();
            statusBarHelper.fitsSystemWindows(false);
        } else {
            statusBarHelper.statusBarColor("#ffffff");
            statusBarHelper.fitsSystemWindows(true);
        }
        // Dark status bar text is the default; only the exact value "no" switches to light text.
        if ("no".equals(mad.getParam("x-statusBarDarkFont"))) {
            statusBarHelper.statusBarFontColor("#ffffff");
            statusBarHelper.statusBarDarkFont(false, 0.2f);
        } else {
            statusBarHelper.statusBarFontColor("#000000");
            statusBarHelper.statusBarDarkFont(true, 0.2f);
        }
        // The settings above take effect only when init is called.
        statusBarHelper.init();
    }

    /**
     * Lets other code supply the tag that identifies the placeholder view.
     */
    @Override
    public void setPlaceholderTag(Object tag) {
        placeholderTag = tag;
    }




}
