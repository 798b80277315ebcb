/*
 * An ImageButton wired to an XView helper the same way as XButton. The helper's touch listener is
 * installed directly, caller touch and click listeners are passed to it, and the hit rect comes
 * from it. There is no font handling, and the one-argument constructor gives the helper no
 * attributes.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class XImageButton extends ImageButton {
	
    private XView mXView;
    private XView getXView() {
    	if (mXView == null) {
    		mXView = new XView();
    	}
		return mXView;
    }

    public XImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	super.setOnTouchListener(getXView().getOnTouchListener());
    	getXView().setAttrs(context, attrs);
    }
    
    public XImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    	super.setOnTouchListener(getXView().getOnTouchListener());
    	getXView().setAttrs(context, attrs);
    }
    
    public XImageButton(Context context) {
        super(context);
    	super.setOnTouchListener(getXView().getOnTouchListener());
    }

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		getXView().setOnClickListener(onClickListener);
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		// The caller's listener goes to the helper and does not replace the helper's listener set
		// in the constructor.
		getXView().set_user_onTouchListener(onTouchListener);
	}
	

	
	@Override
	public void getHitRect(Rect outRect) {
		getXView().getHitRect(this, outRect);
	}

}
