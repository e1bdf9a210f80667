/*
 * Turns a RecyclerView into a horizontally paged grid whose page arithmetic comes from
 * RecyclerGridParams. Flings, touch releases and drag events all end up in scrollPageBy. It posts
 * a runnable that updates currentPage, scrolls to a position on the target page and reports the
 * one-based page number to the PagingListener. Snapping reads the current page's pixel offset from
 * the calculator chosen in setLayoutManager. Grid params must be set through setupGrid or
 * setupGridLite before any page scroll, and dragging works only with an IconAdapterDraggable.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.PagingListener;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconAdapterDraggable;
import com.caldano.pagersnappyrecyclerview.touch.TimedDirectionHandler;
import com.caldano.pagersnappyrecyclerview.touch.TouchEndGestureListener;

/**
 * Recycler view that provides smooth paging, equivalent to that of a ViewPager.
 */

public class PagingRecyclerView extends RecyclerView {

    private static final String TAG = PagingRecyclerView.class.getSimpleName();

    /**
     * Edge zones for drag paging are getWidth()/12 wide on each side; with a 1200 px wide view, x
     * below 100 or above 1100 counts as an edge.
     */
    private static final int PAGE_DRAG_FLING_CONST = 12;
    /**
     * Page deltas for scrollPageBy: UP moves to the next page (+1), DOWN to the previous one (-1).
     */
    private static final int DRAG_PAGE_UP = 1;
    private static final int DRAG_PAGE_DOWN = -1;


    public static final int DRAG_PAGE_TOGGLE_TIME_MS = 500;

    private RecyclerGridParams gridParams;
    private IconAdapterDraggable adapter;
    private int currentPage;
    /**
     * Page where the last idle, aligned scroll stopped; onScrollStateChanged compares it with
     * currentPage to detect leaving the last page.
     */
    private int previousPage = 0;
    private PagingDragListener mOnDragListener;
    private onRecyclerSingleTap singleTapListener;

    private PagingRecyclerViewOffsetCalculator mOffsetCalculator;

    private PagingListener pagingListener;


    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores gridParams before init runs, because init reads it to size the view caches.
     */
    public void setupGrid(@NonNull RecyclerGridParams gridParams) {
        this.gridParams = gridParams;
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        setLayoutManager(new PageGridLayoutManager(gridParams, padding, true));
        init();
    }

    /**
     * Skips init's cache and pool sizing and uses a low-quality drawing cache instead, but
     * installs the same touch handling.
     */
    public void setupGridLite(@NonNull RecyclerGridParams gridParams) {
        this.gridParams = gridParams;
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.recycler_page_padding);
        setLayoutManager(new PageGridLayoutManager(gridParams, padding, true));

        setHasFixedSize(true);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

        OnTouchListener simpleTouch = TouchEndGestureListener.createOnTouchListener(getContext(), mOnTouchListener);
        setOnTouchListener(simpleTouch);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // A layout manager that can measure page offsets itself is used for that; otherwise
        // DefaultOffsetCalculator works them out from child view positions.
        if (layout instanceof PagingRecyclerViewOffsetCalculator) {
            mOffsetCalculator = (PagingRecyclerViewOffsetCalculator) layout;
        } else {
            mOffsetCalculator = new DefaultOffsetCalculator();
        }
        super.setLayoutManager(layout);
    }

    public void setPagingListener(PagingListener pagingListener){
        this.pagingListener = pagingListener;
    }

    /**
     * Jumps without animation and resets both page trackers so onScrollStateChanged starts fresh;
     * the adapter must be set.
     */
    public void scrollToZero() {
        adapter.tryDeleteEmptyPage();
        scrollToPosition(0);
        currentPage = 0;
        previousPage = 0;
        if (pagingListener != null) {
            pagingListener.setPageNumber(currentPage + 1);
        }
    }

    /**
     * The delta is taken now but added to currentPage only when the posted runnable runs.
     */
    public void scrollSmoothToPage(int page) {
        scrollPageBy(page - getCurrentPage(), true);
    }

    public void scrollToPage(int page) {
        scrollPageBy(page - getCurrentPage(), false);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Only an IconAdapterDraggable gets a drag listener; any other adapter leaves adapter
        // null, so getPageCount reports 1 and delegateDragEvent returns false.
        if (adapter instanceof IconAdapterDraggable) {
            this.adapter = (IconAdapterDraggable) adapter;
            mOnDragListener = new PagingDragListener();
            setOnDragListener(mOnDragListener);
        } else {
            this.adapter = null;
            mOnDragListener = null;
            setOnDragListener(null);
            Log.w(TAG, "setAdapter: adapter is not an instance of IconAdapter. Dragging will not be supported.");
        }
        super.setAdapter(adapter);
    }

    /**
     * Fails at once without grid params; the actual move runs later on the view's message queue.
     */
    private void scrollPageBy(final int pageDelta, final boolean smooth) {
        if (gridParams == null) {
            throw new IllegalStateException("Should have grid params set!");
        }
        post(new Runnable() {
            @Override
            public void run() {

                int newPage = currentPage + pageDelta;
                // A target outside 0..getPageCount()-1 keeps the current page, so the call scrolls
                // back onto it, as a delta of 0 does when snapping.
                if (newPage >= 0 && newPage < getPageCount()) {
                    currentPage = newPage;
                } else {
                    newPage = currentPage;
                }

                int pos;
                // Moving back targets the page's last position, otherwise its first; with pageSize
                // 20, going from page 2 to 1 gives (1+1)*20-1 = 39, going forward to page 3 gives
                // 60.
                if (pageDelta < 0 && newPage >= 0) {
                    pos = ((newPage + 1) * gridParams.getPageSize()) - 1;
                } else {
                    pos = newPage * gridParams.getPageSize();
                }
                if (smooth) {
                    smoothScrollToPosition(pos);
                } else {
                    scrollToPosition(pos);
                }
                if (pagingListener != null) {
                    pagingListener.setPageNumber(currentPage + 1);
                }
            }
        });
    }


    /**
     * Picks the nearest page: shifted right by more than a third of the width goes back, shifted
     * left by more than a third goes forward, else re-aligns the current page; with width 900 an
     * offset of 400 goes back, 250 stays.
     */
    public boolean snapToClosestPage() {
        int diff = mOffsetCalculator.getCurrentPageOffset(currentPage);
        //snap to closest page if its close enough
        if (diff > 0 && diff > getWidth() / 3) {
            scrollPageBy(DRAG_PAGE_DOWN, true);
        } else if (diff < 0 && diff * -1 > getWidth() / 3) {
            scrollPageBy(DRAG_PAGE_UP, true);
        } else {
            scrollPageBy(0, true);
        }
        return true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Counts whole pages, e.g. 40 items with pageSize 20 give 2.
     */
    public int getPageCount() {
        return adapter == null ? 1 : adapter.getItemCount() / gridParams.getPageSize();
    }

    /**
     * Keeps one page of off-screen views and room for two pages of each item layout in the pool.
     */
    private void init() {
        setHasFixedSize(true);
        setItemViewCacheSize(gridParams.getPageSize());
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_app, gridParams.getPageSize() * 2);
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_fill, gridParams.getPageSize() * 2);
        getRecycledViewPool().setMaxRecycledViews(R.layout.recyclerview_folder, gridParams.getPageSize() * 2);

        OnTouchListener simpleTouch = TouchEndGestureListener.createOnTouchListener(getContext(), mOnTouchListener);
        setOnTouchListener(simpleTouch);
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Acts only once scrolling stops exactly on a page boundary; leaving the last page
        // backwards lets the adapter drop an empty trailing page and republishes the page count.
        if (state == SCROLL_STATE_IDLE && mOffsetCalculator.getCurrentPageOffset(currentPage) == 0) {
            if (previousPage == getPageCount() - 1 && currentPage < previousPage) {
                adapter.tryDeleteEmptyPage();
                if (pagingListener != null) {
                    pagingListener.setPageCount(getPageCount());
                }
            }
            previousPage = currentPage;
        }
    }

    public boolean delegateDragEvent(View view, DragEvent dragEvent) {
        if (mOnDragListener != null) {
            return mOnDragListener.onDrag(view, dragEvent);
        } else return false;
    }

    /**
     * A left fling goes to the next page, a right fling to the previous one, and a release without
     * a fling snaps to the nearest page.
     */
    private TouchEndGestureListener.onTouchEndedListener mOnTouchListener = new TouchEndGestureListener.onTouchEndedListener() {
        @Override
        public boolean onLeftFling() {
            scrollPageBy(DRAG_PAGE_UP, true);
            return true;
        }

        @Override
        public boolean onRightFling() {
            scrollPageBy(DRAG_PAGE_DOWN, true);
            return true;
        }

        @Override
        public boolean onTouchReleased() {
            snapToClosestPage();
            return false;
        }

        @Override
        public boolean onMotionUp() {
            snapToClosestPage();
            return false;
        }

        @Override
        public boolean onSingleTap() {
            return singleTapListener != null && singleTapListener.onSingleTap();
        }
    };

    /**
     * Handles page turns while an item is dragged; directionHandler gets this object as its
     * callback, and every event is still passed to the adapter.
     */
    private class PagingDragListener implements OnDragListener, TimedDirectionHandler.TimedDirectionCallback {

        private TimedDirectionHandler directionHandler = new TimedDirectionHandler(this, DRAG_PAGE_TOGGLE_TIME_MS, true, true);

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            checkEdgeDrags(dragEvent);
            return adapter.onDrag(view, dragEvent);
        }

        private boolean checkEdgeDrags(DragEvent dragEvent) {
            // Any event other than a location update cancels the pending edge turn and snaps to
            // the nearest page.
            if (dragEvent.getAction() != DragEvent.ACTION_DRAG_LOCATION) {
                directionHandler.stopHandler();
                snapToClosestPage();
                return false;
            } else {
                // A drag away from both edge zones sends 0, which clears any held direction.
                int direction = 0;
                if (dragEvent.getX() < getWidth() / PAGE_DRAG_FLING_CONST) {
                    direction = DRAG_PAGE_DOWN;
                }
                if (dragEvent.getX() > getWidth() - getWidth() / PAGE_DRAG_FLING_CONST) {
                    direction = DRAG_PAGE_UP;
                }
                return directionHandler.setDirection(direction);
            }
        }

        @Override
        public void onDelayedDirectionHold(int direction) {
            // Holding at the right edge of the last page first has the adapter add a page so there
            // is somewhere to move, then updates the page count.
            if (direction == DRAG_PAGE_UP && currentPage + 1 >= getPageCount()) {
                adapter.createNewPageOnDrag();
                if (pagingListener != null) {
                    pagingListener.setPageCount(getPageCount());
                }
            }
            scrollPageBy(direction, true);
            adapter.clearDraggedOverView();
        }
    }

    /**
     * Uses the left edge of the page's first item, or if that item is not laid out, its last
     * item's right edge minus the view width; with pageSize 20, page 1 checks positions 20 then
     * 39. If neither view exists it logs and returns 0.
     */
    private class DefaultOffsetCalculator implements PagingRecyclerViewOffsetCalculator {

        @Override
        public int getCurrentPageOffset(int currentPage) throws NullPointerException {
            int diff = 0;
            View currentPageView = getLayoutManager().findViewByPosition(currentPage * gridParams.getPageSize());
            if (currentPageView == null) {
                currentPageView = getLayoutManager().findViewByPosition(((currentPage + 1) * gridParams.getPageSize()) - 1);
                if (currentPageView == null) {
                    Log.e(TAG, "getCurrentPageOffset: Failed to get the offsets for page " + currentPage);
                } else {
                    diff = currentPageView.getRight() - getWidth();
                }
            } else {
                diff = currentPageView.getLeft();
            }
            return diff;
        }
    }

    interface PagingRecyclerViewOffsetCalculator {
        int getCurrentPageOffset(int currentPage) throws NullPointerException;
    }

    public interface onRecyclerSingleTap {
        boolean onSingleTap();
    }

    public void setSingleTapListener(onRecyclerSingleTap listener) {
        this.singleTapListener = listener;
    }
}
