/*
 * An image view drawn as a rounded face inside a square frame. onDraw first fills the frame, which
 * is the whole bounds minus the rounded rect, with the light colour. It then fills the face in a
 * colour chosen by buttonState and finally lets the image view draw its image on top. The shapes
 * are built on the first draw, once width and height are known, and are not rebuilt afterwards.
 * The touch listener changes the state on down, up and cancel, redraws each time, and fires the
 * click on up.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;

public class SlidingToolbarAppsButton extends AppCompatImageView implements View.OnTouchListener {
    private int iconImage;
    private Bitmap icon;
    Paint framePaint;
    Paint facePaint;

    private Path path;
    private RectF background;
    private RectF roundRect;
    int radius;

    /**
     * The button starts DISABLED, so it shows the dark face until it is pressed.
     */
    public ImageButtonState buttonState = ImageButtonState.DISABLED;

    public SlidingToolbarAppsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SlidingToolbarAppsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        initIcon(attrs);
        initPaint();
        setOnTouchListener(this);
    }

    private Path initPaths() {
        // Both values scale with the width. For a width of 200, padding is 10 and the corner
        // radius is 40, so the face spans 10 to 190 horizontally.
        int padding = (int) (getWidth() * .05);
        radius = (int) (getWidth() * .2);
        background = new RectF(0, 0, getWidth(), getHeight());
        roundRect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);

        Path mPath = new Path();
        mPath.addRect(background, Path.Direction.CCW);
        mPath.close();
        // With EVEN_ODD the rounded rect cuts a hole in the full rectangle, so framePaint fills
        // only the frame around the face.
        mPath.addRoundRect(roundRect, radius, radius, Path.Direction.CCW);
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
        // This is the resource id given as android:src in the layout XML, or 0 if that attribute
        // is absent.
        iconImage = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        icon = BitmapFactory.decodeResource(getContext().getResources(), iconImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built lazily because getWidth and getHeight are still 0 in the constructors.
        if (path == null) {
            path = initPaths();
        }

        //Draw the background
        canvas.drawPath(path, framePaint);

        //Center Button
        if (buttonState == ImageButtonState.ENABLED) {
            // ENABLED, the pressed state in this class, gives a near-white, partly transparent
            // face.
            facePaint.setColor(Color.rgb(250, 250, 250));
            facePaint.setAlpha(215);
        }
        if (buttonState == ImageButtonState.TOUCH) {
            facePaint.setColor(Color.rgb(194, 194, 194));
            facePaint.setAlpha(170);
        }
        // setColor also replaces the alpha, so the dark resource colour is drawn with its own
        // alpha.
        if (buttonState == ImageButtonState.DISABLED) {
            facePaint.setColor(getResources().getColor(R.color.sliding_layout_dark));
        }
        canvas.drawRoundRect(roundRect, radius, radius, facePaint);

        // Called last so the image is drawn over the frame and the face.
        super.onDraw(canvas);
    }

    //--------- Touch listener for states ----------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("SlidingApps", "down");
                // A press shows the ENABLED look, not TOUCH.
                buttonState = ImageButtonState.ENABLED;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Log.e("SlidingApps", "up");
                buttonState = ImageButtonState.DISABLED;
                // Because onTouch consumes the event, the view's own click detection does not run,
                // so the click listener is triggered here.
                performClick();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent ends without a click.
                buttonState = ImageButtonState.DISABLED;
                invalidate();
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including the up or cancel that resets the state.
        return true;
    }
}
