/*
 * An image view that keeps the last bitmap given to setImageBitmap and, if that bitmap has been
 * recycled, logs an error and skips drawing rather than drawing it.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

public class BitmapImageView extends AppCompatImageView
{
    /**
     * Set only by setImageBitmap. A null value never blocks drawing.
     */
    private Bitmap mBitmap;

    public BitmapImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BitmapImageView(Context context)
    {
        super(context);
    }

    public BitmapImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);

        mBitmap = bm;
        if (bm != null && bm.isRecycled()) {
            Log.e("BitmapImageView", "setImageBitmap: was bound a recycled bitmap!");
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Canvas throws when asked to draw a recycled bitmap, so the whole draw is skipped,
        // including the work super.onDraw would do.
        if (mBitmap != null && mBitmap.isRecycled()) {
            Log.e("BitmapImageView", "onDraw: skipped drawing! bitmap is recycled!");
        } else {
            super.onDraw(canvas);
        }
    }
}
