/*
 * Holds the SQLite schema of three tables and the query pieces built from it. MainTable rows carry
 * a position inside a container that is itself a MainTable row. AppTable and FolderTable rows
 * reuse a main_ID as their own primary key, so an item is one MainTable row plus at most one row
 * in each detail table. The join strings link the detail tables back on that shared id, and the
 * static initializer concatenates the per-table projections in the same main, app, folder order.
 */
package com.caldano.pagersnappyrecyclerview.appmanager.sql;

import android.content.ContentValues;
import android.support.annotation.Nullable;

public abstract class SQLConstants {

    //Special containers
    public static final long CONTAINER_MAIN_ID = -1;
    /**
     * Like CONTAINER_MAIN_ID, these ids are negative, outside the positive ids AUTOINCREMENT gives
     * main_ID, so none can equal a real row's id.
     */
    public static final long CONTAINER_BOTTOM_ID = -2;
    public static final long CONTAINER_NONE = -3;

    /**
     * Each LEFT JOIN keeps every row of the left table and fills the joined columns with null
     * where no row shares its id; since every column name carries a table prefix, the joined
     * result has no clashing names.
     */
    static final String FROM_FOLDER_LEFT_JOIN_MAIN = FolderTable.TABLE_NAME + " LEFT JOIN " + MainTable.TABLE_NAME + " ON " + FolderTable.COLUMN_ID + "=" + MainTable.COLUMN_ID;
    static final String FROM_MAIN_LEFT_JOIN_ALL = MainTable.TABLE_NAME + " LEFT JOIN " + AppTable.TABLE_NAME + " ON " + MainTable.COLUMN_ID + "=" + AppTable.COLUMN_ID + " LEFT JOIN " + FolderTable.TABLE_NAME + " ON " + MainTable.COLUMN_ID + "=" + FolderTable.COLUMN_ID;
    static final String FROM_MAIN_LEFT_JOIN_APP = MainTable.TABLE_NAME + " LEFT JOIN " + AppTable.TABLE_NAME + " ON " + MainTable.COLUMN_ID + "=" + AppTable.COLUMN_ID;
    static final String FROM_APP_LEFT_JOIN_MAIN = AppTable.TABLE_NAME + " LEFT JOIN " + MainTable.TABLE_NAME + " ON " + AppTable.COLUMN_ID + "=" + MainTable.COLUMN_ID;

    /**
     * Combined column lists matching the joins above; the getters hand out the shared array
     * itself, so a caller writing into it changes it for every later query.
     */
    private static final String[] JOIN_MAIN_APP_PROJECTION;
    private static final String[] JOIN_MAIN_FOLDER_PROJECTION;
    private static final String[] JOIN_ALL_PROJECTION;

    static {
        // Main columns always come first, then App, then Folder, so cursor indexes are fixed: with
        // 3 main, 5 app and 2 folder columns, app_ID sits at index 3 in both app projections,
        // folder_ID at 3 in main-folder and at 8 in the all projection.
        JOIN_MAIN_APP_PROJECTION = new String[(MainTable.PROJECTION.length + AppTable.PROJECTION.length)];
        System.arraycopy(MainTable.PROJECTION, 0, JOIN_MAIN_APP_PROJECTION, 0, MainTable.PROJECTION.length);
        System.arraycopy(AppTable.PROJECTION, 0, JOIN_MAIN_APP_PROJECTION, MainTable.PROJECTION.length, AppTable.PROJECTION.length);

        JOIN_MAIN_FOLDER_PROJECTION = new String[(MainTable.PROJECTION.length + FolderTable.PROJECTION.length)];
        System.arraycopy(MainTable.PROJECTION, 0, JOIN_MAIN_FOLDER_PROJECTION, 0, MainTable.PROJECTION.length);
        System.arraycopy(FolderTable.PROJECTION, 0, JOIN_MAIN_FOLDER_PROJECTION, MainTable.PROJECTION.length, FolderTable.PROJECTION.length);

        int totalJoinLength = MainTable.PROJECTION.length + AppTable.PROJECTION.length + FolderTable.PROJECTION.length;

        JOIN_ALL_PROJECTION = new String[totalJoinLength];
        System.arraycopy(MainTable.PROJECTION, 0, JOIN_ALL_PROJECTION, 0, MainTable.PROJECTION.length);
        System.arraycopy(AppTable.PROJECTION, 0, JOIN_ALL_PROJECTION, MainTable.PROJECTION.length, AppTable.PROJECTION.length);
        System.arraycopy(FolderTable.PROJECTION, 0, JOIN_ALL_PROJECTION, MainTable.PROJECTION.length + AppTable.PROJECTION.length, FolderTable.PROJECTION.length);
    }

    static String[] getJoinMainAppProjection() {
        return JOIN_MAIN_APP_PROJECTION;
    }

    static String[] getJoinMainFolderProjection() {
        return JOIN_MAIN_FOLDER_PROJECTION;
    }

    static String[] getJoinAllProjection() {
        return JOIN_ALL_PROJECTION;
    }


    abstract static class MainTable {

        static final String TABLE_NAME = "MainTable";

        static final String COLUMN_ID = "main_ID";
        static final String COLUMN_POSITION = "main_position";
        static final String COLUMN_CONTAINER_ID = "main_containerId";

        static final String[] PROJECTION = new String[]{
                COLUMN_ID,
                COLUMN_CONTAINER_ID,
                COLUMN_POSITION
        };

        /**
         * main_ID is assigned by AUTOINCREMENT; main_containerId may be null and points back into
         * this same table, so one row sits inside another, and main_position orders rows within
         * that container.
         */
        static final String COMMAND_CREATE = "CREATE TABLE " + TABLE_NAME +
                " ( " + COLUMN_ID + " integer primary key AUTOINCREMENT not null, " +
                COLUMN_CONTAINER_ID + " integer, " +
                COLUMN_POSITION + " integer not null, " +
                "FOREIGN KEY(" + COLUMN_CONTAINER_ID + ") REFERENCES " + TABLE_NAME + "(" + COLUMN_ID + ")) ";

        /**
         * Binds in order: delta, container, lowest position (inclusive), highest (exclusive).
         * Delta 1, container 5 and range 2 to 6 turn positions 2, 3, 4, 5 into 3, 4, 5, 6, opening
         * slot 2; the parentheses let a negative delta such as -1 close a gap instead.
         */
        static final String COMMAND_SHIFT = "UPDATE " + TABLE_NAME + " SET " +
                COLUMN_POSITION + " = " + COLUMN_POSITION + " +(?) " +
                "WHERE " + COLUMN_CONTAINER_ID + " =? AND " + COLUMN_POSITION + " >=? AND " + COLUMN_POSITION + " <?";

        /**
         * Leaves out main_ID, so an insert gets a fresh AUTOINCREMENT id.
         */
        static ContentValues makeVals(long container, int position) {
            ContentValues vals = new ContentValues(2);
            vals.put(MainTable.COLUMN_CONTAINER_ID, container);
            vals.put(MainTable.COLUMN_POSITION, position);
            return vals;
        }
    }

    abstract static class AppTable {

        static final String TABLE_NAME = "AppTable";

        static final String COLUMN_ID = "app_ID";
        static final String COLUMN_APP_PACKAGE = "app_package";
        static final String COLUMN_APP_LABEL = "app_label";
        static final String COLUMN_APP_VERSION = "app_version";
        static final String COLUMN_APP_ACTIVITY_ALIAS = "app_activity_alias";

        static final String[] PROJECTION = new String[]{
                COLUMN_ID,
                COLUMN_APP_PACKAGE,
                COLUMN_APP_LABEL,
                COLUMN_APP_VERSION,
                COLUMN_APP_ACTIVITY_ALIAS
        };

        /**
         * app_ID has no AUTOINCREMENT: it must be supplied and is declared to reference main_ID;
         * package and label are required, while version and activity alias may be null.
         */
        static final String COMMAND_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID + " integer primary key not null, " +
                        COLUMN_APP_PACKAGE + " text not null, " +
                        COLUMN_APP_LABEL + " text not null, " +
                        COLUMN_APP_VERSION + " integer," +
                        COLUMN_APP_ACTIVITY_ALIAS + " text, " +
                        "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + MainTable.TABLE_NAME + "(" + MainTable.COLUMN_ID + ")" +
                        " )";

        static ContentValues makeVals(long id, String packageName, String label, int version, @Nullable String aliasActivity) {
            ContentValues vals = new ContentValues(5);
            vals.put(COLUMN_ID, id);
            vals.put(COLUMN_APP_PACKAGE, packageName);
            vals.put(COLUMN_APP_LABEL, label);
            vals.put(COLUMN_APP_VERSION, version);
            vals.put(COLUMN_APP_ACTIVITY_ALIAS, aliasActivity);
            return vals;
        }
    }

    abstract static class FolderTable {

        static final String TABLE_NAME = "FolderTable";

        static final String COLUMN_ID = "folder_ID";
        static final String COLUMN_FOLDER_LABEL = "folder_label";

        static final String[] PROJECTION = new String[]{
                COLUMN_ID,
                COLUMN_FOLDER_LABEL
        };
        /**
         * folder_ID is likewise supplied and declared to reference main_ID; the label may be null.
         */
        static final String COMMAND_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COLUMN_ID + " integer primary key not null, " +
                        COLUMN_FOLDER_LABEL + " text, " +
                        "FOREIGN KEY(" + COLUMN_ID + ") REFERENCES " + MainTable.TABLE_NAME + "(" + MainTable.COLUMN_ID + ") )";

        static ContentValues makeVals(long id, String label) {
            ContentValues vals = new ContentValues(2);
            vals.put(COLUMN_ID, id);
            vals.put(COLUMN_FOLDER_LABEL, label);
            return vals;
        }
    }

}
