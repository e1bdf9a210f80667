/*
 * Paints the horizontal margins on either side of the children in the light sliding-layout colour.
 * The strip left of the first child and the strip right of the last child are drawn over the
 * normal background in onDraw. Every constructor runs init, which enables drawing and prepares the
 * paint.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.util.DisplayUtils;

public class BackgroundLayout extends LinearLayout {
    Paint paint;
    private final int sidePaddingDP = 0;
    private int padding;
    private int sidePadding;
    private boolean paddingSet = false;

    public BackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundLayout(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRectangles(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init() {
        // Without this a LinearLayout that has no background may skip onDraw, and the margin
        // strips would never be painted.
        setWillNotDraw(false);
        sidePadding = DisplayUtils.dpToPx(sidePaddingDP);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.sliding_layout_light));
    }

    private void drawRectangles(Canvas canvas) {
        // This needs at least one child, because getChildAt(0) returns null on an empty layout.
        // The strip spans from x 0 to the first child's left edge, over the full measured height.
        canvas.drawRect(0, 0, getChildAt(0).getLeft(), getMeasuredHeight(), paint);
        canvas.drawRect(getChildAt(getChildCount() - 1).getRight(), 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

}
