/*
 * A horizontal scroller that snaps to one of two pages, 0 or 1, and reports the page it settles on
 * to a PagingListener. Flings and touch releases come through the TouchEndGestureListener
 * callbacks and end in smoothScrollToPage. On page 1, a gesture detector decides whether to take
 * touches above the footer away from the recycler. setPagingListener and setRecycler must be
 * called before any touch or page change reaches this view.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.caldano.pagersnappyrecyclerview.PagingListener;
import com.caldano.pagersnappyrecyclerview.recycler.PagingRecyclerView;
import com.caldano.pagersnappyrecyclerview.touch.FlingGestureListener;
import com.caldano.pagersnappyrecyclerview.touch.TouchEndGestureListener;

public class HorizontalScrollViewWithEdge extends HorizontalScrollView implements TouchEndGestureListener.onTouchEndedListener{

    /**
     * Normally 0 or 1. scrollToPage stores whatever page it is given.
     */
    private int currentPage;
    private PagingListener pagingListener;

    private PagingRecyclerView recycler;
    private View footer;

    //region Recycler Scroll

    FlingGestureListener mRecyclerScrollListener = new FlingGestureListener() {

        @Override
        public boolean doScrollOrFling(MotionEvent e1, MotionEvent e2) {
            // True when there is no horizontal movement, or for a rightward move while the
            // recycler is on its first page. For example, a move of +30 px intercepts on recycler
            // page 0 but not on page 2, and -30 px never intercepts.
            return e1 != null && !(
                    (e2.getX() - e1.getX() < 0) ||
                            (((e2.getX() - e1.getX() > 0 && recycler.getCurrentPage() > 0))));
        }
    };
    private GestureDetectorCompat mRecyclerGestureDetector;

    //endregion

    public HorizontalScrollViewWithEdge(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(TouchEndGestureListener.createOnTouchListener(getContext(), this));
        mRecyclerGestureDetector = new GestureDetectorCompat(getContext(), mRecyclerScrollListener);
        // With long press off, a held finger can't start a long-press gesture here.
        mRecyclerGestureDetector.setIsLongpressEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setPagingListener(PagingListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void setRecycler(PagingRecyclerView recycler, View footer) {
        this.recycler = recycler;
        this.footer = footer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (currentPage == 1) {
            // Below the footer, touches always go to the children.
            if (ev.getY() < footer.getTop()) {
                return mRecyclerGestureDetector.onTouchEvent(ev);
            } else {
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void smoothScrollToPage(int page) {
        smoothScrollToPage(page, true);
    }

    public void scrollToPage(int page) {
        // Unlike smoothScrollToPage, the page is not clamped and the recycler's page is not
        // checked.
        smoothScrollTo(getWidth() * page, 0);
        currentPage = page;
        pagingListener.setPageNumber(currentPage);
    }

    private void smoothScrollToPage(int page, boolean callback) {
        int targetPage;
        // Any page other than 0 maps to 1, so a request for page 3 scrolls to page 1.
        if (page == 0) {
            targetPage = 0;
        } else {
            targetPage = 1;
        }

        // Returning to page 0 is refused while the recycler has moved past its first page.
        if (recycler.getCurrentPage() > 0 && targetPage == 0) {
            Log.e("HorizontalScrollView", "scrollPageBy: SHOULD NOT BE SCROLLING WHILE RECYCLER IS OVER 0");
            return;
        }

        final int scrollPage = targetPage;

        // Posting defers the scroll, so getWidth is read when the runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(scrollPage * getWidth(), 0);
                currentPage = scrollPage;
                if (callback) {
                    pagingListener.setPageNumber(currentPage);
                }
            }
        });
    }

    @Override
    public boolean onRightFling() {
        smoothScrollToPage(0);
        return true;
    }

    @Override
    public boolean onLeftFling() {
        smoothScrollToPage(1);
        return true;
    }

    @Override
    public boolean onTouchReleased() {
        if (currentPage == 0) {
            // With a width of 900, a release past 300 px of scroll moves on to page 1.
            if (getScrollX() > getWidth() / 3) {
                smoothScrollToPage(1);
            } else {
                smoothScrollToPage(0);
            }
        } else {
            // On page 1 with a width of 900, dragging back under 600 px returns to page 0.
            if (getScrollX() < getWidth() - getWidth() / 3) {
                smoothScrollToPage(0);
            } else {
                smoothScrollToPage(1);
            }
        }
        return true;
    }

    @Override
    public boolean onMotionUp() {
        return onTouchReleased();
    }

    @Override
    public boolean onSingleTap() {
        // Taps are not consumed here.
        return false;
    }
}
