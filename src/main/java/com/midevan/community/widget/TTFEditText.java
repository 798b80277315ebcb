/*
 * An EditText that applies a font from assets/fonts named by the custom ttf attribute, falling
 * back to SlipConfig's default font name.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.midevan.community.util.FontUtils;
import com.midevan.community.util.SlipConfig;

public class TTFEditText extends EditText { 
	
	private static final String TAG = TTFEditText.class.getName();

    /* Required constructor */
    public TTFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Errors, including a null attrs, are logged instead of thrown, so the view still inflates
        // with its default typeface.
        try {
        	for (int i=0;i< attrs.getAttributeCount();i++) {
        		String ttfName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.midevan.community","ttf");
        		if (ttfName != null) {
        			setTTFTypeface(context, ttfName);
        		} else if (SlipConfig.getDefaultTTFFontName() != null) {
        			setTTFTypeface(context, SlipConfig.getDefaultTTFFontName());
        		}
        	}
        } catch (Throwable t) {
        	Log.e(TAG, t.getMessage(), t);
        }
    }
    
    public void setTTFTypeface(Context context, String ttfName) {
    	// A null name is ignored, so the fallback call with no configured default does nothing.
    	if (ttfName != null) {
   	        if (!ttfName.endsWith(".ttf") && !ttfName.endsWith(".TTF")) {
    			ttfName += ".ttf";
    		}
        	Typeface font = FontUtils.typefaceWithName(context, "fonts/" + ttfName);
        	this.setTypeface(font);        
    	}
    }


    
}
