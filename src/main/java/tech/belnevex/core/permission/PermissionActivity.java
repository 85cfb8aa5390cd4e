/*
 * Runs a request through a short-lived Activity. request() stores the request in a static field
 * and starts this Activity, whose onCreate asks the system. onRequestPermissionsResult then clears
 * the field and calls the request back. Only one request can be pending; a second call of
 * request() replaces the first.
 */
package tech.belnevex.core.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * An invisible Activity that asks the system for the permissions of one AndPermission request and
 * hands the answer back to it.
 */
public class PermissionActivity extends Activity {

    private static final String KEY_PERMISSIONS = "permissions";
    private static AndPermission.Request pending;

    static void request(Context context, AndPermission.Request request, String[] permissions) {
        pending = request;
        Intent intent = new Intent(context, PermissionActivity.class).putExtra(KEY_PERMISSIONS, permissions);
        if (!(context instanceof Activity)) {
            // A Context that is not an Activity can start an Activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (pending == null || permissions == null) {
            finish();
            return;
        }
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AndPermission.Request request = pending;
        // The field is cleared and the Activity finished before the callback, so a listener that
        // starts another request finds the field free.
        pending = null;
        finish();
        if (request != null) {
            request.onAnswered();
        }
    }
}
