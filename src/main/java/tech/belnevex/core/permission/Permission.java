package tech.belnevex.core.permission;

import android.Manifest;

/**
 * Permission groups that are asked for together.
 */
public final class Permission {

    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Permission() {
    }
}
