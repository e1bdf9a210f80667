/*
 * Height variant of WidgetSizePicker: it titles itself "Height", uses the vertical resize flag,
 * takes its bounds from the provider's minResizeHeight and minHeight, and reads and writes the
 * item's height.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class WidgetHeightPicker extends WidgetSizePicker {

    public WidgetHeightPicker(Context context) {
        super(context);
        init();
    }

    public WidgetHeightPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WidgetHeightPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after each super constructor, so sizeSettingsTitle must already be set up by
     * WidgetSizePicker's constructor.
     */
    private void init(){
        sizeSettingsTitle.setText("Height");
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_VERTICAL;
    }

    @Override
    int getMinResizeSize(WidgetItemEditable item) {
        return item.getProviderInfo().minResizeHeight;
    }

    @Override
    int getPreferredSize(WidgetItemEditable item) {
        return item.getProviderInfo().minHeight;
    }

    @Override
    int getCurrentSize(WidgetItemEditable item) {
        return item.getHeight();
    }

    @Override
    void changeCurrentSize(WidgetItemEditable item, int value) {
        item.setHeight(value);
    }
}
