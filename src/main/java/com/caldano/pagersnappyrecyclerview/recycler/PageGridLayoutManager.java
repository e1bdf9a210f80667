/*
 * Lays adapter items out as a grid split into pages that scroll horizontally, with gridParams
 * mapping each position to a page, row and column. The first layout measures item 0 to fix the
 * cell size and the side padding that centres the columns. After that fillGrid works out the
 * visible columns, reattaches views it already holds by adapter position, lays out the rest and
 * recycles what is left. Scrolling moves attached children by a clamped delta and refills, and a
 * nested smooth scroller aligns a target with a page edge.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public class PageGridLayoutManager extends RecyclerView.LayoutManager implements PagingRecyclerView.PagingRecyclerViewOffsetCalculator {

    private static final String TAG = PageGridLayoutManager.class.getSimpleName();
    /**
     * Shrinks each cell's width in makeGridLayoutParams by twice this padding shared across the
     * columns.
     */
    private final int pagePadding;

    private boolean isScrollEnabled = true;
    /**
     * First visible column in the floating cache grid
     */
    private int mFirstVisibleColumn = -1;
    /**
     * Adapter positions of visible children
     */
    private int[] mVisibleChildren = new int[]{};
    private RecyclerGridParams gridParams;
    /**
     * Size taken by views
     */
    private int mDecoratedChildHeight;
    private int mDecoratedChildWidth;
    /**
     * Page side padding
     */
    private int mCalculatedPageLeftPadding;
    private int mCalculatedPageRightPadding;
    /**
     * Scrolling delta
     */
    private int mScrolledBy;
    /**
     * Page width
     */
    private int mPageWidth;

    public PageGridLayoutManager(RecyclerGridParams gridParams, int pagePadding, boolean isScrollEnabled) {
        this.gridParams = gridParams;
        this.isScrollEnabled = isScrollEnabled;
        this.pagePadding = pagePadding;
    }

    public PageGridLayoutManager(RecyclerGridParams gridParams, boolean isScrollEnabled) {
        this.gridParams = gridParams;
        this.isScrollEnabled = isScrollEnabled;
        pagePadding = 0;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return makeGridLayoutParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return makeGridLayoutParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams)
            return new PageGridLayoutParams((ViewGroup.MarginLayoutParams) lp);
        else
            return makeGridLayoutParams();
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof PageGridLayoutParams;
    }

    @Override
    public boolean canScrollHorizontally() {
        return isScrollEnabled;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // With no children left, the next onLayoutChildren takes the first-setup branch and
        // measures the new adapter's cells.
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        //We have nothing to show for an empty data set, so clean it up;
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
        } else {
            // Setup needs a real layout pass, so a pre-layout with nothing attached does nothing.
            if (getChildCount() == 0 && state.isPreLayout())
                return;
            if (getChildCount() == 0) {    //First setup of all parameters

                // Item 0 serves as a sample: every cell is taken to have its measured size.
                View scrap = recycler.getViewForPosition(0);
                addView(scrap);
                measureChildWithMargins(scrap, 0, 0);

                mDecoratedChildHeight = getDecoratedMeasuredHeight(scrap);
                mDecoratedChildWidth = getDecoratedMeasuredWidth(scrap);

                // The free width is split with any odd pixel on the right: width 1080 and 4
                // columns of 250 leave 80, giving 40 and 40, while 81 gives 40 and 41.
                int missingPageWidth = getHorizontalSpace() - gridParams.getColumns() * mDecoratedChildWidth;

                mCalculatedPageLeftPadding = missingPageWidth / 2;
                mCalculatedPageRightPadding = missingPageWidth / 2 + missingPageWidth % 2;
                mPageWidth = getHorizontalSpace();

                // The sample goes back to scrap, so fillGrid can get it again through
                // getViewForPosition.
                detachAndScrapView(scrap, recycler);
                mScrolledBy = 0;
            }
            // Items removed from the end may leave the offset past the last page; it is pulled
            // back to the last page.
            if (mScrolledBy < getMaxScroll()) mScrolledBy = getMaxScroll();
            // Clearing the column and scrapping every child makes fillGrid rebuild the whole
            // visible set from the recycler.
            mFirstVisibleColumn = -1;
            detachAndScrapAttachedViews(recycler);
            fillGrid(recycler, state, null);
        }
    }


    private void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state, SparseIntArray removedPositions) {
        // Does nothing when the first visible column is unchanged; children already moved by
        // offsetChildrenHorizontal stay where they are.
        if (updateVisibleChildren()) {
            final int startLeftOffset = getPaddingLeft();
            //Cache all views by their existing position, before updating object holder list
            SparseArray<View> viewCache = new SparseArray<>(getChildCount());
            if (getChildCount() != 0) { //We are scrolling so get things in place
                int cacheIndex;
                for (int i = 0; i < getChildCount(); i++) {
                    cacheIndex = layoutParamsOf(getChildAt(i)).position;
                    viewCache.put(cacheIndex, getChildAt(i));
                }
                //Temporary detach all views, so we can rearrange them as we want
                for (int i = 0; i < viewCache.size(); i++) {
                    detachView(viewCache.valueAt(i));
                }
            }
            // Cached views are reattached without a new layout, keeping the place the scroll
            // offset gave them; only views not cached are positioned in addView.
            for (int adapterPosition : mVisibleChildren) {
                if (adapterPosition >= getItemCount()) {
                    Log.e(TAG, "fillGrid: Tried to insert item out of range:" + adapterPosition + " max:" + getItemCount());
                    continue;
                }
                addView(recycler, state, viewCache, adapterPosition, startLeftOffset);
            }

            //Recycle the views left in the cache once all needed views are reattached or added
            for (int i = 0; i < viewCache.size(); i++) {
                View removingView = viewCache.valueAt(i);
                recycler.recycleView(removingView);
            }
        }
    }

    private void addView(RecyclerView.Recycler recycler, RecyclerView.State state,
                         SparseArray<View> viewCache, int placementPosition, int leftOffset) {
        View view = viewCache.get(placementPosition);

        if (view == null) {
            // We're not holding a copy in the view cache so get or create one
            view = recycler.getViewForPosition(placementPosition);
            addView(view);
            int viewsRow = gridParams.getRowForPosition(placementPosition);
            int viewsPageColumns = gridParams.getPageColumnForPosition(placementPosition);

            // Store the grid placement in the layout params
            if (!state.isPreLayout()) {
                // Only the real pass records the placement; position is the key fillGrid uses to
                // find this view among attached children.
                PageGridLayoutParams lp = layoutParamsOf(view);
                lp.position = placementPosition;
                lp.row = viewsRow;
                lp.column = gridParams.getColumnForPosition(placementPosition);
            }
            // Measure and layout the view
            measureChildWithMargins(view, 0, 0);

            int itemPage = gridParams.getPageForPosition(placementPosition);
            // Java division and remainder keep the sign of mScrolledBy: with a 1000-pixel page and
            // mScrolledBy -1300 the current page is 1 and pageOffset -300, an item on page 2 is
            // shifted right to 700 and one on page 0 left to -1300.
            int currentPage = -mScrolledBy / mPageWidth;

            int pageOffset = mScrolledBy % mPageWidth;

            if (itemPage > currentPage) {
                pageOffset += mPageWidth;
            } else if (itemPage < currentPage) {
                pageOffset -= mPageWidth;
            }

            // Left edge adds the centring padding, RecyclerView's left padding, the page offset
            // and the column within the page times the cell width; the top is the row times the
            // cell height.
            int viewLeftOffset = mCalculatedPageLeftPadding + leftOffset + pageOffset + viewsPageColumns * mDecoratedChildWidth;
            int viewTopOffset = viewsRow * mDecoratedChildHeight;

            layoutDecoratedWithMargins(view,
                    viewLeftOffset,
                    viewTopOffset,
                    viewLeftOffset + mDecoratedChildWidth,
                    viewTopOffset + mDecoratedChildHeight);

        } else {
            // Reattach the cached view at the correct index
            attachView(view);
            viewCache.remove(placementPosition);
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        requestLayout();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        Log.d(TAG, "onItemsRemoved: some items were removed:" + positionStart + " - to: " + itemCount);
        // Relayout only when the first removed item's column is at or after the first visible
        // column.
        if (gridParams.getColumnForPosition(positionStart) >= mFirstVisibleColumn) {
            requestLayout();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        if (position == 0) {
            mScrolledBy = 0;
        } else {
            if (position >= getItemCount()) {
                Log.e(TAG, "scrollToPosition: index out of range! index:" + position + " itemCount:" + getItemCount());
                return;
            }
            // Jumps to the page holding the position, e.g. page 2 at width 1000 gives -2000.
            mScrolledBy = -(gridParams.getPageForPosition(position) * getHorizontalSpace());

        }
        requestLayout();
    }

    /**
     * Nothing scrolls without children or when getVisibleColumns, capped at one page plus one,
     * does not exceed a page's column count, that is when all items fit on one page.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //Orientation is horizontal and direction of scrolling is checked.
        if (getChildCount() == 0 || getVisibleColumns() <= gridParams.getColumns())
            return 0;
        // finalDx is how far children move, opposite in sign to dx, and its negation is returned
        // as consumed distance. With mScrolledBy -200 and dx -500 the offset stops at 0 and -200
        // is returned; with -1800, max -2000 and dx 500, finalDx is -200 and 200 is returned.
        int finalDx;
        if (dx < 0) { //Left
            if ((mScrolledBy - dx) > 0) {
                finalDx = -mScrolledBy;
                mScrolledBy = 0;
            } else {
                finalDx = -dx;
                mScrolledBy += finalDx;
            }
        } else {    //Right
            if ((mScrolledBy - dx) <= getMaxScroll()) {
                finalDx = getMaxScroll() - mScrolledBy;
                mScrolledBy = getMaxScroll();
            } else {
                finalDx = -dx;
                mScrolledBy += finalDx;
            }
        }

        offsetChildrenHorizontal(finalDx);
        fillGrid(recycler, state, null);
        return -finalDx;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Out-of-range targets fall back to the last item; with no items nothing starts.
        int wantedPosition = position;
        if (position == 0) {
            wantedPosition = 0;
        } else if (position >= getItemCount()) {
            Log.e(TAG, "smoothScrollToPosition: index out of bounds:" + position + ", max:" + getItemCount());
            if (getItemCount() <= 0)
                return;
            wantedPosition = getItemCount() - 1;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(wantedPosition);
        startSmoothScroll(scroller);
    }

    private int getHorizontalSpace() {
        if (getWidth() == 0) {
            Log.d(TAG, "getHorizontalSpace: Recyclerview has no width!");
        }
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getTotalColumns() {
        // Takes the column that the position just past the last item would occupy as the column
        // count.
        return gridParams.getColumnForPosition(getItemCount());
    }

    private int getVisibleColumns() {
        // At most one page of columns plus one partly shown column; with 4 columns, 10 total give
        // 5 and 3 total give 3.
        return getTotalColumns() >= (gridParams.getColumns() + 1) ? gridParams.getColumns() + 1 : getTotalColumns();
    }

    private int getMaxScroll() {
        // Offset of the last item's page, e.g. last item on page 2 at width 1000 gives -2000.
        return -(gridParams.getPageForPosition(getItemCount() - 1) * getHorizontalSpace());
    }

    private boolean updateVisibleChildren() {
        // Before the first measurement the cell width is 0, which the division below cannot take.
        if (mDecoratedChildWidth == 0) {
            return false;
        }
        // With width 1000, left padding 40, cell 230, 4 columns and mScrolledBy -1300: page 1, 300
        // pixels in, column (300-40)/230 = 1 within the page, so first visible column 4*1+1 = 5;
        // if the filled span runs past the total it shrinks to one page's columns.
        int scrolledPage = -mScrolledBy / getHorizontalSpace();
        int scrolledDistanceIntoPage = -mScrolledBy % getHorizontalSpace();
        int scrolledColumn = Math.min((scrolledDistanceIntoPage - mCalculatedPageLeftPadding) / mDecoratedChildWidth, gridParams.getColumns() - 1);
        int column = gridParams.getColumns() * scrolledPage + scrolledColumn;
        if (column != mFirstVisibleColumn) {
            mFirstVisibleColumn = column;
            int columnsToFill = getVisibleColumns();

            if ((mFirstVisibleColumn + columnsToFill) > getTotalColumns()) {
                columnsToFill = gridParams.getColumns();
            }

            mVisibleChildren = gridParams.getGridPositionsFromColumn(column, columnsToFill);
            return true;
        }
        return false;
    }

    private PageGridLayoutParams makeGridLayoutParams() {
        // Width 1080, 4 columns and pagePadding 20 give 270 - 10 = 260 per cell; the height is the
        // inner height split over the rows.
        int w = getHorizontalSpace() / gridParams.getColumns() - pagePadding * 2 / gridParams.getColumns();
        int h = (getHeight() - getPaddingTop() - getPaddingBottom()) / gridParams.getRows();
        return new PageGridLayoutParams(w, h);
    }

    private PageGridLayoutParams layoutParamsOf(View view) {
        return (PageGridLayoutParams) view.getLayoutParams();
    }

    @Override
    public int getCurrentPageOffset(int page) throws NullPointerException {
        // Left edge of a page relative to the view: with mScrolledBy -1300 and width 1000, page 1
        // gives -300 and page 2 gives 700.
        return mScrolledBy + getHorizontalSpace() * page;
    }

    private class PageGridLayoutParams extends RecyclerView.LayoutParams {
        /**
         * Stay -1 until addView records a placement in a real layout pass.
         */
        private int position = -1;
        private int column = -1;
        private int row = -1;

        public PageGridLayoutParams(int width, int height) {
            super(width, height);
        }

        public PageGridLayoutParams(int width, int height, int column, int row) {
            super(width, height);
            this.column = column;
            this.row = row;
        }

        public PageGridLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public PageGridLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public PageGridLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    private class LinearSmoothScroller extends android.support.v7.widget.LinearSmoothScroller {

        public LinearSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // A target in its page's first column is aligned to the left padding, any other to the
            // right padding.
            return gridParams.getPageColumnForPosition(getTargetPosition()) == 0 ? SNAP_TO_START : SNAP_TO_END;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            // With left padding 40, a view whose left edge is at 540 yields -500.
            return snapPreference == SNAP_TO_START ? mCalculatedPageLeftPadding - view.getLeft() : getHorizontalSpace() - mCalculatedPageRightPadding - view.getRight();
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return super.calculateSpeedPerPixel(displayMetrics);
        }

        @Nullable
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Positive means the target page lies to the right: at width 1000 and mScrolledBy
            // -1000, page 3 gives 2000 and page 0 gives -1000.
            int xOffset = gridParams.getPageForPosition(targetPosition) * getHorizontalSpace() + mScrolledBy;
            return new PointF(xOffset, 0);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            return super.calculateTimeForScrolling(dx);
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            // Deceleration near the target lasts twice the default time.
            return super.calculateTimeForDeceleration(dx) * 2;
        }
    }
}
