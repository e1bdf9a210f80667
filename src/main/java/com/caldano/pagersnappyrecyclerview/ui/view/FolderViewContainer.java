/*
 * A LinearLayout that fills a rounded rectangle in a color resource behind its children. It
 * remeasures itself as a square whose side is its measured height. On the first measure it pads
 * itself by a tenth of that size on each side.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.caldano.pagersnappyrecyclerview.R;

public class FolderViewContainer extends LinearLayout {

    /**
     * Fraction of the width and the height used for each side's padding.
     */
    private static final float PADDING = 0.1f;
    private RectF rectF;
    private Paint p;
    /**
     * The padding comes from the first measured size only. Later size changes keep that first
     * padding.
     */
    private boolean paddingSet = false;

    private int width;
    private int height;

    public FolderViewContainer(Context context) {
        super(context);

        init();
    }

    public FolderViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FolderViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Corner radii are a quarter of each side, so a 200 by 200 view gets 50 pixel corners.
        // rectF is built during measure, which runs before any draw.
        canvas.drawRoundRect(rectF, width * 0.25f, height * 0.25f, p);

        super.onDraw(canvas);
    }

    private void init() {
        // ViewGroups skip onDraw by default, and the rounded background would not be painted
        // without this.
        setWillNotDraw(false);
        p = new Paint();
        p.setColor(ContextCompat.getColor(getContext(), R.color.sampleFolderBackgroundDim));
    }

    private void setDimensions() {
        rectF = new RectF(0, 0, width, height);
        if (!paddingSet) {
            setPadding((int) (width * PADDING), (int) (height * PADDING), (int) (width * PADDING), (int) (height * PADDING));
            paddingSet = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        height = getMeasuredHeight();
        // Both sizes take the measured height, so the view ends up square.
        width = getMeasuredHeight();

        // Measuring again with EXACTLY specs lays the children out in the square. For example, a
        // measured height of 300 gives 300 by 300 with 30 pixels of padding.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setDimensions();
    }
}
