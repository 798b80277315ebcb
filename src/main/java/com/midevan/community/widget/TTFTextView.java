/*
 * A TextView that applies an asset font, from the ttf attribute or SlipConfig's default, and
 * honors a custom textAllCaps attribute. Caps go through setAllCaps. Below Ice Cream Sandwich it
 * uses the nested AllCapsTransformationMethod to upper-case the displayed text in the device
 * locale; on newer devices it defers to the platform. commonInit sets the SDK flag before reading
 * attributes, because setAllCaps checks that flag.
 */
package com.midevan.community.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.midevan.community.util.FontUtils;
import com.midevan.community.util.SlipConfig;

import java.util.Locale;

public class TTFTextView extends TextView { 
	
	private static final String TAG = TTFTextView.class.getName();
	/**
	 * True below Ice Cream Sandwich; decides which caps path setAllCaps takes.
	 */
	private boolean mOldDeviceTextAllCaps;
	
    /* Required constructor */
    public TTFTextView(Context context) {
        super(context);
        commonInit(context, null);
    }

    public TTFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }
    
    protected void commonInit(Context context, AttributeSet attrs) {

    	editTextVersion();

        try {
        	if (attrs != null) {
            	for (int i=0;i< attrs.getAttributeCount();i++) {
            		String ttfName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.midevan.community","ttf");
            		if (ttfName != null) {
            			setTTFTypeface(context, ttfName);
            		} else if (SlipConfig.getDefaultTTFFontName() != null) {
            			setTTFTypeface(context, SlipConfig.getDefaultTTFFontName());
            		}
            		
            		String textAllCaps = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.midevan.community","textAllCaps");
            		if (textAllCaps != null) {
            			// Only the exact string true enables caps; any other value leaves caps as
            			// they were rather than turning them off.
            			if (textAllCaps.equals("true")) {
            				setAllCaps(true);
            			}
            		}
            	}
        	}
        } catch (Throwable t) {
        	Log.e(TAG, t.getMessage(), t);
        }
    }
    
    /**
     * This allows you to set a "ttf" attribute for your TTFTextView and specify a
     * font name without a folder path. For example, for this file name:
     * 
     * assets/fonts/HelveticaNeueLight.ttf
     * 
     * You would specify the "ttf" attribute as "HelveticaNeueLight"
     */
    
    public void setTTFTypeface(Context context, String ttfName) {
        // Subpixel and linear text flags are ORed in, so the paint flags already set are kept.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

    	
        if (!ttfName.endsWith(".ttf") && !ttfName.endsWith(".TTF")) {
			ttfName += ".ttf";
		}
    	Typeface font = FontUtils.typefaceWithName(context, "fonts/" + ttfName);
    	this.setTypeface(font);        
    }

    private void editTextVersion() {
	    // Ice Cream Sandwich is API 14, the level at which TextView.setAllCaps became available,
	    // so older devices take the transformation path.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	setOldDeviceTextAllCaps(true);
	    } else {
	    	setOldDeviceTextAllCaps(false);
	    }
    }
    
    @SuppressLint("NewApi")
    private void setAllCaps(Context ctx, AttributeSet attrs) {
        if (isInEditMode() == false) {
            int indexSize = attrs.getAttributeCount();
            boolean allCaps = false;

            for (int i = 0; i < indexSize; i++) {
                if (attrs.getAttributeName(i).equals("textAllCaps")) {
                    allCaps = attrs.getAttributeBooleanValue(i, false);
                    break;
                }
            }
            if (allCaps) {
            	setAllCaps(allCaps);
            }
        }
    	
    	
    }

	@SuppressLint("NewApi")
	@Override
	public void setAllCaps(boolean allCaps) {
        // On old devices, passing false clears any transformation method, not only a caps one.
        if (isOldDeviceTextAllCaps() ) {
        	if (allCaps) {
                setTransformationMethod(new AllCapsTransformationMethod(getContext()));
	    	} else {
	    		setTransformationMethod(null);
	    	}
        } else {
        	super.setAllCaps(allCaps);
        }
	}

	public boolean isOldDeviceTextAllCaps() {
		return mOldDeviceTextAllCaps;
	}

	public void setOldDeviceTextAllCaps(boolean mOldDeviceTextAllCaps) {
		this.mOldDeviceTextAllCaps = mOldDeviceTextAllCaps;
	}
	
	
	public interface TransformationMethod2 extends TransformationMethod {
        void setLengthChangesAllowed(boolean allowLengthChanges);
    }

    public class AllCapsTransformationMethod implements TransformationMethod2 {
        /**
         * Captured at construction, so a later locale change does not affect text this instance
         * already transforms.
         */
        private Locale mLocale;
        
        private boolean mEnabled;

        public AllCapsTransformationMethod(Context context) {
            mLocale = context.getResources().getConfiguration().locale;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Only the displayed text is upper-cased; the text the view stores keeps its original
            // case.
            return source != null ? source.toString().toUpperCase(mLocale) : null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                Rect previouslyFocusedRect) {
        }

		@Override
		public void setLengthChangesAllowed(boolean allowLengthChanges) {
			mEnabled = allowLengthChanges;
		}
    }

    
}
