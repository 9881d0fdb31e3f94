// Stand-in for Umeng analytics' MobclickAgent: analytics are not rebuilt, so these do nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Page statistics (no-op).
 */
public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
