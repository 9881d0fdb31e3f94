// Stand-in for AndPermission 1.x's RationaleListener.
package com.yanzhenjie.permission;

/**
 * Asked to explain a permission that the user refused before.
 */
public interface RationaleListener {
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
