// Stand-in for the guiying common module's StringUtils: text checks, numbers, times and day flags.
package com.guiying.module.common.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

/**
 * String helpers. The day flags hold only for the date they were set on.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Returns 0 for null or anything that isn't an integer. */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Formats milliseconds as mm:ss. */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Returns 1 when setDayFlag(key) was called today, else 0. */
    public static int getDayFlag(String key) {
        return DateUtils.getCurrentDate().equals(PreferenceHelper.getInstance().getString(key)) ? 1 : 0;
    }

    public static void setDayFlag(String key) {
        PreferenceHelper.getInstance().putString(key, DateUtils.getCurrentDate());
    }

    /** Returns 1 when setDayCatid(catid) was called today, else 0. */
    public static int getDayCatid(int catid) {
        return getDayFlag("day_catid_" + catid);
    }

    public static void setDayCatid(int catid) {
        setDayFlag("day_catid_" + catid);
    }

    /** True for an 11-digit mainland mobile number; otherwise toasts and returns false. */
    public static boolean isMobile(Context context, String phone) {
        if (phone != null && phone.matches("1[3-9]\\d{9}")) {
            return true;
        }
        Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        return false;
    }
}
