package com.caldano.pagersnappyrecyclerview.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

/**
 * Pixel conversions and screen sizes.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * The full height of the display, including any area taken by system bars.
     */
    public static int getMaxScreenHeight(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size.y;
    }
}
