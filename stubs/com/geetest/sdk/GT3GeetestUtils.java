// Stand-in for the GeeTest captcha SDK (com.geetest.sdk, not served: a captcha service is, like a
// sign-in, not rebuilt). It runs the custom flow the app drives: startCustomFlow() is the user's
// press on the verify button (onButtonClick); getGeetest() reads the api1 JSON the app set
// (onApi1Result), shows a plain dialog in place of the captcha (onDialogReady) and, when the user
// presses its verify button, reports the dialog result for the app's api2 (onDialogResult); the
// close button or back reports onClosed. It asks none of GeeTest's servers. An api1 JSON without
// data.success 1, gt and challenge fails with code "201".
package com.geetest.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GT3GeetestUtils {

    private final Context context;
    private GT3ConfigBean config;
    private AlertDialog dialog;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
    }

    public void startCustomFlow() {
        config.listener.onButtonClick();
    }

    public void getGeetest() {
        final long started = SystemClock.uptimeMillis();
        final GT3Listener listener = config.listener;
        JSONObject api1 = config.api1Json == null ? new JSONObject() : config.api1Json;
        listener.onApi1Result(api1.toString());
        JSONObject data = api1.optJSONObject("data");
        final String gt = data == null ? "" : data.optString("gt");
        final String challenge = data == null ? "" : data.optString("challenge");
        if (data == null || data.optInt("success") != 1 || gt.isEmpty() || challenge.isEmpty()) {
            listener.onFailed(new GT3ErrorBean("201", "{\"error_msg\":\"api1 gives no captcha to show\"}"));
            return;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle("安全验证")
                .setMessage("请点击验证")
                .setPositiveButton("验证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String validate = sha256(gt + ":" + challenge);
                        JSONObject result = new JSONObject();
                        try {
                            result.put("geetest_challenge", challenge);
                            result.put("geetest_validate", validate);
                            result.put("geetest_seccode", validate);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        listener.onDialogResult(result.toString());
                    }
                })
                .setNegativeButton("关闭", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onClosed(1);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(config.canceledOnTouchOutside);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onDialogReady(String.valueOf(SystemClock.uptimeMillis() - started));
            }
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
    }

    public void showSuccessDialog() {
        Toast.makeText(context, "验证成功", Toast.LENGTH_SHORT).show();
    }

    public void showFailedDialog() {
        Toast.makeText(context, "验证失败", Toast.LENGTH_SHORT).show();
    }

    public void destory() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
