package com.caldano.pagersnappyrecyclerview.touch;

import android.os.Handler;

public class TimedDirectionHandler {
    private int mDirection = SIDE_NONE;

    /**
     * Values are distinct bits, although setDirection compares them for equality only.
     */
    public static final int SIDE_NONE = 0;
    public static final int SIDE_LEFT = 1;
    public static final int SIDE_CENTER = 1 << 1;
    public static final int SIDE_RIGHT = 1 << 2;
    public static final int SIDE_TOP = 1 << 3;
    public static final int SIDE_BOTTOM = 1 << 4;

    public static final int DELAY_DEFAULT_MS = 600;

    private final int mDelay;
    private final boolean mLoopingEnabled;
    private final boolean mKeepDirectionOnTimeout;
    /**
     * Bound to the looper of the thread that creates this object; callbacks run on that thread.
     */
    private final Handler delayedHandler = new Handler();
    private TimedDirectionCallback callback;

    public TimedDirectionHandler(TimedDirectionCallback callback) {
        this.callback = callback;
        mDelay = DELAY_DEFAULT_MS;
        mLoopingEnabled = false;
        mKeepDirectionOnTimeout = false;
    }

    public TimedDirectionHandler(
            TimedDirectionCallback callback,
            int delay,
            boolean loopingEnabled,
            boolean keepDirectionOnTimeout) {
        mDelay = delay;
        mLoopingEnabled = loopingEnabled;
        this.callback = callback;
        mKeepDirectionOnTimeout = keepDirectionOnTimeout;
    }

    /**
     * Change and stores the direction to the handler. If the new direction is
     * different from the current direction being tracked the delayed callback
     * method is canceled and the time is reset refers to the new direction. If
     * the direction is the same as last time the timer will just continue to tick.
     * <p>
     * In case the new direction is {@link #SIDE_NONE} the currentDirection changes
     * to none and no timed callback method will run.
     *
     * @param newDirection the new direction to track. Must be one of {@link #SIDE_NONE}
     *                     {@link #SIDE_LEFT}, {@link #SIDE_CENTER}, {@link #SIDE_RIGHT},
     *                     {@link #SIDE_TOP}, {@link #SIDE_BOTTOM}.
     * @return true if the timed direction has been changed.
     */
    public boolean setDirection(int newDirection) {
        boolean changed = false;
        if (newDirection == SIDE_NONE) {
            // Cancels the timer and resets the direction but does not count as a change, so this
            // returns false.
            stopHandler();
        } else if (newDirection != mDirection) {
            // Setting the same direction again falls through here and leaves the running timer
            // untouched.
            stopHandler();
            mDirection = newDirection;
            startHandler();
            changed = true;
        }

        return changed;
    }

    @SuppressWarnings("Unused")
    public int getDirection() {
        return mDirection;
    }

    /**
     * The delayed timer has ticked - run the callback and, unless configured to keep it,
     * reset the current direction. If looping is enabled the timer is restarted.
     */
    private void onCallCallback() {
        callback.onDelayedDirectionHold(mDirection);

        if (!mKeepDirectionOnTimeout) {
            // After a reset, setting that same direction again starts a fresh timer.
            mDirection = SIDE_NONE;
        }

        if (mLoopingEnabled) {
            // Reposts with the direction kept or reset above. When reset to SIDE_NONE, the loop
            // keeps firing with SIDE_NONE until stopHandler.
            startHandler();
        }
    }

    /**
     * Delayed runnable for the internal handler.
     */
    private final Runnable timedDirectionRunnable = new Runnable() {
        @Override
        public void run() {
            onCallCallback();
        }
    };

    /**
     * Start the internal handler.
     */
    private void startHandler() {
        delayedHandler.postDelayed(timedDirectionRunnable, mDelay);
    }

    /**
     * Stops the internal handler and resets the direction. A timed callback
     * will <b>never</b> run after this call.
     */
    public void stopHandler() {
        delayedHandler.removeCallbacks(timedDirectionRunnable);
        // Also allows the same direction to restart the timer on the next setDirection.
        mDirection = SIDE_NONE;
    }

    /**
     * Used to get a callback from the handler once the timer has run.
     */
    public interface TimedDirectionCallback {
        void onDelayedDirectionHold(int side);
    }
}
