// Stand-in for the guiying common module's ToastUtils: toasts on the application context.
package com.guiying.module.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short and long toasts.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(String msg) {
        showShort(msg, ContextUtils.getContext());
    }

    public static void showShort(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String msg) {
        Toast.makeText(ContextUtils.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
