// Stand-in for the guiying common module's AppUtils: reply JSON extraction and category marks.
package com.guiying.module.common.utils;

/**
 * Small app helpers.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The JSON object inside a reply, from its first '{' to its last '}'; the reply itself if none. */
    public static String extractJson(String reply) {
        int start = reply == null ? -1 : reply.indexOf('{');
        int end = reply == null ? -1 : reply.lastIndexOf('}');
        return start >= 0 && end > start ? reply.substring(start, end + 1) : reply;
    }

    /** 1 once markCategory(id) was called, else 0. */
    public static int getCategoryMark(int id) {
        return PreferenceHelper.getInstance().getInt("category_mark_" + id, 0);
    }

    public static void markCategory(int id) {
        PreferenceHelper.getInstance().putInt("category_mark_" + id, 1);
    }
}
