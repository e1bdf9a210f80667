package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slider from 0 to its max that reports each value the user moves it to.
 */
public class MaterialSlider extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private OnValueChangedListener onValueChangedListener;

    public MaterialSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Values set from code are not reported, only the user's moves.
        if (fromUser && onValueChangedListener != null) {
            onValueChangedListener.onValueChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }
}
