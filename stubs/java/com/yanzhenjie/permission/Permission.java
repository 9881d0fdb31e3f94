// Stand-in for AndPermission 1.x's Permission groups.
package com.yanzhenjie.permission;

import android.Manifest;

/**
 * Permission groups.
 */
public final class Permission {
    public static final String[] CAMERA = {Manifest.permission.CAMERA};
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Permission() {
    }
}
