// Stand-in for the liyi image viewer library: ImageViewerUtil gives the screen size and turns
// dp into pixels.
package com.liyi.viewer;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public final class ImageViewerUtil {

    private ImageViewerUtil() {
    }

    /** The screen's width (x) and height (y) in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** dp to pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
