/*
 * Holds the schema of the single table that stores placed widgets, and turns an editable widget
 * plus its list index into a row. WidgetDataSQL reads rows by column index, so the order of
 * PROJECTION is part of the contract.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.content.ContentValues;

abstract class SQLWidgetTable {
    static String TABLE_NAME = "WidgetsTable";
    static String COLUMN_ID = "Widget_Id";
    static String COLUMN_POSITION = "Widget_position";
    static String COLUMN_WIDTH = "Widget_width";
    static String COLUMN_HEIGHT = "Widget_height";
    static String COLUMN_PACKAGE_NAME = "Widget_Packagename";

    /**
     * The widget id is the primary key, so two items with the same id in one saved list make the
     * second insert fail.
     */
    static String CREATE_COMMAND =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    COLUMN_ID + " integer primary key not null, " +
                    COLUMN_POSITION + " integer not null, " +
                    COLUMN_WIDTH + " integer not null, " +
                    COLUMN_HEIGHT + " integer not null," +
                    COLUMN_PACKAGE_NAME + " text not null)";

    /**
     * Readers rely on this order: 0 is id, 2 is width and 3 is height. Reordering it breaks those
     * index reads.
     */
    static String[] PROJECTION = {
            COLUMN_ID,
            COLUMN_POSITION,
            COLUMN_WIDTH,
            COLUMN_HEIGHT,
            COLUMN_PACKAGE_NAME
    };

    /**
     * The position comes from the caller, not from the item, so the caller decides the stored
     * order.
     */
    static ContentValues makeVals(final WidgetItemEditable item, final int position) {
        final ContentValues vals = new ContentValues(5);
        vals.put(SQLWidgetTable.COLUMN_ID, item.getWidgetId());
        vals.put(SQLWidgetTable.COLUMN_POSITION, position);
        vals.put(SQLWidgetTable.COLUMN_WIDTH, item.getWidth());
        vals.put(SQLWidgetTable.COLUMN_HEIGHT, item.getHeight());
        // The provider's package name is stored so that every row of an uninstalled package can be
        // deleted by name.
        vals.put(SQLWidgetTable.COLUMN_PACKAGE_NAME, item.getProviderInfo().provider.getPackageName());
        return vals;
    }
}
