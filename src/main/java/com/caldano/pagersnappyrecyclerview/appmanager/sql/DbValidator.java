/*
 * Reconciles the stored apps with the installed set inside one transaction. The caller passes each
 * installed app to addApp: apps with a matching row are updated and their ids kept, and unmatched
 * ones are queued. prepareValidate gathers every stored app that was not updated, optionally
 * limited to validatedPackages, into uninstallPayload together with its container folder.
 * finishValidate removes those apps, compacts positions and inserts the queued apps into free
 * slots of the main container. The state runs READY, PREPARED_DELETE, DELETED, DONE, then CLOSED
 * after end(); commit and the result getters need DONE.
 */
package com.caldano.pagersnappyrecyclerview.appmanager.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.FolderData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconData;

import java.util.ArrayList;
import java.util.List;

public class DbValidator extends DbBuilder<DbValidator> {

    private static final int STATE_READY = 0;
    private static final int STATE_PREPARED_DELETE = 1;
    private static final int STATE_DELETED = 2;
    private static final int STATE_DONE = 3;
    private static final int STATE_CLOSED = 5;

    /**
     * Null or empty means every stored app is checked.
     */
    private String[] validatedPackages = null;
    /**
     * Ids that internalUpdateApp matched; these apps survive validation.
     */
    private ArraySet<Long> updatedList;
    private ArraySet<AppData> toInsertList;
    private List<AppData.AppDataStatic> insertedAppList;
    private int mState = STATE_READY;
    private AppManager.UninstallPayload uninstallPayload;

    DbValidator(IconDataSQL _sql, AppManager.UninstallPayload uninstallPayload, String... _validatedPackages) {
        super(_sql);

        validatedPackages = _validatedPackages;
        updatedList = new ArraySet<>();
        toInsertList = new ArraySet<>();
        insertedAppList = new ArrayList<>();
        this.uninstallPayload = uninstallPayload;
    }

    @Override
    public DbValidator addApp(
            long containerId,
            String packageName, String label, int version, @Nullable String activityAlias) {
        if (mState != STATE_READY) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        // A negative id means no stored row matched, so the app waits with INVALID_ID until
        // finishValidate inserts it.
        long updatedId = sql.internalUpdateApp(
                db, packageName, label, version, activityAlias);
        if (updatedId < 0L) {
            AppData newApp = new AppData(IconData.INVALID_ID, packageName, label, version, activityAlias);
            toInsertList.add(newApp);
        } else {
            updatedList.add(updatedId);
            notifyCallback("Updating apps");
        }
        return this;
    }

    public DbValidator prepareValidate() {
        if (mState != STATE_READY) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        // The left join attaches the MainTable row to each app; the where clause's placeholders
        // are bound to validatedPackages, and a null clause selects all apps.
        Cursor installedCursor = db.query("AppTable LEFT JOIN MainTable ON app_ID=main_ID",

                SQLConstants.getJoinMainAppProjection(),
                createWhereClause(), validatedPackages,
                null, null, null);

        try {
            while (installedCursor.moveToNext()) {
                final long itemId = installedCursor.getLong(0);
                // A null in column 3 is treated as a folder row and skipped.
                final boolean isFolder = installedCursor.isNull(3);
                if (isFolder) {
                    Log.w("ContentValues", "validate: " + itemId +
                            " is a folder, but our query should not have selected those?");
                    continue;
                }
                // Any app not matched during the addApp calls counts as uninstalled.
                if (!updatedList.contains(itemId)) {
                    AppData.AppDataStatic app = sql.appDataFromCursor(installedCursor);
                    // Each container folder is added once, before the first of its apps.
                    if (!uninstallPayload.hasContainer(app.getContainerId()))
                        uninstallPayload.add(sql.internalLoadFolder(db, app.getContainerId()));
                    uninstallPayload.add(app);
                }
            }
            uninstallPayload.setBuildFinished();
        } finally {
            installedCursor.close();
            // The state advances even if the loop throws, after the cursor is closed.
            mState = STATE_PREPARED_DELETE;
        }
        return this;
    }

    public DbValidator finishValidate() {
        // Read before the state check, so this call runs even in a wrong state.
        List<AppData.AppDataStatic> removedAppList = uninstallPayload.getAppDatas();
        if (mState != STATE_PREPARED_DELETE) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        for (AppData.AppDataStatic removedApp : removedAppList) {
            sql.internalRemoveApp(db, removedApp.getItemId(), false);
            notifyCallback("Removed " + removedApp.getLabel());
        }
        // Each container the payload marks as updated gets its positions cleaned up.
        for (FolderData.FolderDataStatic fds : uninstallPayload.getUpdatedContainers()) {
            sql.positionCleanup(db, fds.getItemId(),
                    -1, 0);
        }
        mState = STATE_DELETED;
        if (toInsertList.size() > 0) {
            List<Integer> empties;
            // With no removals, free slots are searched from position 0; otherwise cleaning up the
            // main container supplies the slots for the new apps.
            if (removedAppList.size() == 0) {
                empties = sql.findEmptySlots(db, SQLConstants.CONTAINER_MAIN_ID, 0, toInsertList.size());
            } else {
                empties = sql.positionCleanup(db, SQLConstants.CONTAINER_MAIN_ID, -1,
                        toInsertList.size());
            }
            for (AppData app : toInsertList) {
                // The position is read from the head of the slot list before internalAddNewApp
                // receives that same list.
                int newPos = empties.get(0);
                long newId = sql.internalAddNewApp(db, empties,
                        app.getPackageName(), app.getLabel(),
                        app.getVersion(), app.getActivityAlias());
                // A failed insert returns -1.
                if (newId < 0L) {
                    throw new SQLiteException("validate: failed to put app into the database: "
                            + app.getPackageName());
                }
                insertedAppList.add(new AppData.AppDataStatic(
                        newId, SQLConstants.CONTAINER_MAIN_ID, newPos, app));
            }
        } else if (removedAppList.size() > 0) {
            // -1 means zero or several removals, and -10 means one removal outside the main
            // container: a single main app at 7 cleans up from 7, two removals pass -1, and one
            // folder app skips the cleanup.
            int singleRemovedPosition = -1;
            if (removedAppList.get(0) != null && removedAppList.size() == 1) {
                if (removedAppList.get(0).getContainerId() == SQLConstants.CONTAINER_MAIN_ID) {
                    singleRemovedPosition = removedAppList.get(0).getPosition();
                } else {
                    singleRemovedPosition = -10;
                }
            }
            if (singleRemovedPosition > -10) {
                // reorder positions for the Workspace container
                sql.positionCleanup(db, SQLConstants.CONTAINER_MAIN_ID,
                        singleRemovedPosition, 0);
            }
        }
        mState = STATE_DONE;
        return this;
    }

    /**
     * Runs both phases back to back for callers that do not need to inspect the payload in
     * between.
     */
    public DbValidator validate() {
        if (mState != STATE_READY) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        prepareValidate();
        return finishValidate();
    }

    @Override
    protected void onCleanup() {
        // CLOSED makes the getters throw after end().
        mState = STATE_CLOSED;
        updatedList = null;
        toInsertList = null;
        insertedAppList = null;
    }

    @Override
    protected boolean canBeFlaggedSuccess() {
        // Any validation that has not finished rolls back on end().
        return mState == STATE_DONE;
    }

    public List<AppData.AppDataStatic> getInsertedApps() {
        if (mState != STATE_DONE) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        return insertedAppList;
    }

    public List<AppData.AppDataStatic> getUpdatedApps() {
        if (mState != STATE_DONE) {
            throw new IllegalStateException("invalid validator state : " + mState);
        }
        // The ArraySet is copied into an array for loadAppDataList; this reads through db, so it
        // must run before end().
        long[] appsIds = new long[updatedList.size()];
        for (int i = 0; i < updatedList.size(); i++) {
            appsIds[i] = updatedList.valueAt(i);
        }
        return sql.loadAppDataList(db, appsIds);
    }

    /**
     * One placeholder per package, e.g. three packages give "app_package IN (?, ?, ?)"; returns
     * null when there are none.
     */
    private String createWhereClause() {
        String result = null;
        if (validatedPackages != null && validatedPackages.length > 0) {
            StringBuilder query = new StringBuilder();
            query.append("app_package").append(" IN (?");
            for (int i = 1; i < validatedPackages.length; i++) {
                query.append(", ?");
            }
            query.append(")");
            result = query.toString();
        }
        return result;
    }
}
