/*
 * An image view drawn as an oval face inside a square frame painted in the light colour. The face
 * colour depends on buttonState, and ENABLED uses the colour read from the background_enabled
 * attribute. setButtonState is how callers change the look: it also swaps the image between src
 * and src_enabled, then redraws. On touch the listener only marks TOUCH on down and redraws on up.
 * It returns false, so the view's own handling of the event, such as clicks, still runs.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;

public class SlidingToolbarOvalButton extends AppCompatImageView implements View.OnTouchListener {
    private static final String TAG = SlidingToolbarOvalButton.class.getSimpleName();

    private int iconImage;
    private int iconImageEnabled;
    Paint framePaint;
    Paint facePaint;

    private Path path;
    private RectF oval;

    /**
     * The state starts ENABLED, but the image only switches to src_enabled once setButtonState is
     * called.
     */
    public ImageButtonState buttonState = ImageButtonState.ENABLED;
    /**
     * initIcon always overwrites this value. When background_enabled is absent it becomes 0, which
     * is a fully transparent face.
     */
    int color = 0xff0000FF;

    public SlidingToolbarOvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SlidingToolbarOvalButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        initIcon(attrs);
        initPaint();
        setOnTouchListener(this);
    }

    private Path initPaths() {
        // The padding is 10% of the width. A width of 200 gives an oval from 20 to 180.
        int padding = (int) (getWidth() * .1);
        RectF background = new RectF(0, 0, getWidth(), getHeight());
        oval = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);

        Path mPath = new Path();
        mPath.addRect(background, Path.Direction.CCW);
        mPath.close();
        // Under EVEN_ODD the oval cuts a hole in the rectangle, so framePaint covers only the
        // corners around the face.
        mPath.addOval(oval, Path.Direction.CCW);
        mPath.setFillType(Path.FillType.EVEN_ODD);
        return mPath;
    }

    private void initPaint() {
        framePaint = new Paint();
        framePaint.setColor(getResources().getColor(R.color.sliding_layout_light));
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        facePaint = new Paint();
        facePaint.setColor(Color.WHITE);
        facePaint.setAlpha(215);
        facePaint.setAntiAlias(true);
    }

    private void initIcon(AttributeSet attrs) {
        iconImage = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        iconImageEnabled = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src_enabled", 0);
        color = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "background_enabled", 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null) {
            path = initPaths();
        }

        //Draw the background
        canvas.drawPath(path, framePaint);

        //Center Button

        if (buttonState == ImageButtonState.ENABLED)
            facePaint.setColor(color);
        // TOUCH matches neither branch, so facePaint keeps whatever colour it was last given.
        if (buttonState == ImageButtonState.DISABLED)
            facePaint.setColor(getResources().getColor(R.color.sliding_layout_dark));
        canvas.drawOval(oval, facePaint);

        super.onDraw(canvas);
    }


    //--------- Touch listener for states ----------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                buttonState = ImageButtonState.TOUCH;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Up redraws but leaves the state at TOUCH until setButtonState changes it.
                invalidate();
                break;
        }
        // Returning false passes the event on to the view's own touch handling.
        return false;
    }

    public void setButtonState(ImageButtonState state) {
        buttonState = state;
        if (buttonState == ImageButtonState.ENABLED) {
            setImageResource(iconImageEnabled);
        } else {
            setImageResource(iconImage);
        }
        invalidate();
    }
}
