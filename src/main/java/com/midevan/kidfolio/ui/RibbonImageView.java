/*
 * An ImageView that draws a white text label over its image. The label is placed from the sizes
 * its parent offered and is rotated by the angle from setAngle when that angle is not 0.
 */
package com.midevan.kidfolio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RibbonImageView extends ImageView {

	private float mX, mY;
	private String mText;
	private int mAngle;
	private int parentWidth;
	private int parentHeight;

	public RibbonImageView(Context context) {
		super(context);
	}

	public RibbonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnchor(float x, float y) {
		mX = x;
		mY = y;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public void setAngle(int angle) {
		mAngle = angle;
	}

	public int getAngle() {
		return mAngle;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the sizes offered by the parent's measure specs, which onDraw uses to place the
		// text.
		parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// The size is 20 raw pixels, whatever the screen density.
		paint.setTextSize(20);

		Rect bounds = new Rect();

		// setText must have been called before the first draw, because the bounds of mText are
		// measured here.
		paint.getTextBounds(mText, 0, mText.length(), bounds);

		// Example: an offered size of 200×120 and text 40 pixels wide give mY = 120 − 20 = 100 and
		// mX = 100 + (100 − 20) / 2 = 140.
		mY = parentHeight - parentHeight / 6;
		mX = (parentWidth - parentWidth / 2) + ((parentWidth / 2) - (bounds.width() / 2)) / 2;

		// At a canvas density of 160, a rotated label is raised by 20 pixels.
		if (mAngle != 0 && canvas.getDensity() == 160) {
			mY = mY - 20;
		}

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);

		if (mAngle == 0) {
			canvas.rotate(mAngle, mX + bounds.width(), mY);
			canvas.drawText(mText, mX, mY, paint);
		} else {
			// A rotated label shifts 6 pixels for each character short of 8: a 5-character label
			// moves right by 18, and one longer than 8 moves left. The rotation pivots on the
			// baseline at the text's right end.
			mX = mX + ((8 - mText.length()) * 6);
			canvas.rotate(mAngle, mX + bounds.width(), mY);
			canvas.drawText(mText, mX, mY, paint);
		}
	}

}
