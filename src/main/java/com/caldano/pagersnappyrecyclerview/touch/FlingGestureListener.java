package com.caldano.pagersnappyrecyclerview.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Wrapper for {@link GestureDetector.SimpleOnGestureListener} that routes both
 * fling and scroll gestures to {@link #doScrollOrFling(MotionEvent, MotionEvent)}.
 */
@SuppressWarnings("UnusedParameters")
public abstract class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Fling gesture
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
     * @return the result of {@link #doScrollOrFling(MotionEvent, MotionEvent)}
    */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                 float velocityY) {
        // Velocities are ignored; a fling and a scroll reach the same handler with only the start
        // and current events.
        return doScrollOrFling(e1, e2);
    }

    /**
    * Scroll gesture
    * @param e1 The first down motion event that started the scroll.
    * @param e2 The move motion event that triggered the current onScroll.
    * @param distanceX The distance scrolled along the x axis since the last call.
    * @param distanceY The distance scrolled along the y axis since the last call.
    * @return the result of {@link #doScrollOrFling(MotionEvent, MotionEvent)}
    */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Called repeatedly during a drag, so doScrollOrFling must cope with many calls per
        // gesture.
        return doScrollOrFling(e1, e2);
    }

    /**
     * Handles a scroll or fling gesture.
     * @param e1 The first down motion event of the gesture.
     * @param e2 The motion event that triggered the current callback.
     * @return true if the event was consumed
     */
    public abstract boolean doScrollOrFling(MotionEvent e1, MotionEvent e2);
}
