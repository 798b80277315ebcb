/*
 * An ImageView that logs each setImageResource call at error level, with the resource id and, when
 * the new drawable is a BitmapDrawable, its bitmap.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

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
		// Logging happens after the superclass has loaded the resource, so getDrawable reflects
		// the new image.
		super.setImageResource(resId);
		// Only a BitmapDrawable has a bitmap to log; any other drawable type, or none,
		// logs null here.
		Bitmap bitmap = this.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable)this.getDrawable()).getBitmap() : null;
		Log.e(getClass().getSimpleName(), "resId:" +resId+ " bitmap:"+bitmap);
	}

}
