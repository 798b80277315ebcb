/*
 * Lays out every adapter view left to right in one row and scrolls them sideways with scrollTo.
 * Layout builds the children once and records how far the row can scroll. Touches go both to the
 * children and to a gesture detector, which turns drags into clamped scrolling and taps into item
 * clicks. An adapter change or a data change removes all children, so the next layout builds them
 * again.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list of the adapter's views side by side, scrolled sideways by dragging; a tap on an enabled
 * item is an item click. Every item view is made at once, so it suits short lists. Give it a
 * definite height.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mMaxX;
    private final GestureDetector mGestureDetector;
    /**
     * Any change in the adapter's data throws away every child view and the scroll position.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets this view receive the rest of the gesture, so
                // scrolls and taps are seen.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                trackMotionScroll((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are laid out in content coordinates starting at 0, so the current
                // scroll offset is added to the touch x.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // A child's index equals its adapter position, because onLayout creates
                        // one child per item in order.
                        return mAdapter.isEnabled(i) && performItemClick(child, i, mAdapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter aAdapter) {
        // The observer comes off the old adapter first, so that adapter's later changes no longer
        // reset this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = aAdapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int aPosition) {
    }

    /**
     * Scrolls by aDeltaX pixels, kept between the first and the last item.
     */
    public void trackMotionScroll(int aDeltaX) {
        // Example: with mMaxX 180, scrollX 170 and a drag of 30, the target of 200 is clamped to
        // 180; a negative result is clamped to 0.
        scrollTo(Math.max(0, Math.min(mMaxX, getScrollX() + aDeltaX)), 0);
    }

    // The views are made again at the next layout, scrolled back to the start.
    private void reset() {
        // Removing every child is what makes onLayout call getView again for each item.
        removeAllViewsInLayout();
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The non-short-circuit OR makes sure the gesture detector sees every event, even when a
        // child already handled it.
        return super.dispatchTouchEvent(ev) | mGestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        // Children are only created when there are none, so an ordinary relayout reuses the
        // existing views.
        if (getChildCount() == 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                // Views without layout params get wrap-content width and full height; the true
                // flag skips an extra layout request during layout.
                addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            }
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            // An exact width is used as given, MATCH_PARENT takes this view's width, and any other
            // value lets the child choose its own width; height is always this view's full height.
            child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        // Example: children 500 pixels wide in total inside a 320-pixel view give 180; content
        // narrower than the view gives 0, so it does not scroll.
        mMaxX = Math.max(0, x - getWidth());
    }
}
