// Stand-in for the guiying common module's ChannelHelper: the UMENG_CHANNEL meta-data.
package com.guiying.module.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the distribution channel from the application's meta-data.
 */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    /** The UMENG_CHANNEL value, or "" when there is none. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString("UMENG_CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
