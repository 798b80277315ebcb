/*
 * A Button that applies a font from assets/fonts, named by the custom ttf XML attribute or, when
 * that attribute is absent, by SlipConfig's default font name.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.midevan.community.util.FontUtils;
import com.midevan.community.util.SlipConfig;

public class TTFButton extends Button { 
	
	private static final String TAG = TTFButton.class.getName();
	
    /* Required constructor */
    public TTFButton(Context context) {
        super(context);
        commonInit(context, null);
    }

    public TTFButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }
    
    /**
     * Runs only when attributes are present, so the one-argument constructor applies no font. A
     * failure while loading the font is logged instead of thrown, so inflation continues.
     */
    protected void commonInit(Context context, AttributeSet attrs) {
        try {
        	if (attrs != null) {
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
        // Appends .ttf unless the name already ends in .ttf or .TTF. For example, Title becomes
        // fonts/Title.ttf, while Title.Ttf becomes fonts/Title.Ttf.ttf.
        if (!ttfName.endsWith(".ttf") && !ttfName.endsWith(".TTF")) {
			ttfName += ".ttf";
		}
    	Typeface font = FontUtils.typefaceWithName(context, "fonts/" + ttfName);
    	this.setTypeface(font);        
    }


    
}
