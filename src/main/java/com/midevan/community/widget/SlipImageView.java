package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Logs the bitmap behind every image resource set on it.
 */
public class SlipImageView extends ImageView {

	public SlipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlipImageView(Context context) {
		super(context);
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Expects the resource to produce a BitmapDrawable; any other drawable type throws
		// ClassCastException here.
		Bitmap bitmap = ((BitmapDrawable)this.getDrawable()).getBitmap();
		Log.e(getClass().getSimpleName(), "resId:" +resId+ " bitmap:"+bitmap);
	}

}
