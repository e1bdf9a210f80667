/*
 * Fills the database in the order addApp is called and gives each app the next position in its
 * container from an in-memory counter. Apps whose package starts with "com.android." or the
 * TotalCommander prefix go to the bottom container, up to the column count of the bottom grid
 * parameters; any further ones fall back to the main container. Each app becomes a MainTable row
 * first, and then an AppTable row that reuses the id of that row.
 */
package com.caldano.pagersnappyrecyclerview.appmanager.sql;

import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;

public class DbInitializer extends DbBuilder<DbInitializer> {

    /**
     * Maps container id to its next free position; an unseen container starts at 0, and the map is
     * cleared on cleanup.
     */
    private LongSparseArray<Integer> positions;
    private final int maxBottomSize;

    DbInitializer(IconDataSQL _sql) {
        super(_sql);

        positions = new LongSparseArray<>();
        RecyclerGridParams bottomParams =
                RecyclerGridParams.fromResource(sql.getContext(), R.array.app_bottom_params);
        // Bottom bar capacity is the column count of its grid.
        maxBottomSize = bottomParams.getColumns();
    }

    @Override
    public DbInitializer addApp(
            long containerId,
            String packageName, String label, int version, @Nullable String activityAlias) {
        DbInitializer result;

        // For example, after two apps went into the main container, the third gets position 2.
        final int containerPosition = positions.get(containerId, 0);

        // a full bottom bar sends the app to the default container instead
        if (containerId == SQLConstants.CONTAINER_BOTTOM_ID && containerPosition >= maxBottomSize) {
            // The four-argument overload targets the main container, so this recursion goes one
            // level deep; with 4 columns the fifth bottom app sees position 4 >= 4 and lands in
            // the main container.
            result = addApp(packageName, label, version, activityAlias);
        } else {
            final long newId = db.insert("MainTable", null,
                    SQLConstants.MainTable.makeVals(containerId, containerPosition));

            if (newId < 0L) {
                throw new SQLiteException("IconDataSQL.DbBuilder#addApp: "
                        + "failed to put app in MainTable");
            }

            // The counter advances only once the MainTable insert has succeeded.
            positions.put(containerId, containerPosition + 1);

            // Keyed by the new MainTable id, so both tables share the item id.
            if (db.insert("AppTable", null,
                    SQLConstants.AppTable.makeVals(newId, packageName, label, version, activityAlias))
                    < 0L) {
                throw new SQLiteException("IconDataSQL.DbBuilder#addApp: "
                        + "failed to put app in AppTable");
            }

            notifyCallback(new AppData(newId, packageName, label, version, activityAlias));

            result = this;
        }

        return result;
    }

    @Override
    protected long calculateTargetContainer(
            String packageName, String label, int version, @Nullable String activityAlias) {
        return belongsToTheBottomBar(packageName, activityAlias)
                ? SQLConstants.CONTAINER_BOTTOM_ID : SQLConstants.CONTAINER_MAIN_ID;
    }

    @Override
    protected void onCleanup() {
        positions.clear();
    }

    /**
     * The alias is ignored; only the package prefix decides.
     */
    private boolean belongsToTheBottomBar(
            String packageName, String alias) {
        return packageName.startsWith("com.android.")
                || packageName.startsWith("com.ghisler.android.TotalCommander");
    }
}
