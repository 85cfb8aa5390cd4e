package tech.belnevex.core.permission;

import androidx.annotation.NonNull;

import java.util.List;

public interface PermissionListener {

    /** Every permission asked for is granted. */
    void onSucceed(int requestCode, @NonNull List<String> grantPermissions);

    /** Some are not: deniedPermissions lists them. */
    void onFailed(int requestCode, @NonNull List<String> deniedPermissions);
}
