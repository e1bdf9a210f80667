/*
 * Base for batch writers that open the writable database and begin a transaction when constructed,
 * take apps through chained addApp calls, then commit or roll back on end(). Subclasses do the
 * actual insert, choose each app's target container, decide whether flagSuccess may commit, and
 * drop their own state in onCleanup. The type parameter lets chained calls return the concrete
 * subclass. An optional progress callback counts each reported action.
 */
package com.caldano.pagersnappyrecyclerview.appmanager.sql;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;

public abstract class DbBuilder<T extends DbBuilder> {

    private AppManager.DbBuilderProgressCallback progressCallback;

    protected final IconDataSQL sql;
    protected final SQLiteDatabase db;

    private int progressCallbackCount = 0;

    /**
     * The transaction starts here, so every instance must reach end() to finish it and close the
     * database.
     */
    DbBuilder(IconDataSQL _sql) {
        sql = _sql;
        db = sql.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Always targets the main container and skips calculateTargetContainer.
     */
    public T addApp(String packageName, String label, int version, @Nullable String activityAlias) {
        return addApp(SQLConstants.CONTAINER_MAIN_ID, packageName, label, version, activityAlias);
    }

    /**
     * The package, label and version code come from the resolved activity, and the activity class
     * name is stored as the alias; getPackageInfo throws if the package is not found.
     */
    public T addApp(PackageManager packageManager, ResolveInfo info)
            throws PackageManager.NameNotFoundException {
        final String pkg = info.activityInfo.packageName;
        final String label = info.activityInfo.loadLabel(packageManager).toString();
        final PackageInfo pInfo = packageManager.getPackageInfo(pkg, 0);
        final int version = pInfo.versionCode;
        final String alias = info.activityInfo.name;
        final long targetContainer = calculateTargetContainer(pkg, label, version, alias);
        return addApp(targetContainer, pkg, label, version, alias);
    }

    public void setProgressCallback(AppManager.DbBuilderProgressCallback cb) {
        progressCallback = cb;
    }

    /**
     * Pre-increment makes the first report 1; nothing is counted while no callback is set.
     */
    protected void notifyCallback(String action) {
        if (progressCallback != null) {
            progressCallback.onProgressChanged(++progressCallbackCount, action);
        }
    }

    protected void notifyCallback(AppData appData) {
        if (progressCallback != null) {
            notifyCallback("Adding " + appData.getLabel());
            progressCallback.onAppAdded(appData);
        }
    }

    /**
     * Only marks the transaction; the commit happens in end(), and without this mark end() rolls
     * everything back.
     */
    public final T flagSuccess() {
        if (canBeFlaggedSuccess()) {
            db.setTransactionSuccessful();
        }
        return (T) this;
    }

    /**
     * The transaction ends before the database closes, and subclass cleanup runs last.
     */
    public final void end() {
        db.endTransaction();
        db.close();
        onCleanup();
    }

    protected void onCleanup() {
    }

    protected boolean canBeFlaggedSuccess() {
        return true;
    }

    protected long calculateTargetContainer(String packageName, String label, int version, @Nullable String activityAlias) {
        return SQLConstants.CONTAINER_MAIN_ID;
    }

    public abstract T addApp(
            long containerId, String packageName, String label, int version, @Nullable String activityAlias);
}
