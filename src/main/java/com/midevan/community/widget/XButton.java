/*
 * A Button that hands touch handling, hit-rect calculation and click listeners to a lazily created
 * XView helper, and applies SlipConfig's default asset font. The constructor installs the helper's
 * touch listener as the view's real one. Later setOnTouchListener calls go to the helper instead
 * of replacing it, and click listeners are set on both the button and the helper.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.midevan.community.util.FontUtils;
import com.midevan.community.util.SlipConfig;

public class XButton extends Button {
	
    /* Required constructor */
    public XButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context, attrs);
    }
    
    /* Required constructor */
    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }

    public XButton(Context context) {
        super(context);
        commonInit(context, null);
    }
    
    protected void commonInit(Context context, AttributeSet attrs) {
    	// Calling super bypasses this class's override, so the helper's listener is the one the
    	// view dispatches touches to.
    	super.setOnTouchListener(getXView().getOnTouchListener());
    	if (attrs != null) {
    		getXView().setAttrs(context, attrs);
    	}
        // No ttf attribute is read here; only the configured default font is applied.
        if (SlipConfig.getDefaultTTFFontName() != null) {
			setTTFTypeface(context, SlipConfig.getDefaultTTFFontName());
		}
    }
        
    private XView mXView;
    /**
     * Created on first use, so any overridden method that runs before the constructor body, even
     * one called from the superclass constructor, still gets a helper.
     */
    private XView getXView() {
    	if (mXView == null) {
    		mXView = new XView(); 
    	}
		return mXView;
    }

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		getXView().setOnClickListener(onClickListener);
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		getXView().set_user_onTouchListener(onTouchListener);
	}
	

	
	@Override
	public void getHitRect(Rect outRect) {
		// The touchable area comes from the helper, not from the view's own bounds.
		getXView().getHitRect(this, outRect);
	}
	
	public void setTTFTypeface(Context context, String ttfName) {
        if (!ttfName.endsWith(".ttf") && !ttfName.endsWith(".TTF")) {
			ttfName += ".ttf";
		}
    	Typeface font = FontUtils.typefaceWithName(context, "fonts/" + ttfName);
    	this.setTypeface(font);        
    }

}
