package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen measures and bitmap scaling for the sliding panel.
 */
public class ViewHelper {

    public static int getScreenHeight(Context context) {
        return getDisplaySize(context).y;
    }

    public static int getScreenWidth(Context context) {
        return getDisplaySize(context).x;
    }

    /**
     * Height of the navigation bar: what the real display has below the area apps may use.
     */
    public static int getNavigationBarSize(Context context) {
        Display display = getDisplay(context);
        Point realSize = new Point();
        display.getRealSize(realSize);
        return Math.max(0, realSize.y - getDisplaySize(context).y);
    }

    /**
     * Scales the source so it covers newWidth x newHeight, keeping its aspect ratio, and crops the
     * overflow equally on both sides.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF target = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    private static Point getDisplaySize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
