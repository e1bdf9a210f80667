/*
 * Backs a paged icon grid with one flat list of IconData, in which each run of
 * gridParams.getPageSize() slots forms a page and EmptyData marks a free slot. setItems rebuilds
 * that list from a position-keyed sparse array, padding gaps and the last page. setup stores the
 * managers and registers this adapter as a listener, and must run before clicks or callbacks,
 * which dereference them. Icon-cache, install and folder callbacks edit slots in place and notify
 * the RecyclerView, using partial payloads for bitmap and edit-mode refreshes. The folder being
 * shown is tracked as a CachedViewHolder, whose position is kept in step by internalMoveItem and
 * whose holder is looked up again from activeViewHolders.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.IconCacheManager;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.SQLConstants;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class IconAdapterBase extends RecyclerView.Adapter<IconData.IconViewHolder> implements FolderManager.FolderStateListener, IconCacheManager.IconCacheAsyncCallback, AppManager.AppInstallationCallback {
    private static final String TAG = IconAdapterBase.class.getSimpleName();
    /**
     * Used to inflate item layouts, start activities and show toasts.
     */
    private final Context context;
    //todo: Grid size for page separation
    final RecyclerGridParams gridParams;
    /**
     * Null until the first setItems, so getItemCount reports 0 before then; changeDataSet later
     * clears and refills this same instance.
     */
    ArrayList<IconData> items;
    AppManager appManager;
    EditModeManager editModeManager;
    FolderManager folderManager;
    /**
     * Set by showFolder and cleared by onFolderClosed; internalMoveItem shifts its position so it
     * keeps pointing at the folder's slot.
     */
    CachedViewHolder mOpenedFolder;
    /**
     * Appears only in log messages, to tell adapters apart.
     */
    String prefix = "";
    /**
     * onAppInstalled accepts installs only when this equals CONTAINER_MAIN_ID, and getAppHost
     * compares it when no folder manager is attached.
     */
    long mContainerId = SQLConstants.CONTAINER_NONE;
    /**
     * The four modes are tested by createNewPageOnDrag (values 2 and 3) and
     * createNewPageOnOverfill (values 1 and 3); 0 disables both.
     */
    public static final int EXTRA_PAGE_DISABLED = 0;
    public static final int EXTRA_PAGE_OVERFILL_ONLY = 1;
    public static final int EXTRA_PAGE_DRAG_ONLY = 2;
    public static final int EXTRA_PAGE_DRAG_AND_OVERFILL = 3;
    /**
     * Holds the holders attached to the window, added and removed in the attach and detach
     * callbacks; getHolder and onAppsRotated read it.
     */
    List<IconData.IconViewHolder> activeViewHolders;
    private int extraPageMode = EXTRA_PAGE_DISABLED;

    /**
     * Registers no listeners; setup does that, and setItems must run before any method that reads
     * items.
     */
    public IconAdapterBase(Context context, RecyclerGridParams gridParams, int extraPageMode) {
        activeViewHolders = new ArrayList<>();
        this.context = context;
        this.gridParams = gridParams;
        this.extraPageMode = extraPageMode;
    }

    public void setViewHoldersPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Set the items
     *  @param items a list of items
     * @param containerId The container who's items we're setting.
     */
    public void setItems(@Nullable SparseArray<IconData> items, long containerId) {
        this.mContainerId = containerId;
        // The container id is stored before the rebuild, and the full notify comes after it, so
        // the RecyclerView sees only the finished list.
        changeDataSet(items);
        notifyDataSetChanged();

    }

    /**
     * Setup the adapter so that it's ready for element manipulation later on
     *
     * @param folderManager   can be null if adapter operates over a folder itself
     */
    public void setup(AppManager appManager, EditModeManager editModeManager, @Nullable FolderManager folderManager) {
        this.appManager = appManager;
        // The adapter listens to the icon cache, so onIconLoaded and onIconUnloaded start arriving
        // once this runs.
        appManager.getIconCacheManager().addListener(this);
        this.editModeManager = editModeManager;
        editModeManager.addListener(this);
        this.folderManager = folderManager;
        if (folderManager != null)
            folderManager.addListener(this);

    }

    /**
     * This is provided so that folder manager can store it
     */

    public ArrayList<IconData> getAllItems() {
        // Returns the adapter's own list instance, so changes made through it reach the adapter
        // without any notify call.
        return items;
    }

    /**
     * this page decides if on dragging to the last page new empty page is created
     */

    public boolean createNewPageOnDrag() {
        // Returns true only when this mode allows it and a page was really appended; false when
        // the mode forbids it or an empty trailing page already exists.
        if (extraPageMode == EXTRA_PAGE_DRAG_ONLY || extraPageMode == EXTRA_PAGE_DRAG_AND_OVERFILL)
            return doCreateNewPage();
        else
            return false;
    }


    /**
     * This page decides if on adding app that overfills home page (and goes to next ones) new empty page is created
     */

    protected boolean createNewPageOnOverfill() {
        if (extraPageMode == EXTRA_PAGE_OVERFILL_ONLY || extraPageMode == EXTRA_PAGE_DRAG_AND_OVERFILL)
            return doCreateNewPage();
        else
            return false;
    }

    /**
     * Appends at most one empty page: while the last page-sized run of slots is still all
     * EmptyData, repeated calls add nothing and return false.
     */
    private boolean doCreateNewPage() {
        if (!hasExtraEmptyPage()) {
            // The page after the one holding the last index is the new page; the new slots are
            // appended to the end of the list, and the EmptyData values only record their
            // intended positions.
            int page = gridParams.getPageForPosition(getItemCount() - 1) + 1;
            int addingStart = gridParams.getFirstPositionOnPage(page);
            for (int i = 0; i < gridParams.getPageSize(); i++) {
                items.add(new EmptyData(addingStart + i));
            }
            notifyItemRangeInserted(addingStart, gridParams.getPageSize());
            Log.d(TAG, "doCreateNewPage: " + page);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Example with page size 20 and 60 items: deletingStart is 39 and deletingEnd 59, so indices
     * 59 down to 40 are removed and 20 removals are notified from 40. Removing from the highest
     * index down keeps each remaining index valid.
     */
    public boolean tryDeleteEmptyPage() {
        if (!hasExtraEmptyPage()) {
            return false;
        } else {
            int deletingStart = getItemCount() - 1 - gridParams.getPageSize();
            int deletingEnd = deletingStart + gridParams.getPageSize();
            for (int i = deletingEnd; i > deletingStart; i--) {
                items.remove(i);
            }
            notifyItemRangeRemoved(deletingStart + 1, gridParams.getPageSize());
            // Cached holders in the affected range drop their view reference so getHolder resolves
            // them again by position.
            for (CachedViewHolder cvh : getAllCachedViewHolders(new ArrayList<CachedViewHolder>())) {
                if (cvh.getItemPosition() >= deletingStart && cvh.getItemPosition() < deletingEnd) {
                    cvh.invalidateHolder();
                }
            }
            return true;
        }
    }

    /**
     * True only when there is more than one page's worth of slots and the last getPageSize()
     * entries are all EmptyData; for 40 items and page size 20 it checks indices 39 down to 20.
     */
    private boolean hasExtraEmptyPage() {
        if (getItemCount() > gridParams.getPageSize()) {
            int deletingStart = getItemCount() - 1 - gridParams.getPageSize();
            for (int i = deletingStart + gridParams.getPageSize(); i > deletingStart; i--) {
                if (!items.get(i).isEmptyData()) return false;
            }
            return true;
        } else return false;
    }

    /**
     * A null array leaves zero items; an empty array yields one page of EmptyData. Otherwise
     * SparseArray keys come in ascending order and never repeat, so after the gap filling each
     * value sits at the index equal to its key: keys {0, 3} give item, empty, empty, item.
     */
    private void changeDataSet(SparseArray<IconData> list) {
        if (this.items == null)
            this.items = new ArrayList<>();
        else
            this.items.clear();
        if (list == null)
            return;
        if (list.size() < 1) {
            for (int i = 0; i < gridParams.getPageSize(); i++) {
                this.items.add(new EmptyData(i));
            }
        } else {
            int lastAddedPosition = 0;
            for (int i = 0; i < list.size(); i++) {
                int position = list.keyAt(i);
                // Empty slots fill any gap before the item, so it lands in its saved slot, on its
                // own page.
                while (items.size() < position) {
                    items.add(new EmptyData(items.size()));
                }
                items.add(list.valueAt(i));
                lastAddedPosition = position;
            }
            // Pads from the last key so the final page is complete.
            fillPage(lastAddedPosition);

        }
    }

    private void fillPage(int startPosition) {
        // Example with page size 20: a last position of 23 gives 23 % 20 = 3 and a fill size of
        // 16, taking the list from 24 to 40 slots; a last position of 19 gives 0.
        int fillSize = gridParams.getPageSize() - 1 - startPosition % gridParams.getPageSize();
        if (fillSize == gridParams.getPageSize()) fillSize = 0;
        for (int i = 0; i < fillSize; i++) {
            items.add(new EmptyData(i));
        }
    }

    public IconData.IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id, so it is inflated directly and
        // createForViewType picks the holder class from the same value.
        final View v = LayoutInflater.from(context).inflate(viewType, parent, false);
        return createForViewType(v, viewType);

    }

    private IconData.IconViewHolder createForViewType(View view, int viewType) {
        IconData.IconViewHolder holder;
        switch (viewType) {
            case R.layout.recyclerview_app:
                holder = new AppData.AppViewHolder(view);
                break;
            case R.layout.recyclerview_folder:
                holder = new FolderData.FolderViewHolder(view);
                break;
            default:
                // Any layout id other than the app and folder layouts gets an empty-slot holder.
                holder = new EmptyData.EmptyViewHolder(view);
        }
        return holder;
    }

    public void onBindViewHolder(IconData.IconViewHolder holder, int position) {
        IconData item = items.get(position);
        holder.bind(this, item, position);
        // A full bind also applies the current edit-mode state, so a rebound holder never shows a
        // stale mode.
        holder.onEditModeUpdate(editModeManager, item);
    }


    public void onBindViewHolder(IconData.IconViewHolder holder, int position, List<Object> payloads) {
        // With no payload this is a full rebind; otherwise only the parts named by the payloads
        // are refreshed, and payloads of other types are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object o : payloads) {
                if (o instanceof UpdatePayload) {
                    holder.onUpdateBitmap((UpdatePayload) o, items.get(position));
                } else if (o instanceof EditModeManager) {
                    holder.onEditModeUpdate(editModeManager, items.get(position));
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(IconData.IconViewHolder holder) {
        activeViewHolders.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(IconData.IconViewHolder holder) {
        activeViewHolders.remove(holder);
    }

    @Override
    public void onViewRecycled(IconData.IconViewHolder holder) {
        // Lets the holder release its binding before the view is reused.
        holder.unbind();
    }

    Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Each item reports its own layout id, which onCreateViewHolder inflates.
        return items.get(position).getVIEWTYPE();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }


    /**
     * The actual click functionality, should decide architecture of the icon adapter click/long ects. //todo: maybe via listeners
     *
     * @param viewHolder the clicked view holder
     * @param actions    optional action; 0 uninstalls the app
     */


    void onClickViewHolder(IconData.IconViewHolder viewHolder, int... actions) {
        // In edit mode a plain click, with no actions, only ends edit mode and opens nothing.
        // Calls with actions fall through to the folder and app branches.
        if (editModeManager.isInEditMode() && actions.length < 1) {
            editModeManager.endEditMode();
        } else if (viewHolder.getItemViewType() == R.layout.recyclerview_folder) {
            showFolder(viewHolder);
        } else if (viewHolder.getItemViewType() == R.layout.recyclerview_app) {
            AppData app = (AppData) items.get(viewHolder.getAdapterPosition());
            if (actions.length < 1) {
                openApp(app);
            } else {
                // Actions other than CLICK_ACTION_UNINSTALL are ignored.
                if (actions[0] == AppData.CLICK_ACTION_UNINSTALL) {
                    uninstallApp(app);
                }
            }
        }
    }

    private void openApp(AppData app) {
        // Builds a launcher intent aimed at the exact package and activity-alias component.
        Intent intent = Intent.makeMainActivity(new ComponentName(app.getPackageName(), app.getActivityAlias()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "App is not installed.", Toast.LENGTH_SHORT).show();
        } finally {
            // Edit mode is ended whether the launch worked or failed.
            if (editModeManager.isInEditMode())
                editModeManager.endEditMode();
        }
    }

    private void uninstallApp(AppData app) {
        // ACTION_DELETE with a package: URI asks the system to uninstall the app; the grid itself
        // is not changed here.
        Uri packageUri = Uri.parse("package:" + app.getPackageName());
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        try {
            context.startActivity(uninstallIntent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    void onLongClickViewHolder(IconData.IconViewHolder viewHolder, int... actions) {
        // A long click on any holder, with any actions, only enters edit mode.
        editModeManager.startEditMode();
    }


    void internalMoveItem(int fromPosition, int toPosition) {
        // Adjacent swaps shift each item in between by one slot, so the list matches
        // notifyItemMoved. Example: from 2 to 5 swaps (2,3), (3,4) and (4,5); the item at 2 ends
        // at 5, and items at 3 to 5 move to 2 to 4.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // Cached positions follow the same shift: moving from 5 to 2 turns a cached 3 into 4, and
        // the cached 5 becomes 2. Each changed entry drops its holder so it is resolved again.
        for (CachedViewHolder cvh : getAllCachedViewHolders(new ArrayList<CachedViewHolder>())) {
            if (cvh.getItemPosition() < fromPosition && cvh.getItemPosition() >= toPosition) {
                cvh.itemPosition++;
                cvh.invalidateHolder();
            } else if (cvh.getItemPosition() > fromPosition && cvh.getItemPosition() <= toPosition) {
                cvh.itemPosition--;
                cvh.invalidateHolder();
            } else if (cvh.getItemPosition() == fromPosition) {
                cvh.itemPosition = toPosition;
                cvh.invalidateHolder();
            }
        }
    }


    /**
     * Fills the caller's list and returns it; the only cached holder this class adds is the open
     * folder.
     */
    ArrayList<CachedViewHolder> getAllCachedViewHolders(ArrayList<CachedViewHolder> cachedList) {
        if (mOpenedFolder != null)
            cachedList.add(mOpenedFolder);
        return cachedList;
    }


    //***********************************************************************************************
    //                      FOLDER STUFF
    //***********************************************************************************************


    void showFolder(IconData.IconViewHolder viewHolder) {
        // Nothing opens without a folder manager, which is null when this adapter itself shows a
        // folder's contents, or on an empty slot.
        if (folderManager == null || viewHolder.isEmptyViewHolder()) {
            Log.e(TAG, "showFolder (" + prefix + "): No folder manager attached or we're trying to open folder on blank space");
        } else {
            int srcPos = viewHolder.getAdapterPosition();
            // The source position is saved before the folder manager is called, so onFolderOpened
            // and onFolderClosed can find the slot again.
            mOpenedFolder = new CachedViewHolder(srcPos);
            if (viewHolder.getItemViewType() == R.layout.recyclerview_app) {
                // An app slot is handed over as AppData, so the folder manager receives a single
                // app rather than a folder.
                folderManager.showFolder((AppData) items.get(srcPos), getViewHoldersCenter(viewHolder));
            }
            if (viewHolder.getItemViewType() == R.layout.recyclerview_folder) {
                folderManager.showFolder((FolderData) items.get(srcPos), getViewHoldersCenter(viewHolder));
            }
        }
    }

    private PointF getViewHoldersCenter(IconData.IconViewHolder viewHolder) {
        // Uses the view's x and y, which include any translation, plus half its size
        // (integer-divided); a null holder gives (0, 0).
        return (viewHolder != null) ? new PointF(viewHolder.itemView.getX() + viewHolder.itemView.getWidth() / 2, viewHolder.itemView.getY() + viewHolder.itemView.getHeight() / 2) : new PointF(0,0);
    }



    /**
     * Searches from the start of the page holding position, up to that page's end or to the end of
     * the list; returns the first EmptyData index, or -1.
     */
    int findFirstEmptySlot(int position, boolean limitToPage) {
        int searchEnd;
        int pageStart = gridParams.getFirstPositionOnSamePage(position);
        if (limitToPage) {
            searchEnd = pageStart + gridParams.getPageSize();
        } else {
            searchEnd = getItemCount();
        }
        for (int i = pageStart; i < searchEnd; i++) {
            if (items.get(i).isEmptyData()) return i;
        }
        return -1;
    }

    /**
     * Walks back from position to its page start and returns the slot after the nearest non-empty
     * one. Example: page starts at 20, slots 20 to 22 are filled and 23 to 25 are empty, position
     * 25 gives 23. A filled position gives position + 1, and an all-empty stretch gives the page
     * start.
     */
    int findFirstEmptySlotPosition(int position) {
        int pageStart = gridParams.getFirstPositionOnSamePage(position);
        int startSearch = pageStart;
        for (int i = position; i >= pageStart; i--) {
            if (!items.get(i).isEmptyData()) {
                startSearch = i + 1;
                break;
            }
        }
        return startSearch;
    }


    @Override
    public ClipData onFolderOpened(long folderId, String folderName, List<IconData> thumbsList) {
        if (mOpenedFolder != null) {
            try {
                int srcPos = mOpenedFolder.getItemPosition();
                IconData src = items.get(srcPos);
                // Only an app slot is turned into a FolderData, which onFolderClosed later casts;
                // a slot that already holds a folder is left as it is.
                if (src.getVIEWTYPE() != R.layout.recyclerview_folder) {
                    FolderData f = new FolderData(folderId, folderName, thumbsList);
                    items.set(srcPos, f);
                    notifyItemChanged(srcPos);
                    mOpenedFolder.invalidateHolder();
                }
            } catch (Exception e) {
                // Any failure, such as a stale position, is logged and swallowed, and the method
                // returns null in every case.
                Log.e(TAG, "onFolderOpened(" + prefix + "): error opening the folder " + folderId);
            }
        }
        return null;
    }

    @Override
    public PointF onFolderClosingStarted(long folderId) {
        // getHolder may give null when the slot is off screen, and the center then falls back to
        // (0, 0).
        return mOpenedFolder == null ? null : getViewHoldersCenter(mOpenedFolder.getHolder());
    }

    @Override
    public void onFolderClosed(long folderId, String folderName, List<IconData> folderItems, ClipData clipData) {
        if (mOpenedFolder != null) {
            int srcPos = mOpenedFolder.getItemPosition();
            // The cast relies on onFolderOpened having stored a FolderData at this slot; an id
            // mismatch only logs a warning.
            FolderData f = (FolderData) items.get(srcPos);
            if (f.getItemId() != folderId)
                Log.w(TAG, "onFolderClosed: (" + prefix + "): Folder manager closed folder we don't have open!!?? we have " + f.getItemId() + " folder manger returned " + folderId);
            if (folderItems.size() > 1) {
                f.setAppDataList(folderItems);
                f.setFolderName(folderName);
                notifyItemChanged(srcPos);
            }
            if (folderItems.size() == 1) {
                // A single remaining app replaces the folder. On failure the method returns early
                // and mOpenedFolder stays set.
                try {
                    AppData app = (AppData) folderItems.get(0);
                    if (app == null) {
                        throw new NullPointerException("revertFolderToApp(" + prefix + "): folder " + srcPos + "is empty or has more than 1 app!!");
                    } else {
                        items.set(srcPos, app);
                        notifyItemChanged(srcPos);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "revertFolderToApp (" + prefix + "): Failed to revert folder to app");
                    return;
                }
            }
            if (folderItems.size() == 0) {
                // An emptied folder becomes EmptyData and moves to the end of its page, so the
                // later icons on that page shift back one slot; mOpenedFolder is still set here
                // and gets its position adjusted.
                items.set(srcPos, new EmptyData(getItemCount()));
                notifyItemChanged(srcPos);
                internalMoveItem(srcPos,gridParams.getLastPositionOnSamePage(srcPos));
                Log.w(TAG, "onFolderClosed(" + prefix + "): No items in the folder!");
            }
            mOpenedFolder = null;
        }
    }


    @Override
    public void onIconLoaded(long appId, int adapterPosition, Bitmap icon) {
        if (items == null) return;
        // The hinted position is kept only if it is in range and still holds this id; otherwise a
        // linear search is used. Example: the hint is 7 but the app now sits at 9, so 9 is
        // notified.
        adapterPosition = (adapterPosition < 0 || adapterPosition >= getItemCount() || !items.get(adapterPosition).hasItemId(appId)) ? findPositionOfItemWithId(appId) : adapterPosition;
        if (adapterPosition > -1) {
            // The UpdatePayload makes onBindViewHolder refresh only the icon bitmap.
            notifyItemChanged(adapterPosition, new UpdatePayload(true, icon, appId));
        }
    }

    @Override
    public void onIconUnloaded(long appId) {
        if (items == null) return;
        int pos = findPositionOfItemWithId(appId);
        if (pos > -1) {
            // Unloading sends loaded=false and no bitmap, again as a bitmap-only refresh.
            notifyItemChanged(pos, new UpdatePayload(false, null, appId));

        }
    }

    private int findPositionOfItemWithId(long appId) {
        // Returns the first slot whose hasItemId matches, or -1.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).hasItemId(appId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Add App that was newly installed, but only to main container adapter.
     * <p>
     * Uses the strategy of placing the app in position marked in app data, if there is something in se slot for some reason, it is not placed and a warning is issued.
     * If the position is out of limits then we check the extra page mode.
     * If extra page mode is off the app is dropped.
     * If it's on we create an extra page where all out of bounds apps are gathered
     *
     * @param appDatas the newly installed apps
     */

    @Override
    public void onAppInstalled(List<AppData.AppDataStatic> appDatas) {

        if (items == null) {
            return;
        }
        // Only the main container's adapter accepts installs; any other adapter throws.
        if (mContainerId != SQLConstants.CONTAINER_MAIN_ID) {
            throw new IllegalArgumentException("Only main container can handle app installation");
        }
        for (AppData.AppDataStatic appData : appDatas) {
            int pos = appData.getPosition();
            if (pos < 0) {
                Log.e(TAG, "onAppInstalled (" + prefix + "): package " + appData.getPackageName() + ", " + appData.getActivityAlias() + " has position -1");
                // A bad position stops processing of every later app in the list, not just this
                // one; an occupied slot, handled below, only skips this app.
                return;
            } else if (pos >= getItemCount() && !createNewPageOnOverfill()) {
                Log.e(TAG, "onAppInstalled (" + prefix + "): cannot create page for new item " + appData);
                return;
            } else if (items.get(pos).isEmptyData()) {
                items.set(pos, appData);
                notifyItemChanged(pos);
            } else {
                Log.e(TAG, "onAppInstalled (" + prefix + "): cannot put app on top of another " + appData + " -> " + String.valueOf(items.get(pos)));
            }
        }
    }

    /**
     * Delete app from the grid
     * There is a lot of analysis happening in here to determine what we can do.
     *
     * @param uninstallPayload the changes caused by the uninstallation
     */
    @Override
    public void onAppUninstalled(AppManager.UninstallPayload uninstallPayload) {
        // First we delete the app from folders because this may result in removal of folders
        if (folderManager != null) {
            // Folders that lost an app but survive receive their new contents in place.
            for (FolderData.FolderDataStatic f : uninstallPayload.getUpdatedContainers()) {
                int pos = getAppHost(f);
                if (pos >= 0) {
                    FolderData target = (FolderData) items.get(pos);
                    target.setAppDataList(f.getIconDataList());
                    notifyItemChanged(pos);

                }
            }
            // we collect the positions of folders that were removed, and update the rest
            TreeSet<Integer> destroyedPositions = new TreeSet<>();
            for (FolderData.FolderDataStatic f : uninstallPayload.getDestroyedContainers()) {
                int pos = getAppHost(f);
                if (pos >= 0) {
                    destroyedPositions.add(pos);
                }
            }
            for (AppData.AppDataStatic app : uninstallPayload.getExposedDatas()) {
                int pos = getAppHost(app);
                if (pos >= 0) {
                    // An app exposed at a destroyed folder's slot takes that slot, and the
                    // position is removed from the set so it is not emptied afterwards.
                    destroyedPositions.remove(pos);
                    items.set(pos, app);
                    notifyItemChanged(pos);
                }
            }
            // Each destroyed folder slot is cleared and moved to the end of its page, the last one
            // first, so the moves never shift a position still to be cleared.
            for (Integer i : destroyedPositions.descendingSet()) {
                items.set(i, new EmptyData(getItemCount()));
                notifyItemChanged(i);
                internalMoveItem(i,gridParams.getLastPositionOnSamePage(i));
            }
        }
        // Then we delete the rest
        for (AppData.AppDataStatic appData : uninstallPayload.getAppDatas()) {
            // Each uninstalled app still hosted here becomes EmptyData and moves to its page end;
            // with page 20 to 39, clearing 25 moves the empty slot to 39 and 26 to 39 shift to 25
            // to 38.
            int pos = getAppHost(appData);
            if (pos >= 0) {
                items.set(pos, new EmptyData(getItemCount()));
                notifyItemChanged(pos);
                internalMoveItem(pos,gridParams.getLastPositionOnSamePage(pos));
            }
        }
    }

    @Override
    public void onAppUpdated(List<AppData.AppDataStatic> appDatas) {
        for (AppData.AppDataStatic appData : appDatas) {
            int pos = getAppHost(appData);
            // An app this adapter does not host is skipped; the rest of the list is still updated.
            if (pos < 0) {
                continue;
            }
            IconData target = items.get(pos);
            if (target.getVIEWTYPE() == R.layout.recyclerview_folder) {
                // A folder holding the app applies the update itself; on success a payload with no
                // bitmap and loaded=true triggers a bitmap-only refresh.
                if (!((FolderData) target).updateApp(appData)) {
                    Log.w(TAG, "onAppUpdated (" + prefix + "): folder denied update of " + appData);
                } else {
                    notifyItemChanged(pos, new UpdatePayload(true, null, appData.getItemId()));
                }
            } else if (target.getVIEWTYPE() == R.layout.recyclerview_app) {
                // A top-level app slot gets the new data object and a full rebind; an update that
                // maps to any other view type is ignored.
                items.set(pos, appData);
                notifyItemChanged(pos);
            }
        }
    }

    public void onAppsRotated(float angle) {
        // Only attached holders are rotated.
        for (IconData.IconViewHolder vh : activeViewHolders) {
            vh.onRotated(angle);
        }
    }

    /**
     * Returns the slot that holds this item, or -1. With a folder manager the stored position is
     * ignored and the item is found by id. Without one the stored position is used, and data that
     * names a container (id >= 0) is rejected when this adapter's container id is negative.
     * Example: stored position 4 but the item now at 6 gives 6 in the first case and -1 in the
     * second.
     */
    private int getAppHost(IconData.StaticData appData) {
        if (items == null) return -1;
        int pos = appData.getPosition();
        if (folderManager != null) {
            pos = findPositionOfItemWithId(appData.getItemId());
        } else {
            if (appData.getContainerId() >= 0 && mContainerId < 0) {
                return -1;
            }
        }
        // The slot must be in range, non-empty and hold the same id.
        if (pos < 0 || pos >= getItemCount() || items.get(pos).isEmptyData() || !items.get(pos).hasItemId(appData.getItemId())) {
            return -1;
        }
        return pos;
    }




    /**
     * Partial-bind payload that holders apply through onUpdateBitmap; the bitmap is null for
     * unloads and for app updates.
     */
    class UpdatePayload {
        private final boolean loaded;
        private final Bitmap bitmap;
        private final long itemId;

        UpdatePayload(boolean loaded, @Nullable Bitmap bitmap, long itemId) {
            this.loaded = loaded;
            this.bitmap = bitmap;
            this.itemId = itemId;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public long getItemId() {
            return itemId;
        }
    }

    /**
     * Stores the viewholder who's position we want to store
     */
    class CachedViewHolder {
        int itemPosition;
        IconData.IconViewHolder holder;

        CachedViewHolder(IconData.IconViewHolder holder) {
            this.holder = holder;
            // Captures the holder's adapter position at construction, which can be -1 if the
            // holder is not bound.
            this.itemPosition = holder.getAdapterPosition();
        }

        CachedViewHolder(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        IconData.IconViewHolder getHolder() {
            // A missing holder, or one whose adapter position is -1, triggers a scan of attached
            // holders for one bound at itemPosition; the match is cached, otherwise null is
            // returned.
            if (holder == null || holder.getAdapterPosition() <= -1) {
                for (IconData.IconViewHolder vh : activeViewHolders) {
                    if (vh.getAdapterPosition() == itemPosition) {
                        holder = vh;
                        return holder;
                    }
                }
                invalidateHolder();
                return null;
            } else {
                return holder;
            }
        }

        int getItemPosition() {
            return itemPosition;
        }

        void invalidateHolder() {
            this.holder = null;
        }

        /**
         * An overload rather than an override of Object.equals; it compares only the stored
         * position with the holder's current adapter position.
         */
        boolean equals(IconData.IconViewHolder holder) {
            return this.itemPosition == holder.getAdapterPosition();
        }

        boolean isBound() {
            // Can cache a holder as a side effect, through getHolder.
            return getHolder() != null;
        }
    }
}
