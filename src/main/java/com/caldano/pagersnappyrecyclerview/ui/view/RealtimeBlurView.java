package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;

/**
 * Backdrop laid over the home screen behind folders and the widget editor. It dims what lies
 * below it with a translucent overlay, redrawn when it is unpaused after an animation.
 */
public class RealtimeBlurView extends View {

    private final int overlayColor;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayColor = ContextCompat.getColor(context, R.color.blurOverlay);
    }

    public void setPaused(boolean paused) {
        if (!paused) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
    }
}
