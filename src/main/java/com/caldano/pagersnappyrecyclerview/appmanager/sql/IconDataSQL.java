package com.caldano.pagersnappyrecyclerview.appmanager.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.FolderData;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IconDataSQL extends SQLiteOpenHelper {

    private static final String DB_NAME = "IconOrder.db";
    private static final int DB_VERSION = 2;
    private static final String TAG = IconDataSQL.class.getSimpleName();

    private Context context;

    public IconDataSQL(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public void saveContainersContent(long containerId, List<IconData> dataList, @Nullable String folderName){

        // Container ids -1 and -2 are static containers and ids from 0 up are folder rows in
        // MainTable. Anything at -3 or below is rejected, because -3 marks detached "ghost" items
        // that are never loaded.
        if(containerId <= SQLConstants.CONTAINER_NONE){
            throw new IllegalArgumentException("Tried to save data in invalid container: " + containerId);
        }

        // Only the main container (-1) keeps empty slots. Inside folders, empty entries are
        // dropped and the following items close up the gap.
        boolean freeFloatingApps = containerId == SQLConstants.CONTAINER_MAIN_ID;
        RecyclerGridParams gridParams = RecyclerGridParams.forContainer(context, containerId);

        SQLiteDatabase db = getWritableDatabase();
        int pos = 0;
        int freeSpacesOnPage = 0;
        // All position updates and the optional rename run in one transaction. A failed rename
        // throws before setTransactionSuccessful, so nothing is committed.
        db.beginTransaction();
        try {
            if(folderName != null && !folderName.isEmpty()){
                // update returns the number of rows changed. Less than 1 means no FolderTable row
                // exists for this container.
                long folderUpdateId = db.update("FolderTable",
                        SQLConstants.FolderTable.makeVals(containerId, folderName), "folder_ID=?", wrapArg(containerId));
                if(folderUpdateId < 1){
                    throw new SQLiteException("Failed to save updated folder name");
                }
            }

            for(IconData item : dataList){

                // Empty slots in the main container are counted but not assigned positions until a
                // page break is reached. For example, if the last items on a page are followed by
                // two empties, pos jumps by 2 when the next item would start a new page. Empties
                // that stay within a page collapse instead.
                if(freeSpacesOnPage > 0){
                    if(!gridParams.areOnTheSamePage(pos + freeSpacesOnPage, pos + freeSpacesOnPage-1)){
                        pos += freeSpacesOnPage;
                        freeSpacesOnPage = 0;
                    }
                }
                // Each non-empty item gets the next free position in list order. This means
                // positions in the container follow dataList order.
                if(!item.isEmptyData()){
                    db.update("MainTable",
                            SQLConstants.MainTable.makeVals(containerId, pos), "main_ID=?", wrapArg(item.getItemId()));
                    pos++;
                } else {
                    if(freeFloatingApps){
                        freeSpacesOnPage++;
                    }

                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public long createContainer(long openingId){
        SQLiteDatabase db = getWritableDatabase();
        // -3 is the failure value returned to the caller. It is also the ghost container id, so it
        // can never be a real folder id.
        long newFolderId = SQLConstants.CONTAINER_NONE;
        db.beginTransaction();
        try {
            // The new folder takes over the opening item's container and position. The opening
            // item then moves inside the folder at position 0.
            Element openingItem = getOneElement(db, openingId);
            newFolderId = db.insert("MainTable", null,
                    SQLConstants.MainTable.makeVals(openingItem.containerId, openingItem.position));

            if(newFolderId < 0){
                Log.e(TAG, "createContainer: Failed to insert new container into maintable for item:" + openingId);
                // Returning before setTransactionSuccessful lets endTransaction roll back anything
                // already inserted.
                return SQLConstants.CONTAINER_NONE;
            }
            long containerInsertId = db.insert("FolderTable", null,
                    SQLConstants.FolderTable.makeVals(newFolderId, "Folder " + newFolderId));
            if(containerInsertId < 0){
                Log.e(TAG, "createContainer: Failed to insert new folder into fodlertable for item:" + openingId);
                return SQLConstants.CONTAINER_NONE;
            }

            int itemMoved = db.update("MainTable",
                    SQLConstants.MainTable.makeVals(newFolderId, 0), "main_ID=?", wrapArg(openingId));
            if(itemMoved < 0){
                Log.e(TAG, "createContainer: Failed to move child into new container:" + openingId + " new folder id: " + newFolderId);
                return SQLConstants.CONTAINER_NONE;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return newFolderId;
    }

    /**
     * Removes any traces of container with given id from SQL. Cannot be used to destroy
     * static containers like main container (id -1).
     * Assumes caller wants to clean up the empty slots after apps within this container.
     * @param containerId container to destroy.
     * @return returns true of operation was performed without problems.
     */
    public boolean destroyContainer(long containerId){
        // Static containers have negative ids and no FolderTable row to remove.
        if(containerId < 0){
            throw new IllegalArgumentException("We cannot destroy static containers! id:" + containerId);
        }
        SQLiteDatabase db = getWritableDatabase();
        boolean ret = true;
        db.beginTransaction();
        try {
            if(!internalDestroyContainer(db, containerId, true)){
                return false;
            }
            db.setTransactionSuccessful();
        } catch (NullPointerException e){
            Log.e(TAG, "destroyContainer: " + e.getMessage());
            ret = false;
        } finally {
            db.endTransaction();
            db.close();
        }
        return ret;
    }

    /**
     * Removes any traces of container with given id from SQL. Cannot be used to destroy
     * static containers like main container (id -1).
     * @param db SQLDatabase to perform this transaction on
     * @param containerId container to destroy.
     * @param doPositionCleanup Whether we want to perform checks that will close
     *                          any potential holes in container after destroying this container.
     *                          - Set to true when doing stand alone transactions.
     *                          - Set to false when composing larger transactions and
     *                          performing cleanup at later stage to avoid double checking records.
     * @return returns true of operation was performed without problems.
     */
    private boolean internalDestroyContainer(SQLiteDatabase db, long containerId, boolean doPositionCleanup) {
        // Precondition: the container row exists and holds at most one child. A missing row and
        // extra children both throw, which rolls back the caller's transaction.
        Element container = getOneElement(db, containerId);
        if (container == null) {
            throw new NullPointerException("Container of this ID doesn't exist." + containerId);
        }
        // siblings counts the rows after the first match. So a value above 0 means the container
        // has two or more children.
        Element child = getOneElementFromContainer(db, containerId);
        if (child == null) {
            Log.w(TAG, container + " there are no children in this container");
        }

        if (child != null && child.getSiblings() > 0) {
            throw new IllegalArgumentException("Container "+containerId+" has more than 1 child");
        }
        int isDeleted = db.delete("MainTable", "main_ID=?", wrapArg(containerId));
        if (isDeleted < 0) {
            throw new SQLiteException("Failed to delete " + container + " from mainTable");
        }
        isDeleted = db.delete("FolderTable", "folder_ID=?", wrapArg(containerId));
        if (isDeleted < 0) {
            throw new SQLiteException("Failed to delete " + container + " from folderTable");
        }
        if (child != null) {
            // The single remaining child takes the container's own slot in the parent, so no gap
            // opens.
            int isMoved = db.update("MainTable", SQLConstants.MainTable.makeVals(container.containerId, container.position),
                    "main_ID=?", wrapArg(child.id));
            if (isMoved < 0) {
                throw new SQLiteException("Failed to move " + child + " out of " + container);
            }
        } else {
            // With no child, the container's slot becomes a gap. It is closed here unless the
            // caller will run its own cleanup later.
            if (doPositionCleanup) {
                positionCleanup(db, container.containerId, container.position, 0);
            }
        }

        return true;
    }

    /**
     * Removes any traces of app with given id from SQL. If the app's container is left with
     * a single item, the container is destroyed as well.
     * @param appId id of the application to delete.
     * @return true if operation was performed fully correctly.
     */
    boolean internalRemoveApp(SQLiteDatabase db, long appId, boolean doPositionCleanup){
        // Returns false rather than throwing when the id is unknown, so callers in bulk loops can
        // carry on.
        Element app = getOneElement(db, appId);
        if(app == null) {
            Log.e(TAG, "internalRemoveApp: this app doesn't exist? " + appId);
            return false;
        }
        boolean doDestroyContainer = false;

        // Only folders (container id 0 or above) are collapsed. The main container is never
        // destroyed here.
        if(app.containerId >= 0){
            // The count is taken before the delete. A value of 1 or 2 means at most one item will
            // remain, and that item is then lifted out of the folder.
            long parentItems = DatabaseUtils.queryNumEntries(db, "MainTable",
                    "main_containerId=?", wrapArg(app.containerId));
          doDestroyContainer = parentItems > 0 && parentItems <= 2;
        }
        // Remove app entry
        int affectedRows = db.delete("MainTable", "main_ID=?", wrapArg(appId));
        // The AppTable row is only deleted when a MainTable row was removed. Folders have no
        // AppTable row.
        if (affectedRows > 0) {
            affectedRows = db.delete("AppTable", "app_ID=?", wrapArg(appId));
        }
        if (affectedRows < 0) {
            throw new SQLiteException("internalRemoveApp: there was a problem removing app with id " + appId);
        }
        if(doDestroyContainer){
            internalDestroyContainer(db, app.containerId, doPositionCleanup);
        } else {
            if(doPositionCleanup){
                positionCleanup(db, app.containerId, app.position, 0);
            }
        }

        return true;
    }

    /**
     * Assumption: deleting an item left a blank space from which we need to shunt all the icons
     * to the front until the gaps are closed. This assumption is then propagated down the line
     * to each item we encounter until we reach the end. Gaps are never closed across a page
     * break, so icons stay on their pages; the slots left at a page end are reported as empty.
     * @param db SQLdatabase to operate on.
     * @param containerID container within which we want to perform the cleanup
     * @param startPosition position within our container from which we start our cleanup.
     *                      A negative value means we start from 0 and go over all pages,
     *                      otherwise we stop at a page break once enough empty slots were found.
     * @param stopAtNumberOfEmpties how many empty slots do we want to find and return.
     * @return positions of the empty slots.
     */
    ArrayList<Integer> positionCleanup(SQLiteDatabase db, long containerID, int startPosition, int stopAtNumberOfEmpties){
        // Page size depends on the container, so the same positions can fall on different pages in
        // the main container and in a folder.
        RecyclerGridParams gridParams = RecyclerGridParams.forContainer(context, containerID);
        ArrayList<Integer> emptys = new ArrayList<>();
        // A negative start means a full pass over the container. Otherwise the pass may end early
        // at the first page break where enough empties were collected.
        boolean isRestricted = startPosition >= 0;
        if(!isRestricted){
            startPosition = 0;
        }
        // Rows come back in ascending position order. The gap detection below depends on that
        // order.
        Cursor c = db.query("MainTable", SQLConstants.MainTable.PROJECTION,
                "main_containerId=? AND main_position>=?",
                new String[]{String.valueOf(containerID),String.valueOf(startPosition)},null,null,
                "main_position ASC");
        try {
            // The start of the range is treated as if an item stood just before it, so a gap right
            // at startPosition is detected.
            int lastItemPos = startPosition -1;
            int lastSpacePosStart = -1;
            int lastSpacePosEnd = 0;
            // pageShift is the distance items are moved back to close the gaps found so far on the
            // current page. It resets at each page break.
            int pageShift = 0;
            while(c.moveToNext() ){
                int itemPosition = c.getInt(2);
                // A page break is only handled once at least one item in range has been seen.
                if(!gridParams.areOnTheSamePage(lastItemPos, itemPosition)
                        && lastItemPos > (startPosition - 1)){
                    // shift gap all the way to page end
                    int nextPageStart = gridParams.getFirstPositionOnSamePage(itemPosition);
                    // Items still waiting to be shifted on the finished page are moved before its
                    // trailing slots are recorded as empty.
                    internalShiftItems(db, containerID, lastSpacePosEnd, nextPageStart, -pageShift);
                    // fill in final gap with empty slot
                    for(int i = lastItemPos - pageShift + 1; i < gridParams.getFirstPositionOnSamePage(itemPosition); i++){
                        emptys.add(i);
                    }
                    // Reset for next
                    lastSpacePosStart = nextPageStart - 1;
                    lastSpacePosEnd = itemPosition;
                    pageShift = 0;
                    if(isRestricted && emptys.size() >= stopAtNumberOfEmpties){
                        // we're done, move what wasent shifted yet
                        internalShiftItems(db, containerID, lastSpacePosEnd, lastItemPos + 1, -pageShift);
                       return emptys;
                    }
                    lastItemPos = itemPosition;
                    continue;
                }
                // A gap only exists when positions skip a value. Consecutive positions need no
                // shift.
                if(lastItemPos + 1 < itemPosition){
                    // shift if there's a gap
                    internalShiftItems(db, containerID, lastSpacePosEnd, itemPosition, -pageShift);
                    lastSpacePosStart = lastItemPos + 1;
                    lastSpacePosEnd = itemPosition;
                    pageShift += (lastSpacePosEnd - lastSpacePosStart);
                }
                lastItemPos = itemPosition;
            }
            // Moves whatever has not yet been shifted after the final item.
            internalShiftItems(db, containerID, lastSpacePosEnd, lastItemPos+1, -pageShift);
            // If too few empties were found, slots after the last item are added, adjusted by the
            // pending shift.
            if(emptys.size() < stopAtNumberOfEmpties){
                int i = lastItemPos + 1;
                while(emptys.size() < stopAtNumberOfEmpties){
                    emptys.add(i - pageShift);
                    i++;
                }
            }
        } finally {
            c.close();
        }
        return emptys;
    }

    private void internalShiftItems(SQLiteDatabase db, long containerID, int start, int finish, int pageShift){
        // The range is half-open, [start, finish). A zero shift or a reversed range would change
        // nothing, so the update is skipped.
        if(pageShift == 0 || finish < start){
            return;
        }
        // The shift is bound as a parameter and may be negative, which moves items towards the
        // front.
        db.execSQL("UPDATE MainTable SET main_position = main_position +(?) WHERE main_containerId =? AND main_position >=? AND main_position <?",
                new Object[]{pageShift, containerID, start, finish});
    }

    /**
     * Read-only counterpart of positionCleanup. It lists gaps without moving anything and ignores
     * page breaks.
     */
    ArrayList<Integer> findEmptySlots(SQLiteDatabase db, long containerID, int startPos, int stopAtNumberOfEmpties){
        ArrayList<Integer> emptys = new ArrayList<>();
        startPos = startPos >= 0 ? startPos : 0;
        Cursor c = db.query("MainTable", SQLConstants.MainTable.PROJECTION,
                "main_containerId=? AND main_position>=?",
                new String[]{String.valueOf(containerID),String.valueOf(startPos)},null,null,
                "main_position ASC",null);
        try {
            int lastItemPos = startPos -1;
            // Example: with items at 0, 1 and 4 and three slots wanted, the gaps give 2 and 3, and
            // padding below adds 5.
            while(c.moveToNext() && emptys.size() < stopAtNumberOfEmpties){
                int itemPosition = c.getInt(2);

               if(lastItemPos + 1 < itemPosition){
                   for(int i = lastItemPos + 1; i < itemPosition; i++){
                        emptys.add(i);
                   }
                }
                lastItemPos = itemPosition;
            }

            // Slots after the last item are always free, so padding there always reaches the
            // requested count.
            if(emptys.size() < stopAtNumberOfEmpties){
                int i = lastItemPos + 1;
                while(emptys.size() < stopAtNumberOfEmpties){
                   emptys.add(i);
                    i++;
                }
            }
        } finally {
            c.close();
        }
        return emptys;
    }

    /**
     * Updates app representation in DB table and returns its ID.
     * @param db SQLdatabase to preform operations on.
     * @param pkgName package name of the app to search for.
     * @param appLabel label of the app (update it if it changed).
     * @return Returns ID of app matching given package name or -1 on failure.
     */
    long internalUpdateApp(SQLiteDatabase db, String pkgName, String appLabel, int appVersion, String activityAlias) {
        long appID = -1;
        // A null alias is stored and searched as an empty string, so null and "" refer to the same
        // app row.
        if(activityAlias == null){
            activityAlias = "";
        }
        Cursor c = db.query(false, "AppTable", SQLConstants.AppTable.PROJECTION,
                "app_package=? AND app_activity_alias=?",
                new String[] {pkgName, activityAlias},null, null, null, null);
        try {
            // Only the first match is used. A second match is only logged.
            if(c.moveToNext()){
                appID = c.getLong(0);
            }
            if(c.moveToNext()){
                Log.e(TAG, "internalUpdateApp: duplicate iD? " + appID + "for app "+appLabel);
            }

            if (appID >= 0) {
                int affectedRows = db.update("AppTable",
                        SQLConstants.AppTable.makeVals(appID, pkgName, appLabel, appVersion, activityAlias), "app_ID=?", wrapArg(appID));
                // If the update hits no row, -1 is returned, the same value used for "not found".
                if (affectedRows < 1) {
                    appID = -1;
                }
            }

        } finally {
            c.close();
        }
        return appID;
    }

    /**
     * Internal method for adding new app to the SQL table. It takes a list of empty slots
     * in which is has to insert the app, the array list must have at least one empty slot at
     * start of list and this item will be removed from the list after succesful insert.
     */
    long internalAddNewApp(SQLiteDatabase db, List<Integer> emptySlots, String packageName, String label, int version, String alias) {
        // Precondition: at least one slot. The caller's list is changed in place.
        if(emptySlots.size() < 1){
            throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");
        }
        int freeMainContainerPosition = emptySlots.get(0);
        // New apps always go into the main container (-1) at the first free slot.
        long newMainId = db.insert("MainTable", null,
                SQLConstants.MainTable.makeVals(SQLConstants.CONTAINER_MAIN_ID, freeMainContainerPosition));
        long appId = db.insert("AppTable", null,
                SQLConstants.AppTable.makeVals(newMainId, packageName, label, version, alias));
        if(appId > -1){
            // The slot is only consumed when the AppTable insert succeeds. On failure, the next
            // call will try the same slot.
            emptySlots.remove(0);
        }
        return appId;
    }

    /**
     * Internal method for moving an item into the main container. It takes a list of empty slots
     * in which it has to place the item, the list must have at least one empty slot at
     * start of list; the first slot is used for the item and removed from the list.
     */
    private boolean internalMoveExistingApp(SQLiteDatabase db, List<Integer> emptySlots, long itemId){
        if(emptySlots.size() < 1){
            throw new IllegalArgumentException("List of empty slots must have at least 1 element to consume");
        }
        int freeMainContainerPosition = emptySlots.get(0);
        int isUpdated = db.update("MainTable",
                SQLConstants.MainTable.makeVals(SQLConstants.CONTAINER_MAIN_ID, freeMainContainerPosition),
                "main_ID=?", wrapArg(itemId));
        if(isUpdated > 0){
            emptySlots.remove(0);
        }
        // False when no MainTable row has this id.
        return isUpdated > 0;
    }

    /**
     * Loads a single app by using loadAppDataList method with just one input id.
     */
    public AppData.AppDataStatic loadAppData(long appId) {
       SQLiteDatabase db = getReadableDatabase();
        List<AppData.AppDataStatic> appList = loadAppDataList(db, appId);
       // More than one row for a single id is treated as an error and returns null, and so is an
       // app whose rows are gone.
       if(appList.size() > 1){
           Log.e(TAG, "loadAppData: We shouldn't find more than one apps with same id :" + appId);
           return null;
       } else {
           return appList.isEmpty() ? null : appList.get(0);
       }
    }

    /**
     * Loads a static snapshot of metadata representing various apps with given IDs. This method
     * performs a parent relationship join operation to bring in separate MainTable info.
     * @param db SQLDatabase on which this operation will be performed.
     * @param appIds one of more app IDs, which we want to read from SQl
     * @return List of AppDataStatic objects containing representations of apps and their
     * SQL positions. Please note that any apps we fail to read from SQL are skipped so
     * the size of returned list may not be representative of how many appIds were passed in.
     */
    List<AppData.AppDataStatic> loadAppDataList(SQLiteDatabase db, long... appIds) {
        List<AppData.AppDataStatic> appDataList;
        if(appIds.length < 1){
            appDataList = new ArrayList<>(0);
            return appDataList;
        } else {
            appDataList = new ArrayList<>(appIds.length);
        }

        // Builds one "?" placeholder per id, for example "main_ID IN (?, ?, ?)" for three ids.
        // Values are bound rather than joined into the SQL text.
        StringBuilder whereClause = new StringBuilder("main_ID")
                .append(" IN (?");
        for(int i = 1; i < appIds.length; i++){
            whereClause.append(", ?");
        }
        whereClause.append(")");
        String[] whereArg = new String[appIds.length];
        for(int i = 0; i < appIds.length; i++){
            whereArg[i] = String.valueOf(appIds[i]);
        }
        // Only ids that have an AppTable row can match, so folder ids yield nothing here.
        Cursor c = db.query("AppTable LEFT JOIN MainTable ON app_ID=main_ID", SQLConstants.getJoinMainAppProjection(),
                whereClause.toString(), whereArg, null, null, null);
        try {
            while (c.moveToNext()) {
                appDataList.add(appDataFromCursor(c));
            }
        } finally {
            c.close();
        }
        if(appDataList.size() < 1){
            Log.e(TAG, "loadAppData: Failed to load any appdata for ids :" + Arrays.toString(appIds));
        }
        // A short result is logged but still returned. Callers must not assume the list lines up
        // with appIds.
        if(appDataList.size() != appIds.length){
            Log.e(TAG, "loadAppData: Failed to load appdatas ids :" + Arrays.toString(appIds));
        }
        return appDataList;
    }

    /**
     * Creates a static AppDataStatic object from a currently set position in cursor.
     * @param c cursor holding the joined main and app columns.
     * @return AppData object containing parsed data about an app.
     */
    AppData.AppDataStatic appDataFromCursor(Cursor c) {
        // Column indexes follow the joined main and app projection: 0 to 2 are MainTable, and 4 to
        // 7 are AppTable.
        long mainId = c.getLong(0);
        long mainContainer = c.getLong(1);
        int mainPosition = c.getInt(2);
        String appPackage = c.getString(4);
        String appLabel =  c.getString(5);
        int appVersion =  c.getInt(6);
        String appActivityAlias = c.getString(7);
        return new AppData.AppDataStatic(mainId, mainContainer,
                mainPosition, appPackage, appLabel, appVersion, appActivityAlias);
    }

    /**
     * This method only changes the mainTable, setting given entry's container to -3,
     * which means this item will not be loaded by our adapter.
     * @param itemId id of an app to ignore.
     * @return returns true if operation was performed without problems.
     */
    public boolean detachItemFromContainer(long itemId) {
        SQLiteDatabase db = getWritableDatabase();
        // Container -3 hides the item from loading. isInitialized later moves such items back into
        // the main container.
        int isUpdated = db.update("MainTable",
                SQLConstants.MainTable.makeVals(SQLConstants.CONTAINER_NONE, 0),
                "main_ID=?", wrapArg(itemId));
        db.close();
        return isUpdated > 0;
    }

    public SparseArray<IconData> loadContainersContent(long containersId, int limit){
            SQLiteDatabase db = getReadableDatabase();
            SparseArray<IconData> returnList = internalLoadContainersContent(db, containersId, limit);
            db.close();
            return returnList;
    }

    private SparseArray<IconData> internalLoadContainersContent(SQLiteDatabase db, long containersId, int limit){
        if(containersId <= SQLConstants.CONTAINER_NONE){
            throw new IllegalArgumentException("Invalid containerId: " + containersId + ". Have you initialized the adapter?");
        }

        // A limit of 0 or less means no limit.
        String limitArg = limit > 0 ? String.valueOf(limit) : null;
        SparseArray<IconData> items = new SparseArray<>();

        // The left joins keep every MainTable row. Folders come back with null app columns, and
        // apps with null folder columns.
        Cursor c = db.query("MainTable LEFT JOIN AppTable ON main_ID=app_ID LEFT JOIN FolderTable ON main_ID=folder_ID",
                SQLConstants.getJoinAllProjection(),
                 "main_containerId=?", wrapArg(containersId),
                null,null, "main_position ASC", limitArg);
        try {
            while(c.moveToNext()){
                long itemId = c.getLong(0);
                int itemPosition = c.getInt(2);
                IconData data;
                // items without an app entry are folders
                if(!c.isNull(3)){
                    String appPackage = c.getString(4);
                    String appLabel =  c.getString(5);
                    int appVersion =  c.getInt(6);
                    String appActivityAlias = c.getString(7);
                    data = new AppData(itemId, appPackage, appLabel, appVersion, appActivityAlias);
                } else {
                    // A folder listed inside itself would recurse without end.
                    if(containersId == itemId){
                        Log.e(TAG, "loadContainersContent: tried to perform cyclic recursive container read: " + containersId);
                        return null;
                    }
                    String folderName = c.getString(9);
                    data = new FolderData(itemId, folderName,
                            internalLoadContainersContent(db, itemId, FolderData.FOLDER_THUMBNAIL_COUNT));
                }
                // Results are keyed by position. Two rows sharing a position keep only the later
                // one.
                items.put(itemPosition, data);
            }
        } finally {
            c.close();
        }
            if(items.size() < 1){
                Log.w(TAG, "loadContainersContent: Loading items for "+containersId+" gave us no results");
            }
            return items;
        }

    public FolderData.FolderDataStatic loadFolderData(long folderId){
        SQLiteDatabase db = getReadableDatabase();
        try {
            return internalLoadFolder(db, folderId);
        } finally {
            db.close();
        }
    }

    FolderData.FolderDataStatic internalLoadFolder(SQLiteDatabase db, long folderId) {
        Element folder = getOneElement(db, folderId);
        if(folder == null){
            // Throws rather than returning null, so callers always get a folder with a name.
            throw new SQLiteException("Folder with ID " + folderId+"does not exist");
        }
        Cursor folderCursor = db.query("FolderTable LEFT JOIN MainTable ON folder_ID=main_ID",
                SQLConstants.getJoinMainFolderProjection(),
                "main_ID=?", wrapArg(folderId),
                null,null, null);
        List<AppData.AppDataStatic> appDataList = new ArrayList<>();
        Cursor c = db.query("AppTable LEFT JOIN MainTable ON app_ID=main_ID", SQLConstants.getJoinMainAppProjection(),
                 "main_containerId=?", wrapArg(folderId),
                null,null, "main_position ASC");
        String folderName;
        try {
            // Column 4 of the main and folder projection holds the folder label.
            if(folderCursor.moveToNext()){
                folderName = folderCursor.getString(4);
            } else {
                throw new SQLiteException("Folder does not exist in the database "+ folderId);
            }
            while (c.moveToNext()) {
                appDataList.add(appDataFromCursor(c));
            }
        } finally {
            c.close();
            folderCursor.close();
        }
        return new FolderData.FolderDataStatic(folderId, folderName, appDataList, folder.containerId, folder.position);
    }

    public boolean isInitialized() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.beginTransaction();
            // Items left at -3 (for example after detachItemFromContainer) are moved back to the
            // main container before reporting.
            long ghostItems = DatabaseUtils.queryNumEntries(db, "MainTable",
                    "main_containerId=?", wrapArg(SQLConstants.CONTAINER_NONE));
            if (ghostItems > 0) {
                Log.e(TAG,
                        "isInitialized: We have " + ghostItems + " entries that don't belong to any container, moving to main");
                // Assumption: any items currently in limbo (ghost container id -3)
                // should be transferred to main container.
                List<Integer> empties = findEmptySlots(db, SQLConstants.CONTAINER_MAIN_ID, 0, (int) ghostItems);
                // Go by every mainTable entry in the ghost container and move it.
                Cursor c = db.query("MainTable", SQLConstants.MainTable.PROJECTION,
                        "main_containerId=?", wrapArg(SQLConstants.CONTAINER_NONE),
                        null,null,null);
                while(c.moveToNext()){
                    internalMoveExistingApp(db, empties, c.getLong(0));
                }
                c.close();
                db.setTransactionSuccessful();
                return true;
            }
            // Without ghost items, the database counts as initialized once MainTable holds any
            // row.
            ghostItems = DatabaseUtils.queryNumEntries(db, "MainTable");
            if(ghostItems > 0)
            {
                return true;
            } else {
                return false;
            }
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // MainTable holds every icon and folder position. AppTable and FolderTable rows share
        // their id with their MainTable row.
        sqLiteDatabase.execSQL("CREATE TABLE MainTable ( main_ID integer primary key AUTOINCREMENT not null, main_containerId integer, main_position integer not null, FOREIGN KEY(main_containerId) REFERENCES MainTable(main_ID)) ");
        sqLiteDatabase.execSQL("CREATE TABLE AppTable ( app_ID integer primary key not null, app_package text not null, app_label text not null, app_version integer,app_activity_alias text, FOREIGN KEY(app_ID) REFERENCES MainTable(main_ID) )");
        sqLiteDatabase.execSQL("CREATE TABLE FolderTable ( folder_ID integer primary key not null, folder_label text, FOREIGN KEY(folder_ID) REFERENCES MainTable(main_ID) )");
    }

    /**
     * Every version change drops all stored layout data and starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // drop all tables and recreate them empty
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MainTable");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS AppTable");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS FolderTable");

        onCreate(sqLiteDatabase);
    }

    Context getContext() {
        return context;
    }

    private String[] wrapArg(long val){
        return new String[]{String.valueOf(val)};
    }

    private Element getOneElement(SQLiteDatabase db, long id) {
        return getOneElementCustom(db, "main_ID=?", wrapArg(id));
    }

    private Element getOneElementFromContainer(SQLiteDatabase db, long containerId) {
        return getOneElementCustom(db, "main_containerId=?", wrapArg(containerId));
    }

    private Element getOneElementCustom(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        Element ret = null;
        Cursor srcCursor = db.query("MainTable", SQLConstants.MainTable.PROJECTION, whereClause, whereArgs, null, null, null);
        try {
            // Only the first row becomes the Element. Any further rows just increase its sibling
            // count.
            if (srcCursor.moveToNext()) {
                ret = new Element(srcCursor);
            }

            // Example: three matching rows give an Element with siblings equal to 2.
            if(!srcCursor.moveToNext()){
                return ret;
            }
            if(ret != null){
                ret.addSibling();
            }
            while(srcCursor.moveToNext()){
                if(ret != null){
                    ret.addSibling();
                }
            }
        } finally {
            srcCursor.close();
        }
        return ret;
    }

    public DbInitializer createDbInitializer() {
        return new DbInitializer(this);
    }

    public DbValidator createDbValidator(AppManager.UninstallPayload uninstallPayload, @Nullable String... validatedPackages) {
        return new DbValidator(this, uninstallPayload, validatedPackages);
    }

    private class Element {

        /**
         * Number of matching rows beyond this one. It is 0 when the query matched exactly one row.
         */
        int siblings = 0;
        final long id;
        final long containerId;
        final int position;

        private Element(Cursor c) {
            id = c.getLong(0);
            containerId = c.getLong(1);
            position = c.getInt(2);
        }

        void addSibling() {
            siblings++;
        }

        int getSiblings() {
            return siblings;
        }

        @Override
        public String toString() {
            return "MainTable Element: [ID=" + id + ", containerId=" + containerId + ", position=" + position + "]";
        }
    }
}
