/*
 * Persists the ordered list of placed widgets in one SQLite table. Both loaders read every row
 * sorted by position. One builds plain WidgetItems for display, and the other resolves each id
 * through AppWidgetManager to build editable items. saveWidgetList replaces the whole table inside
 * a transaction, and onPackageRemoved deletes the rows of one package. Each method opens the
 * database itself and closes it before returning.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WidgetDataSQL extends SQLiteOpenHelper {

    private static final String TAG = WidgetDataSQL.class.getSimpleName();
    private static final String DB_NAME = "WidgetData.db";
    private static final int DB_VERSION = 1;

    public WidgetDataSQL(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Position is not put into the item, because the list order already carries it.
     */
    List<WidgetItem> loadSavedWidgetsForDisplay() {
        final List<WidgetItem> outList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();

        // Sorting by position returns widgets in the order saveWidgetList wrote them, 0 to n-1.
        final Cursor c = db.query(
                SQLWidgetTable.TABLE_NAME,
                SQLWidgetTable.PROJECTION,
                null, // selection
                null, // selectionArgs
                null, // groupby
                null, // having
                SQLWidgetTable.COLUMN_POSITION + " ASC");
        try {
            while (c.moveToNext()) {
                outList.add(new WidgetItem(
                        c.getInt(0), // id is the first item in projection
                        c.getInt(2), // width is 2
                        c.getInt(3) // height is 3
                ));
            }
        } finally {
            // Closing the cursor before the database happens even if reading a row throws.
            c.close();
            db.close();
        }

        return outList;
    }

    /**
     * Provider info comes from the live AppWidgetManager using the stored id, not from the stored
     * package name.
     */
    List<WidgetItemEditable> loadSavedWidgetsForAdapter(final Context context, final AppWidgetManager appWidgetManager) {
        final List<WidgetItemEditable> outList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();

        final Cursor c = db.query(
                SQLWidgetTable.TABLE_NAME,
                SQLWidgetTable.PROJECTION,
                null, // selection
                null, // selectionArgs
                null, // groupby
                null, // having
                SQLWidgetTable.COLUMN_POSITION + " ASC");
        try {
            while (c.moveToNext()) {
                final int id = c.getInt(0);
                final AppWidgetProviderInfo pi = appWidgetManager.getAppWidgetInfo(c.getInt(0));
                // width is 2
                // height is 3
                outList.add(new WidgetItemEditable(
                        id,
                        c.getInt(2),
                        c.getInt(3),
                        context,
                        pi));

            }
        } finally {
            c.close();
            db.close();
        }

        return outList;
    }

    /**
     * Rewrites the whole table: a null or empty list leaves it empty, otherwise rows get positions
     * 0, 1, 2 in list order.
     */
    void saveWidgetList(final @Nullable List<WidgetItemEditable> widgetList) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting everything inside the transaction means that a failure during the inserts
            // rolls back to the previous rows instead of leaving a partial list.
            db.delete(SQLWidgetTable.TABLE_NAME, null, null);

            if (widgetList != null && !widgetList.isEmpty()) {
                int i = 0;
                for (WidgetItemEditable item : widgetList) {
                    // A failing insert throws before setTransactionSuccessful, so endTransaction
                    // rolls back both the delete and the earlier inserts.
                    if (db.insert(SQLWidgetTable.TABLE_NAME, null, SQLWidgetTable.makeVals(item, i)) < 1)
                        throw new SQLiteException("Failed to insert an item into the database" + item.getLabel());
                    i++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Uses a bound argument for the package name, and only logs when at least one row was removed.
     */
    void onPackageRemoved(final String packageName) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            final int deleted = db.delete(SQLWidgetTable.TABLE_NAME,
                    SQLWidgetTable.COLUMN_PACKAGE_NAME + " = ?",
                    new String[]{packageName});
            if (deleted > 0)
                Log.d(TAG, "onPackageRemoved: removing package deleted " + deleted + " widgets");
        } finally {
            db.close();
        }
    }


    /**
     * Runs only when the database file is first created; the table layout comes from
     * SQLWidgetTable.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQLWidgetTable.CREATE_COMMAND);
    }

    /**
     * Drops the widget table and recreates it on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + SQLWidgetTable.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
