/*
 * An ImageView that reports its drawable's width-to-height ratio to an optional Handler. Once
 * setHandler is called, each new drawable posts a recomputation to that handler. Each
 * drawable-state change then sends a Message whose what is 666 and whose obj is a Float ratio, so
 * receivers should filter on that what value. Without a handler nothing is sent.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CallbackImageView extends ImageView {

	private Handler handler;

	public CallbackImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CallbackImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallbackImageView(Context context) {
		super(context);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void onLoad() {
		this.drawableStateChanged();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (handler != null) {
			// Posting rather than calling directly means the ratio is computed after
			// setImageDrawable has returned.
			handler.post(new Runnable() {
                @Override
                public void run() {
                    CallbackImageView.this.drawableStateChanged();
                }
            });
		}
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		if (handler != null && getDrawable() != null) {
			Rect rect = getDrawable().getBounds();
			// Bounds 200 wide by 100 high give a ratio of 2.0. A zero height gives Infinity, or
			// NaN if the width is also zero, rather than throwing.
			int dh = rect.bottom - rect.top;
			int dw = rect.right - rect.left;

			// Width-to-height ratio of the drawable, sent to the handler
			float dwh = ((float) dw / (float) dh);

			Message aMessage = new Message();
			aMessage.obj = Float.valueOf(dwh);
			aMessage.what = 666;
			handler.sendMessage(aMessage);
		}
	}

}
