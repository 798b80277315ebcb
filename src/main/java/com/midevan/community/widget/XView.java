/*
 * Grows a host view's touch target and turns a press-and-release on it into a click, without being
 * a View itself. setAttrs reads four margins from the XButton styleable into the extend fields,
 * getHitRect adds those margins around the host's bounds, and getOnTouchListener hands out a
 * listener that drives the pressed state and calls the stored click and user listeners. The
 * listener reads both listener fields as each event arrives, so the setters take effect whether
 * they are called before or after it is attached.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midevan.community.R;

// This class enlarges active hit rectangle to all directions.

public class XView {

    private View.OnClickListener    onClickListener;
    private View.OnTouchListener    user_onTouchListener;

    /**
     * Margins in pixels, as returned by TypedArray.getDimension; all start at 0, so until setAttrs
     * finds an attribute the hit rectangle equals the host's own bounds.
     */
    private float extendLeft     = 0;
    private float extendRight    = 0;
    private float extendTop      = 0;
    private float extendBottom   = 0;

    public void setOnClickListener (View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void set_user_onTouchListener(View.OnTouchListener onTouchListener) {
        this.user_onTouchListener = onTouchListener;
    }

    /**
     * The result is in the host's parent coordinates, because getLeft, getTop and the others are
     * relative to the parent. Each float margin is cast to int, which drops the fraction: host
     * left 100 with extendLeft 10.7 gives 100 - 10 = 90.
     */
    public void getHitRect(View host, Rect outRect) {
        int left    = host.getLeft() - (int) extendLeft;
        int right   = host.getRight() + (int) extendRight;
        int top     = host.getTop() - (int) extendTop;
        int bottom  = host.getBottom() + (int) extendBottom;
        outRect.set(left,top,right,bottom);
    }

    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The switch uses getAction, not getActionMasked, so secondary-pointer down and up
                // events carry index bits and fall to the default branch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setPressed(true);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // invoke the listener/method you wish here
                        if ( onClickListener != null ) {
                            onClickListener.onClick(v);
                        }
                        v.setPressed(false);
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:
                        //clear your selected state
                        v.setPressed(false);
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        v.setPressed(true);
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The event is always consumed, so the rest of the gesture keeps arriving. A user
                // listener runs after the click has already fired, and its return value is not
                // passed on, so the view's own handling does not click again.
                boolean result = true;
                if ( user_onTouchListener != null ) {
                    user_onTouchListener.onTouch(v, event);
                }

                return result;
            }
        };
    }

    public void setAttrs(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.XButton);

        // Walks only the attributes actually set in XML, so a margin that is absent keeps its
        // current value.
        for (int i = 0, n = a.getIndexCount(); i < n; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.XButton_extendLeft)
                extendLeft = a.getDimension(attr, 0);

            else if (attr == R.styleable.XButton_extendRight)
                extendRight = a.getDimension(attr, 0);

            else if (attr == R.styleable.XButton_extendTop)
                extendTop = a.getDimension(attr, 0);

            else if (attr == R.styleable.XButton_extendBottom)
                extendBottom = a.getDimension(attr, 0);

        }
        a.recycle();
    }
}
