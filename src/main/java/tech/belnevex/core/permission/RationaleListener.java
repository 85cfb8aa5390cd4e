package tech.belnevex.core.permission;

/**
 * Told when the user refused a permission before, so that the app can say why it asks again.
 */
public interface RationaleListener {
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
