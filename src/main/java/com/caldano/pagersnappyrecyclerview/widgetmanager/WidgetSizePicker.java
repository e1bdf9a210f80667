package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Titled seekbar that picks one dimension of a widget in grid cells. The subclasses tell which
 * dimension: its resize flag, its minimum and preferred sizes in pixels, and how to read and write
 * it on the item.
 */
public abstract class WidgetSizePicker extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * A widget of n cells may be 70 * n - 30 dp long.
     */
    private static final int CELL_SIZE_DP = 70;
    private static final int CELL_MARGIN_DP = 30;

    TextView sizeSettingsTitle;
    private SeekBar seekBar;
    private TextView sizeValue;
    private SizePickerCallback callback;
    private int minValue = 1;

    public WidgetSizePicker(Context context) {
        super(context);
        build();
    }

    public WidgetSizePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public WidgetSizePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    private void build() {
        setOrientation(HORIZONTAL);
        sizeSettingsTitle = new TextView(getContext());
        seekBar = new SeekBar(getContext());
        sizeValue = new TextView(getContext());
        addView(sizeSettingsTitle);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(sizeValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    void setCallback(SizePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * Gives an item that has no size yet the provider's preferred size.
     */
    void initializeSize(WidgetItemEditable item) {
        if (getCurrentSize(item) < 1) {
            changeCurrentSize(item, Math.min(toCells(getPreferredSize(item)), getMaxValue()));
        }
    }

    /**
     * A widget that cannot be resized in this dimension keeps its size and the seekbar is disabled.
     */
    void updateSeekbar(WidgetItemEditable item) {
        int current = getCurrentSize(item);
        boolean resizable = (item.getProviderInfo().resizeMode & getResizeFlag()) != 0;
        minValue = resizable ? Math.min(toCells(getMinResizeSize(item)), current) : current;
        int maxValue = resizable ? Math.max(getMaxValue(), current) : current;
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(current - minValue);
        seekBar.setEnabled(maxValue > minValue);
        sizeValue.setText(String.valueOf(current));
    }

    private int getMaxValue() {
        return callback != null ? callback.getMaxValue(this) : 1;
    }

    private int toCells(int sizePx) {
        float dp = sizePx / getResources().getDisplayMetrics().density;
        return Math.max(1, (int) Math.ceil((dp + CELL_MARGIN_DP) / CELL_SIZE_DP));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value = progress + minValue;
        sizeValue.setText(String.valueOf(value));
        if (fromUser && callback != null) {
            callback.onSeekbarDragged(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    abstract int getResizeFlag();

    abstract int getMinResizeSize(WidgetItemEditable item);

    abstract int getPreferredSize(WidgetItemEditable item);

    abstract int getCurrentSize(WidgetItemEditable item);

    abstract void changeCurrentSize(WidgetItemEditable item, int value);

    interface SizePickerCallback {
        int getMaxValue(WidgetSizePicker sizePicker);

        void onSeekbarDragged(WidgetSizePicker sizePicker, int value);
    }
}
