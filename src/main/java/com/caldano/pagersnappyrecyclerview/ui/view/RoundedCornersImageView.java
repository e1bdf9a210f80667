/*
 * Draws its image clipped to a rounded rectangle whose corner radius is 8 dp, converted to pixels
 * on each draw.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;

import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;

/**
 * Image view whose content is clipped to a rounded rectangle.
 */
public class RoundedCornersImageView extends AppCompatImageView {

    private static final int CORNER_RADIUS_DP = 8;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedCornersImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = DisplayUtils.dpToPx(CORNER_RADIUS_DP);
        // The clip path is rebuilt on every draw from the current size, so it follows any resize.
        // The path and rect are fields, reused to avoid allocating in onDraw.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip is applied before super draws the image, so the drawing is cut at the rounded
        // corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
