/*
 * Adds drag-and-drop rearranging to the icon grid adapter. A long click replaces the source slot
 * with an EmptyData placeholder, starts a platform drag that carries the item's ClipData, and
 * detaches the item from its container in the database. onDrag sends location events to
 * DragDetector, which hit-tests the active holders; after a timed hold on one side of a holder it
 * moves the empty space (lastSpace) or opens a folder. On drop, the clip is rebuilt into IconData
 * and written into an empty slot on the target page; if the drag ends without success, the pending
 * startClipData is put back into the grid. draggedOverHolder, lastSpace and startClipData are
 * shared by all these paths, and cleanUpAfterDragEvent resets them together and saves the
 * container.
 */
package com.caldano.pagersnappyrecyclerview.recycler.adapter;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.AppManager;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.SQLConstants;
import com.caldano.pagersnappyrecyclerview.recycler.EditModeManager;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.touch.TimedDirectionHandler;
import com.caldano.pagersnappyrecyclerview.ui.view.FolderManager;

import java.util.ArrayList;
import java.util.List;

public class IconAdapterDraggable extends IconAdapterBase implements View.OnDragListener {
    private static final String TAG = "IconAdapterDrag";

    /**
     * Clip of a drag started here or handed back by a closed folder; while it is non-null an item
     * is still owed a slot, and setClipData refuses to replace it.
     */
    private ClipData startClipData;
    //The holder currently dragged over
    private CachedViewHolder draggedOverHolder;
    //Where the actual empty space is located
    private CachedViewHolder lastSpace;
    /**
     * Drop coordinates keyed by adapter position, used once when that position's view attaches so
     * the dropped icon can animate in from where the drag was released.
     */
    private SparseArray<PointF> bindOffsets = new SparseArray<>();
    /**
     * Starts with the two-half hit checker; setup switches it to the three-zone checker when a
     * folder manager exists.
     */
    private DragDetector mDragDetector = new DragDetector();

    public IconAdapterDraggable(Context context, @NonNull RecyclerGridParams gridParams, int extraPageMode) {
        super(context, gridParams, extraPageMode);
    }

    @Override
    public void onViewAttachedToWindow(IconData.IconViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A holder for the dragged-over position that is attached again is a fresh instance, so
        // the highlight is reapplied and the caches are pointed at the new holder.
        if (draggedOverHolder != null && holder.getAdapterPosition() == draggedOverHolder.getItemPosition()) {
            onDragEnteredViewHolder(holder);
            draggedOverHolder = new CachedViewHolder(holder);
            if (holder.isEmptyViewHolder()) {
                lastSpace = draggedOverHolder;
            }
        }
        int position = holder.getAdapterPosition();
        if (bindOffsets.indexOfKey(position) > -1) {
            final PointF offsets = bindOffsets.get(position);
            bindOffsets.remove(position);
            final View holderRoot = holder.itemView;
            // Posted so the view already has its laid-out position and size when the offset is
            // computed.
            holderRoot.post(new Runnable() {
                @Override
                public void run() {
                    // Places the view's centre on the drop point; for a drop x of 300 and a view
                    // at x 200 with width 100, the translation is 50, which puts the centre at 300
                    // before it animates back to 0.
                    holderRoot.setTranslationX(offsets.x - holderRoot.getX() - holderRoot.getWidth() / 2);
                    holderRoot.setTranslationY(offsets.y - holderRoot.getY() - holderRoot.getHeight() / 2);
                    holderRoot.animate().translationX(0).translationY(0).setInterpolator(new LinearOutSlowInInterpolator());
                }
            });
        }
    }

    @Override
    public void onViewDetachedFromWindow(IconData.IconViewHolder holder) {
        // Ends the highlight on a leaving dragged-over holder and invalidates the cached reference
        // before the base class detaches it.
        if (draggedOverHolder != null && draggedOverHolder.equals(holder)) {
            holder.onDraggedOverEnded();
            draggedOverHolder.invalidateHolder();
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void setup(AppManager appManager, EditModeManager editModeManager, @Nullable FolderManager folderManager) {
        super.setup(appManager, editModeManager, folderManager);
        // A folder manager enables the three-zone checker, whose centre zone opens folders.
        if (folderManager != null) {
            mDragDetector.hitChecker = new HitCheckerWithFolder();
        }
    }

    @Override
    void onLongClickViewHolder(IconData.IconViewHolder viewHolder, int... actions) {
        // In edit mode the base long-click handling is skipped, but a drag still starts below.
        if (!editModeManager.isInEditMode()) {
            super.onLongClickViewHolder(viewHolder, actions);
        }
        final int pos = viewHolder.getAdapterPosition();
        // Empty placeholders can't be dragged.
        if (!viewHolder.isEmptyViewHolder()) {
            final IconData sourceData = items.get(pos);
            // The placeholder keeps the dragged item's id.
            IconData blankSpace = new EmptyData(sourceData.getItemId());
            startClipData = viewHolder.startDragAndDrop(sourceData);
            //startClipData is null when the drag couldn't be started
            if (startClipData == null) {
                Log.w(TAG, "onLongClickViewHolder (" + prefix + "): Failed to start a drag!!");
            } else {
                // The slot is only swapped once the drag has really started; the placeholder
                // becomes both the hovered holder and the gap, so the gap begins where the icon
                // was.
                items.set(pos, blankSpace);
                notifyItemChanged(pos);
                draggedOverHolder = new CachedViewHolder(viewHolder);
                lastSpace = draggedOverHolder;
                //Clear id from database immediately, if the drag fails,
                // it can be restored in onRestoreFailedDragEvent()
                appManager.getSqlInstance().detachItemFromContainer(sourceData.getItemId());
                // While a folder is dragged the two-half checker is used, so there is no centre
                // zone that could open a folder.
                if (folderManager != null && sourceData.getVIEWTYPE() == R.layout.recyclerview_folder) {
                    mDragDetector.hitChecker = new HitCheckerOnlySwap();
                }
            }
        }
    }

    /**
     * Hands the pending clip data over when the folder is opened
     */
    @Override
    public ClipData onFolderOpened(long folderId, String folderName, List<IconData> thumbsList) {
        super.onFolderOpened(folderId, folderName, thumbsList);
        // Clearing the clip here keeps this adapter from also restoring it when the drag ends,
        // since the opened folder now owns it.
        return getAndClearClipData();
    }

    @Override
    public void onFolderClosed(long folderId, String folderName, List<IconData> folderItems, ClipData clipData) {
        // The folder hands back its pending clip, possibly null; the opened folder becomes the
        // dragged-over holder so a later drop targets its page.
        startClipData = clipData;
        if (mOpenedFolder != null) {
            draggedOverHolder = mOpenedFolder;
        }
        if (folderItems != null) {
            super.onFolderClosed(folderId, folderName, folderItems, clipData);
        }
        // Sends the gap to the end of its page now that the folder has closed.
        abandonLastSpace();
    }

    void onDragEventEnded(DragEvent event) {
        // Must run before cleanup, because cleanup nulls lastSpace.
        abandonLastSpace();
        cleanUpAfterDragEvent();
    }

    /**
     * Picks the drop slot: the gap if one exists; otherwise the page of the hovered holder, with
     * one extra hit check at the drop point if nothing is hovered; failing that, position 0 when
     * all items fit on one page. Returns true only when a slot was filled.
     */
    private boolean onDragDropped(DragEvent event) {
        boolean result = false;
        int dropPos = -1;
        int pagePos = -1;
        if (lastSpace != null) {
            dropPos = lastSpace.getItemPosition();
        }
        if (draggedOverHolder == null) {
            mDragDetector.onDragged(event);
        }
        if (draggedOverHolder != null) {
            pagePos = draggedOverHolder.getItemPosition();
        } else if (items.size() <= gridParams.getPageSize()) {
            //Fall back to the first position
            pagePos = 0;
        }
        if (dropPos >= 0 || pagePos >= 0) {
            // Without a gap, or with a gap on another page than the hovered holder, the drop goes
            // to the last slot of the hovered page; with page size 20, a gap at 5 and a hover at
            // 25, dropPos becomes 39 and a space is forced there.
            if (dropPos < 0 || pagePos > -1 && !gridParams.areOnTheSamePage(dropPos, pagePos)) {
                dropPos = gridParams.getLastPositionOnSamePage(pagePos);
                forceCreateEmptySpaceOnPositionsPage(dropPos);
            }
            dropPos = doDropOnIndex(event.getClipData(), dropPos);
            if (dropPos > -1) {
                // Saved for the slide-in animation in onViewAttachedToWindow.
                bindOffsets.put(dropPos, new PointF(event.getX(), event.getY()));
            }
            if (dropPos > -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Writes the item rebuilt from the clip into an empty slot at or found from pos, and returns
     * that slot, or -1 when nothing was placed.
     */
    private int doDropOnIndex(ClipData clipdata, int pos) {
        int slot = -1;
        if (clipdata != null && pos >= 0) {
            // An occupied target uses findFirstEmptySlot and an empty one uses
            // findFirstEmptySlotPosition; a negative result from either means no slot, and nothing
            // is written.
            if (!items.get(pos).isEmptyData()) {
                slot = findFirstEmptySlot(pos, true);
            } else {
                slot = findFirstEmptySlotPosition(pos);
            }
            if (slot >= 0) {
                IconData restoredData = IconDataFactory.fromClipData(appManager.getSqlInstance(), clipdata);
                if (restoredData == null) {
                    //We can get here if the drag was happening during the app being uninstalled.
                    Toast.makeText(getContext(), "App was uninstalled during drag event.", Toast.LENGTH_SHORT).show();
                    // The gap is dropped and -1 is returned, so the drop counts as failed.
                    lastSpace = null;
                    slot = -1;
                } else if (folderManager == null && restoredData.getVIEWTYPE() == R.layout.recyclerview_folder) {
                    //Folders can't be dropped without a folder manager
                    slot = -1;
                } else {
                    items.set(slot, restoredData);
                    notifyItemChanged(slot);
                    // The gap has been filled, so it is no longer tracked.
                    lastSpace = null;
                }
            }
        }
        return slot;
    }

    /**
     * The event is supposed to end, but has failed - restore the content
     */
    private boolean onRestoreFailedDragEvent() {
        // Scan position comes from the gap, else the hovered holder, else the last slot of the
        // first page (19 for a page size of 20).
        boolean result = true;
        int scanPos;
        if (lastSpace != null) {
            scanPos = lastSpace.getItemPosition();
        } else if (draggedOverHolder != null) {
            scanPos = draggedOverHolder.getItemPosition();
        } else {
            //Last position of the first page
            scanPos = gridParams.getPageSize() - 1;
        }
        if (lastSpace == null) {
            // Without a gap, one is moved to the end of that page first, so doDropOnIndex has an
            // empty slot to fill.
            forceCreateEmptySpaceOnPositionsPage(scanPos);
        }
        if (doDropOnIndex(startClipData, scanPos) > -1) {
            // Cleared only on success; on failure the clip is kept, so forceRestoreClipData can
            // try again.
            startClipData = null;
            Log.d(TAG, "onRestoreFailedDragEvent (" + prefix + "): " + "restored drag in " + mContainerId);
        } else {
            Log.d(TAG, "onRestoreFailedDragEvent (" + prefix + "): "
                    + "Failed to restore drag " + startClipData.describeContents() + "in " + mContainerId + " : " + String.valueOf(items.get(0)) + ", " + String.valueOf(items.get(1)));
            result = false;
        }
        return result;
    }

    //Moves an empty space to the last position of the page containing pos
    private void forceCreateEmptySpaceOnPositionsPage(int pos) {
        // moveItem pulls the gap into this position, so the page ends with an empty slot.
        int newSpace = gridParams.getLastPositionOnSamePage(pos);
        moveItem(newSpace);
    }

    private void onDragEnteredViewHolder(IconData.IconViewHolder holder) {
        if (holder == null) {
            Log.e(TAG, "onDragEnteredViewHolder (" + prefix + "): " + "Missing viewholder on drag!");
        } else {
            // The previous highlight is only ended when its holder is still bound.
            if (draggedOverHolder != null) {
                //Ignore repeated entries over the same holder
                if (draggedOverHolder.equals(holder)) {
                    return;
                } else if (draggedOverHolder.isBound()) {
                    draggedOverHolder.getHolder().onDraggedOverEnded();
                }
            }
            // The first empty holder entered becomes the gap if none is tracked yet.
            if (lastSpace == null && holder.isEmptyViewHolder()) {
                lastSpace = new CachedViewHolder(holder);
            }
            draggedOverHolder = new CachedViewHolder(holder);
            holder.onDraggedOver();
        }
    }

    /**
     * Moves the gap to movePos by shifting items with internalMoveItem, and returns true when a
     * move happened; an equal old and new position returns false with no log.
     */
    private boolean moveItem(int movePos) {
        boolean result = false;
        int posOld;
        if (lastSpace != null) {
            posOld = lastSpace.getItemPosition();
        } else {
            // With no tracked gap, an empty slot is looked up from the target.
            posOld = findFirstEmptySlot(movePos, true);
        }
        int posY = movePos;
        if (movePos >= 0 && posOld != posY) {
            // When no gap was found, or it lies on another page, the old gap is parked at the end
            // of its own page (unless it already sits on the target) and a free slot is searched
            // on the target's page.
            if (posOld < 0 || !gridParams.areOnTheSamePage(posOld, posY)) {
                if (lastSpace != null && lastSpace.getItemPosition() != posY) {
                    abandonLastSpace();
                }
                posOld = findFirstEmptySlot(posY, false);
                if (posOld < 0) {
                    // With no free slot, a new page is added and its first position becomes the
                    // gap: after growing from 40 to 60 items with page size 20, posOld is 40. If
                    // no page can be added, the gap is dropped and false is returned.
                    if (!createNewPageOnOverfill()) {
                        lastSpace = null;
                        return result;
                    } else {
                        posOld = getItemCount() - gridParams.getPageSize();
                    }
                }
                lastSpace = new CachedViewHolder(posOld);
            }
            internalMoveItem(posOld, posY);
            if (lastSpace != null && lastSpace.isBound()) {
                // Ends any highlight left on the holder that now sits at the gap.
                lastSpace.getHolder().onDraggedOverEnded();
            }
            result = true;
        } else if (movePos < 0) {
            Log.w(TAG, "moveItem (" + prefix + "): " + "Failed to move item: one of the positions is invalid: old:" + posOld + " new:" + posY);
        }
        return result;
    }

    public void clearDraggedOverView() {
        //Only end the highlight, draggedOverHolder itself is kept
        if (draggedOverHolder != null && draggedOverHolder.isBound()) {
            draggedOverHolder.getHolder().onDraggedOverEnded();
        }
        //Clear DragDetector
        mDragDetector.cleanUp();
    }

    private void cleanUpAfterDragEvent() {
        // The timer is stopped through the detector, so no delayed move fires after the drag.
        clearDraggedOverView();
        draggedOverHolder = null;
        startClipData = null;
        lastSpace = null;
        //Restore the hitchecker
        if (folderManager != null) {
            mDragDetector.hitChecker = new HitCheckerWithFolder();
        }
        // Only saves a non-empty grid whose container id is above CONTAINER_NONE.
        if (getItemCount() > 0 && mContainerId > SQLConstants.CONTAINER_NONE) {
            appManager.getSqlInstance().saveContainersContent(mContainerId, items, null);
        }
    }

    /**
     * Moves the lastSpace to the last position of its page.
     */
    private void abandonLastSpace() {
        // Only runs for a gap inside the item range.
        if (lastSpace != null) {
            if (lastSpace.getItemPosition() >= 0 && lastSpace.getItemPosition() < getItemCount()) {
                // Last index of the gap's page: a gap at 23 with page size 20 is on page 1, giving
                // 39.
                int lastPosOnLastSpacesPage = (gridParams.getPageForPosition(lastSpace.getItemPosition()) + 1)
                        * gridParams.getPageSize() - 1;
                // Skipped when that page is not filled with items, for example with only 30 items.
                if (lastPosOnLastSpacesPage < getItemCount()) {
                    internalMoveItem(lastSpace.getItemPosition(), lastPosOnLastSpacesPage);
                }
            }
        }
    }

    /**
     * Will ensure there isn't a IconData in progress!
     *
     * @param clipData ClipData that can be unflattened to a IconData
     * @return Was the clipData successfully set?
     */
    public boolean setClipData(ClipData clipData) {
        if (startClipData != null) {
            return false;
        }
        startClipData = clipData;
        return true;
    }

    /**
     * Will ensure that startClipData is nullified after returning, even if it's null
     *
     * @return The startClipData var before it is cleared
     */
    public ClipData getAndClearClipData() {
        ClipData clip = startClipData;
        startClipData = null;
        return clip;
    }

    /**
     * Restores a pending drag, if there is one
     */
    public boolean forceRestoreClipData() {
        // Returns false when no clip is pending.
        return startClipData != null ? onRestoreFailedDragEvent() : false;
    }

    @Override
    ArrayList<CachedViewHolder> getAllCachedViewHolders(ArrayList<CachedViewHolder> cachedList) {
        // Each drag cache is added to the list before the base class adds its own.
        if (lastSpace != null) {
            cachedList.add(lastSpace);
        }
        if (draggedOverHolder != null) {
            cachedList.add(draggedOverHolder);
        }
        if (mDragDetector.holder != null) {
            cachedList.add(mDragDetector.holder);
        }
        return super.getAllCachedViewHolders(cachedList);
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        boolean result = false;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only drags whose clip label matches are accepted; returning true keeps this view
                // receiving the drag's events.
                if (IconData.validateDragEvent(dragEvent)) {
                    result = true;
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Returns whether the pointer is over an active holder.
                result = mDragDetector.onDragged(dragEvent);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                // Stops the highlight and the hold timer, but keeps draggedOverHolder and
                // lastSpace for the drop.
                clearDraggedOverView();
                break;
            case DragEvent.ACTION_DROP:
                result = onDragDropped(dragEvent);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // A false result means no view took the drop, so a clip that is still pending is
                // put back into the grid.
                if (!dragEvent.getResult()) {
                    //startClipData can be cleared, if it gets restored on a child's ACTION_DRAG_ENDED event.
                    if(startClipData != null) {
                        onRestoreFailedDragEvent();
                    }
                }
                // Cleanup runs whether or not the drop succeeded.
                onDragEventEnded(dragEvent);
                break;
        }
        return result;
    }

    /**
     * Tracks the holder under the pointer and gives its side to TimedDirectionHandler, which calls
     * onDelayedDirectionHold after the pointer has stayed on one side.
     */
    private class DragDetector implements TimedDirectionHandler.TimedDirectionCallback {
        private CachedViewHolder holder;
        private TimedDirectionHandler directionHandler = new TimedDirectionHandler(this);
        private HitChecker hitChecker = new HitCheckerOnlySwap();

        /**
         * The first active holder that contains the point wins; if none does, the highlight and
         * the timer are cleared and false is returned.
         */
        boolean onDragged(DragEvent e) {
            for (IconData.IconViewHolder vh : activeViewHolders) {
                if (hitCheck(vh, e)) {
                    if (draggedOverHolder == null || !draggedOverHolder.equals(vh)) {
                        onDragEnteredViewHolder(vh);
                    }
                    return true;
                }
            }
            clearDraggedOverView();
            return false;
        }

        boolean hitCheck(IconData.IconViewHolder vh, DragEvent e) {
            //Use boundaries
            PointF point = new PointF(e.getX(), e.getY());
            Rect hitRect = new Rect();
            vh.itemView.getHitRect(hitRect);
            // Bounds are inclusive on all four edges.
            if (hitRect.left <= point.x && hitRect.right >= point.x
                    && hitRect.top <= point.y && hitRect.bottom >= point.y) {
                // A new holder ends the previous highlight and restarts the timer; the same holder
                // keeps its running timer.
                if (holder == null) {
                    holder = new CachedViewHolder(vh);
                } else if (!holder.equals(vh)) {
                    if (holder.isBound()) {
                        holder.getHolder().onDraggedOverEnded();
                    }
                    holder = new CachedViewHolder(vh);
                    directionHandler.stopHandler();
                }
                int side = hitChecker.checkSide(point, hitRect);
                // The side is updated on every location event, so moving within a holder changes
                // the pending action.
                directionHandler.setDirection(side);
                return true;
            }
            return false;
        }

        /**
         * Pulls the gap into the hovered holder's position, shifting the icons in between.
         */
        private void doLeftDragAction() {
            if (holder.isBound()) {
                if (moveItem(holder.getHolder().getAdapterPosition())) {
                    if (holder.isBound()) {
                        holder.getHolder().onDraggedOverEnded();
                    }
                }
            }
        }

        private void doCenterDragAction() {
            if (folderManager == null) {
                Log.e(TAG, "doCenterDragAction (" + prefix + "): " + "No folder manager - how did we manage to get here?");
            }
            // The centre on an empty slot acts as a move; on an icon it opens a folder. A holder
            // scrolled away and unbound meanwhile does neither.
            if (!holder.isBound()) {
                return;
            }
            if (holder.getHolder().isEmptyViewHolder()) {
                doLeftDragAction();
            } else {
                showFolder(holder.getHolder());
            }
        }

        /**
         * Pulls the gap into the position right after the hovered holder, only when that holder is
         * active.
         */
        private void doRightDragAction() {
            for (IconData.IconViewHolder vh : activeViewHolders) {
                if (vh.getAdapterPosition() == holder.getItemPosition() + 1) {
                    if (moveItem(vh.getAdapterPosition())) {
                        if (holder.isBound()) {
                            holder.getHolder().onDraggedOverEnded();
                        }
                    }
                    break;
                }
            }
        }

        private void cleanUp() {
            directionHandler.stopHandler();
            holder = null;
        }

        @Override
        public void onDelayedDirectionHold(int direction) {
            // The direction values match the hit checkers.
            switch (direction) {
                case TimedDirectionHandler.SIDE_NONE:
                    Log.e(TAG, "DraggedOverHelper: drag run: runnable should not fire with SIDE_NONE");
                    break;
                case TimedDirectionHandler.SIDE_LEFT:
                    doLeftDragAction();
                    break;
                case TimedDirectionHandler.SIDE_CENTER:
                    doCenterDragAction();
                    break;
                case TimedDirectionHandler.SIDE_RIGHT:
                    doRightDragAction();
                    break;
                default:
                    break;
            }
        }
    }

    private abstract class HitChecker {
        abstract int checkSide(PointF point, Rect hitRect);
    }

    /**
     * Splits the hit rect into a left and right half.
     */
    private class HitCheckerOnlySwap extends HitChecker {
        @Override
        int checkSide(PointF point, Rect hitRect) {
            // Halves: for left 0 and width 90, x under 45 gives SIDE_LEFT, else SIDE_RIGHT.
            return point.x < hitRect.left + hitRect.width() / 2 ? TimedDirectionHandler.SIDE_LEFT : TimedDirectionHandler.SIDE_RIGHT;
        }
    }

    /**
     * Splits the hit rect into thirds: left, centre which opens a folder, and right.
     */
    private class HitCheckerWithFolder extends HitChecker {
        @Override
        int checkSide(PointF point, Rect hitRect) {
            // Thirds by width: for left 0 and width 90, x under 30 gives SIDE_LEFT, under 60 gives
            // SIDE_CENTER, else SIDE_RIGHT.
            return point.x < hitRect.left + hitRect.width() / 3 ? TimedDirectionHandler.SIDE_LEFT
                    : point.x < hitRect.right - hitRect.width() / 3 ? TimedDirectionHandler.SIDE_CENTER
                    : TimedDirectionHandler.SIDE_RIGHT;
        }
    }
}
