// Stand-in for the AutoLayout library's AutoUtils: scales px sizes from the 1920x1080 design.
package com.zhy.autolayout.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view's own px sizes, given for a 1920x1080 design, to the screen.
 * wrap_content and match_parent are kept.
 */
public final class AutoUtils {
    private static final int BASE_WIDTH = 1;
    private static final int BASE_HEIGHT = 2;

    private AutoUtils() {
    }

    private static float ratio(View view, int base) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return base == BASE_HEIGHT ? dm.heightPixels / 1080f : dm.widthPixels / 1920f;
    }

    private static int scale(int px, float ratio) {
        return px > 0 ? Math.max(1, Math.round(px * ratio)) : px;
    }

    /** Width, height, margins, padding and text size of the view. */
    public static void auto(View view) {
        autoSize(view);
        float r = ratio(view, BASE_WIDTH);
        view.setPadding(scale(view.getPaddingLeft(), r), scale(view.getPaddingTop(), r),
                scale(view.getPaddingRight(), r), scale(view.getPaddingBottom(), r));
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMargins(scale(lp.leftMargin, r), scale(lp.topMargin, r),
                    scale(lp.rightMargin, r), scale(lp.bottomMargin, r));
        }
    }

    public static void autoSize(View view) {
        autoSize(view, BASE_WIDTH);
    }

    /** Width, height and text size, by the screen's height when base is 2, else its width. */
    public static void autoSize(View view, int base) {
        float r = ratio(view, base);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = scale(lp.width, r);
            lp.height = scale(lp.height, r);
            view.setLayoutParams(lp);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * r);
        }
    }
}
