/*
 * Checks runtime permissions, asks the system through PermissionActivity for any that are missing,
 * and reports to a PermissionListener. start() succeeds at once when all are granted. If a denied
 * permission was refused before and a RationaleListener is set on an Activity, the request waits
 * as a Rationale until resume() or cancel(). Otherwise it asks straight away. After the system
 * answers, the grants are read again rather than taken from the answer.
 */
package tech.belnevex.core.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests: with(context).requestCode(..).permission(..).callback(..)
 * .rationale(..).start(). Permissions already granted succeed at once; the system is asked
 * through PermissionActivity, so any Context can ask.
 */
public final class AndPermission {

    private AndPermission() {
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    /** Whether the user refused one of them for good ("don't ask again"), so only the settings can grant it. */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> deniedPermissions) {
        // Rationale state can only be read against an Activity, so any other Context reports
        // false.
        if (!(context instanceof Activity)) {
            return false;
        }
        for (String permission : deniedPermissions) {
            // shouldShowRequestPermissionRationale is false both after "don't ask again" and for a
            // permission never asked, so the answer holds only for a list that was just denied.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                return true;
            }
        }
        return false;
    }

    /** A dialog that sends the user to the app's settings page to grant the permissions there. */
    public static AlertDialog.Builder defaultSettingDialog(final Activity activity) {
        return AlertDialog.newBuilder(activity)
                .setCancelable(false)
                .setTitle("权限申请失败")
                .setMessage("我们需要的一些权限被您拒绝，请您到设置页面手动授权，否则功能无法正常使用！")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's own details page, named by a package: URI built from
                        // its package name.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton("取消", null);
    }

    /** A dialog that asks the user again: its buttons resume or cancel the request. */
    public static AlertDialog.Builder rationaleDialog(Context context, final Rationale rationale) {
        return AlertDialog.newBuilder(context)
                .setCancelable(false)
                .setTitle("权限申请")
                .setMessage("您已拒绝过此权限，没有它功能无法正常使用，是否继续授权？")
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.resume();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.cancel();
                    }
                });
    }

    public static final class Request implements Rationale {

        private final Context context;
        private int requestCode;
        /**
         * Empty until permission(..) is called, so a start() without it finds nothing denied and
         * succeeds with an empty list.
         */
        private String[] permissions = new String[0];
        private PermissionListener listener;
        private RationaleListener rationaleListener;

        Request(Context context) {
            this.context = context;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Request callback(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Request rationale(RationaleListener rationaleListener) {
            this.rationaleListener = rationaleListener;
            return this;
        }

        public void start() {
            // The listener is called without a null check here, in cancel() and in onAnswered(),
            // so callback(..) must be set before start().
            List<String> denied = denied();
            if (denied.isEmpty()) {
                listener.onSucceed(requestCode, Arrays.asList(permissions));
                return;
            }
            if (rationaleListener != null && context instanceof Activity) {
                for (String permission : denied) {
                    // One denied permission with a rationale to show is enough to pause the whole
                    // request; the RationaleListener gets this Request to resume or cancel.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                        rationaleListener.showRequestPermissionRationale(requestCode, this);
                        return;
                    }
                }
            }
            resume();
        }

        @Override
        public void cancel() {
            // Reads the grants again, so the list holds whatever is still missing when the user
            // cancels.
            listener.onFailed(requestCode, denied());
        }

        @Override
        public void resume() {
            // Hands over this Request and all its permissions, not only the denied ones.
            PermissionActivity.request(context, this, permissions);
        }

        /** Called by PermissionActivity when the system has answered. */
        void onAnswered() {
            // The system's grant results are ignored; each permission is checked afresh, so the
            // outcome is what the system reports now.
            List<String> denied = denied();
            if (denied.isEmpty()) {
                listener.onSucceed(requestCode, Arrays.asList(permissions));
            } else {
                listener.onFailed(requestCode, denied);
            }
        }

        private List<String> denied() {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                // Example: asking for STORAGE with only the read permission granted gives
                // [WRITE_EXTERNAL_STORAGE].
                if (ContextCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            return denied;
        }
    }
}
