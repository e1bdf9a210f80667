package com.caldano.pagersnappyrecyclerview.touch;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sorts a touch sequence into a horizontal fling, a scroll, a tap or a plain release, and reports
 * it to onTouchEndedListener.
 */
public class TouchEndGestureListener extends GestureDetector.SimpleOnGestureListener {

    private onTouchEndedListener listener;
    private boolean isScrolling;
    private static final int SWIPE_THRESHOLD_VELOCITY = 800;

    public TouchEndGestureListener(onTouchEndedListener listener) {
        super();
        this.listener = listener;
    }

    public static View.OnTouchListener createOnTouchListener(Context context, onTouchEndedListener listener) {
        final TouchEndGestureListener flingListener = new TouchEndGestureListener(listener);
        final GestureDetectorCompat flingGestureDetector = new GestureDetectorCompat(context, flingListener);
        // With long press off, a held finger does not end the gesture, so ACTION_UP still reaches
        // the branches below.
        flingGestureDetector.setIsLongpressEnabled(false);

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean flingStarted = false;

                // When the detector consumes the event (a handled fling or a confirmed tap), the
                // release callbacks are skipped.
                if (flingGestureDetector.onTouchEvent(event)) {
                    flingStarted = true;
                }
                // reset scrolling flag on touch action up
                else if (flingListener.isScrolling && event.getAction() == MotionEvent.ACTION_UP) {
                    flingListener.isScrolling = false;
                    flingStarted = flingListener.listener.onTouchReleased();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    flingListener.isScrolling = false;
                    flingStarted = flingListener.listener.onMotionUp();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture only clears the flag and reports nothing.
                    flingListener.isScrolling = false;
                }

                return flingStarted;
            }

        };
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean flingHandled = false;

        try {
            // Counts as mostly vertical when vertical speed exceeds 1.5 times horizontal speed.
            // For example, vx 1000 needs vy above 1500.
            if ((Math.abs(velocityY) > (Math.abs(velocityX) * 1.5))) {

                // The user is scrolling up or down
                this.isScrolling = true;
            } else if (velocityX > SWIPE_THRESHOLD_VELOCITY) {

                // the user is flinging from left to right
                this.isScrolling = false;
                flingHandled = listener.onRightFling();

            } else if (velocityX < -SWIPE_THRESHOLD_VELOCITY) {

                // the user is flinging from right to left
                this.isScrolling = false;
                flingHandled = listener.onLeftFling();

            } else {

                // the user is flinging too slow
                this.isScrolling = true;
                flingHandled = false;
            }
        } catch (Exception e) {

            // There was an error processing the Fling event
            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
        }

        return flingHandled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns false so scrolling does not consume the event. The flag makes the later
        // ACTION_UP report onTouchReleased.
        this.isScrolling = true;
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return listener.onSingleTap();
    }

    /**
     * Events emitted by the flinging gesture listener. Use this listener to know when touch has ended
     * to launch a fling or scroll animation.
     */
    public interface onTouchEndedListener {

        /**
         * Once the user motion gesture is flinging from right to left
         *
         * @return True, to end propagation of the event
         */
        boolean onLeftFling();

        /**
         * Once the user motion gesture is flinging from left to right
         *
         * @return True, to end propagation of the event
         */
        boolean onRightFling();

        /**
         * Once the user motion gesture has ended after scrolling
         *
         * @return True, to end propagation of the event
         */
        boolean onTouchReleased();

        /**
         * Single Tap
         *
         * @return True, to end propagation of the event
         */
        boolean onSingleTap();

        /**
         * Action up
         *
         * @return True, to end propagation of the event
         */
        boolean onMotionUp();
    }
}
