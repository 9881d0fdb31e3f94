// Stand-in for the guiying common module's ContextUtils: holds the application context.
package com.guiying.module.common.utils;

import android.content.Context;

/**
 * Keeps the application context set by MyApplication.onCreate.
 */
public final class ContextUtils {
    private static Context context;

    private ContextUtils() {
    }

    public static void init(Context context) {
        ContextUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
