/*
 * Runs edit mode as one shake animation shared by every registered icon adapter. The animator
 * swings between -12 and 12 degrees in 200 ms, reversing and repeating until ended, and each frame
 * pushes the current angle to all adapters. Entering or leaving edit mode flips the flag and asks
 * each adapter to rebind all its items with this manager as payload.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.animation.ValueAnimator;
import android.support.v4.util.ArraySet;

import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterBase;

import java.util.Set;

public class EditModeManager implements ValueAnimator.AnimatorUpdateListener {

    private final static String TAG = EditModeManager.class.getSimpleName();
    private static final float SHAKE_ANGLE = 12;
    private static final int SHAKE_SPEED_MS = 200;
    private boolean mIsInEditMode;

    private float current_shake_angle = 0;
    private Set<IconAdapterBase> adapters;
    private ValueAnimator rotator;

    public EditModeManager() {
        adapters = new ArraySet<>();
        rotator = ValueAnimator.ofFloat(-SHAKE_ANGLE, SHAKE_ANGLE);
        rotator.setDuration(SHAKE_SPEED_MS);
        rotator.setRepeatCount(ValueAnimator.INFINITE);
        rotator.setRepeatMode(ValueAnimator.REVERSE);
        rotator.addUpdateListener(this);
    }

    public void addListener(IconAdapterBase adapter) {
        adapters.add(adapter);
    }

    /**
     * The flag is set before the rebind so bound items read the new state; seeding 100 ms, half a
     * sweep, starts the shake at angle 0 under the default accelerate-decelerate curve.
     */
    public void startEditMode() {
        mIsInEditMode = true;
        notifyAllListeners();
        rotator.setCurrentPlayTime(100);
        rotator.start();
    }

    /**
     * The flag is cleared and the animator ended before the rebind, so bound items see edit mode
     * as off.
     */
    public void endEditMode() {
        mIsInEditMode = false;
        rotator.end();
        notifyAllListeners();
    }

    private void notifyAllListeners() {
        for (IconAdapterBase adapter : adapters) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), this);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        current_shake_angle = (float) (valueAnimator.getAnimatedValue());
        for (IconAdapterBase adapter : adapters) {
            adapter.onAppsRotated(current_shake_angle);
        }
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public float getShakeProgress() {
        return current_shake_angle;
    }
}
