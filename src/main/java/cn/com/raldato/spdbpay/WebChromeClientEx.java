/*
 * Handles a web page's request for device permissions by asking the user in a dialog tied to the
 * given activity. Choosing allow grants every resource the page asked for; choosing deny refuses
 * the whole request.
 */
package cn.com.raldato.spdbpay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class WebChromeClientEx extends WebChromeClient {
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;
    private static final int CHOOSE_REQUEST_CODE = 0x9001;
    private Activity mActivity;

    public WebChromeClientEx(Activity activity) {
        mActivity = activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // No dialog can be shown without a live activity, so the request is refused at once
        // instead of left pending.
        if (mActivity == null || mActivity.isFinishing()) {
            request.deny();
            return;
        }
        // The dialog can't be dismissed with back or an outside tap, so the user has to pick one
        // of the two buttons.
        new AlertDialog.Builder(mActivity)
                .setMessage(request.getOrigin() + " 请求访问设备权限")
                .setCancelable(false)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.grant(request.getResources());
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.deny();
                    }
                })
                .show();
    }
}
