// Stand-in for AndPermission 1.x's PermissionListener.
package com.yanzhenjie.permission;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * The outcome of a permission request.
 */
public interface PermissionListener {
    void onSucceed(int requestCode, @NonNull List<String> grantPermissions);

    void onFailed(int requestCode, @NonNull List<String> deniedPermissions);
}
