/*
 * Width side of the size picker: WidgetSizePicker calls these hooks to get the horizontal resize
 * flag, the provider's minResizeWidth and minWidth in pixels, and to read or write the item's
 * width in cells.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * Width variant of the size picker. It uses the horizontal resize flag and minResizeWidth and
 * minWidth as the minimum and preferred sizes.
 */
public class WidgetWidthPicker extends WidgetSizePicker {

    public WidgetWidthPicker(Context context) {
        super(context);
        init();
    }

    public WidgetWidthPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WidgetWidthPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after super(...), whose build() has already created sizeSettingsTitle.
     */
    private void init(){
        sizeSettingsTitle.setText("Width");
    }

    @Override
    int getResizeFlag() {
        return AppWidgetProviderInfo.RESIZE_HORIZONTAL;
    }

    @Override
    int getMinResizeSize(WidgetItemEditable item) {
        return item.getProviderInfo().minResizeWidth;
    }

    @Override
    int getPreferredSize(WidgetItemEditable item) {
        // Converted to cells by toCells, e.g. 250 dp gives ceil((250 + 30) / 70) = 4 cells.
        return item.getProviderInfo().minWidth;
    }

    @Override
    int getCurrentSize(WidgetItemEditable item) {
        return item.getWidth();
    }

    @Override
    void changeCurrentSize(WidgetItemEditable item, int value) {
        // value is a cell count, not pixels.
        item.setWidth(value);
    }
}
