/*
 * Draws two thumbs on a track and lets a drag move the thumb nearest the touch. Both thumbs are
 * kept as fractions from 0 to 1, with min never above max. Values convert to and from those
 * fractions against the absolute range, and fractions convert to pixels inset by the thumb radius.
 * The listener gets the pixel position of the thumb that moved, either during the drag or once at
 * release.
 */
package com.midevan.kidfolio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs choosing a range between two numbers. The context, when it is an
 * OnThumbPositionUpdateListener, hears each thumb move with the thumb's x and y in this view.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * The absolute minimum is kept as given so toValue can tell whether to return an Integer.
	 */
	private final T mAbsoluteMinValue;
	private final double mAbsoluteMin;
	private final double mAbsoluteMax;
	/** Thumb positions from 0 to 1 */
	private double mNormalizedMin = 0d;
	private double mNormalizedMax = 1d;
	private boolean mNotifyWhileDragging;
	private boolean mDraggingMin;
	private OnThumbPositionUpdateListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mThumbRadius;

	public RangeSeekBar(T aAbsoluteMinValue, T aAbsoluteMaxValue, Context aContext) {
		super(aContext);
		mAbsoluteMinValue = aAbsoluteMinValue;
		mAbsoluteMin = aAbsoluteMinValue.doubleValue();
		mAbsoluteMax = aAbsoluteMaxValue.doubleValue();
		if (aContext instanceof OnThumbPositionUpdateListener) {
			mListener = (OnThumbPositionUpdateListener) aContext;
		}
		// A thumb radius of 12 density-independent pixels; for example 24 pixels at density 2. The
		// track inset and the view height are both derived from it.
		mThumbRadius = 12 * getResources().getDisplayMetrics().density;
	}

	public void setNotifyWhileDragging(boolean aNotifyWhileDragging) {
		mNotifyWhileDragging = aNotifyWhileDragging;
	}

	public T getSelectedMinValue() {
		return toValue(mNormalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(mNormalizedMax);
	}

	public void setSelectedMinValue(T aValue) {
		// The new min is clamped to the current max, so setting the max before the min avoids a
		// clipped min.
		mNormalizedMin = Math.min(toNormalized(aValue), mNormalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T aValue) {
		mNormalizedMax = Math.max(toNormalized(aValue), mNormalizedMin);
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toValue(double aNormalized) {
		// Example: absolute range 0 to 10 and fraction 0.25 give 2.5, which rounds to the Integer
		// 3 when the bounds are Integers.
		double zValue = mAbsoluteMin + aNormalized * (mAbsoluteMax - mAbsoluteMin);
		Number zNumber = zValue;
		if (mAbsoluteMinValue instanceof Integer) {
			zNumber = Integer.valueOf((int) Math.round(zValue));
		}
		return (T) zNumber;
	}

	private double toNormalized(T aValue) {
		double zRange = mAbsoluteMax - mAbsoluteMin;
		// A zero-width range maps every value to 0. Otherwise values are clamped: for range 10 to
		// 20, the value 25 gives 1.5, which becomes 1.
		return zRange == 0 ? 0d : Math.max(0d, Math.min(1d, (aValue.doubleValue() - mAbsoluteMin) / zRange));
	}

	private float toScreenX(double aNormalized) {
		// Example: a width of 300 and a radius of 24 put the fraction 0.5 at 24 + 0.5 * 252 = 150.
		return (float) (mThumbRadius + aNormalized * (getWidth() - 2 * mThumbRadius));
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		// Takes whatever width it is offered and a height of three thumb radii.
		setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), (int) (mThumbRadius * 3));
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		float zY = getHeight() / 2f;
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStrokeWidth(mThumbRadius / 3);
		aCanvas.drawLine(mThumbRadius, zY, getWidth() - mThumbRadius, zY, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
		aCanvas.drawLine(toScreenX(mNormalizedMin), zY, toScreenX(mNormalizedMax), zY, mPaint);
		aCanvas.drawCircle(toScreenX(mNormalizedMin), zY, mThumbRadius, mPaint);
		aCanvas.drawCircle(toScreenX(mNormalizedMax), zY, mThumbRadius, mPaint);
	}

	/** The thumb nearer the touch follows it; the thumbs never cross */
	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		// Touches are ignored when the track has no usable length, which also keeps the next
		// division from going by zero or below.
		if (!isEnabled() || getWidth() <= 2 * mThumbRadius) {
			return false;
		}
		double zNormalized = Math.max(0d, Math.min(1d, (aEvent.getX() - mThumbRadius) / (getWidth() - 2 * mThumbRadius)));
		switch (aEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Ties go to the min thumb, except when both thumbs sit together and the touch is to
			// their right. In that case the max thumb is taken, because a min thumb clamped to the
			// max could not move right.
			mDraggingMin = Math.abs(zNormalized - mNormalizedMin) <= Math.abs(zNormalized - mNormalizedMax)
					&& !(mNormalizedMin == mNormalizedMax && zNormalized > mNormalizedMax);
			// Stops a scrolling parent from taking the drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
			if (mDraggingMin) {
				mNormalizedMin = Math.min(zNormalized, mNormalizedMax);
			} else {
				mNormalizedMax = Math.max(zNormalized, mNormalizedMin);
			}
			invalidate();
			if (mNotifyWhileDragging) {
				notifyListener();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Without live updates, the listener hears once per gesture, at release.
			if (!mNotifyWhileDragging) {
				notifyListener();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void notifyListener() {
		if (mListener != null) {
			int zY = getHeight() / 2;
			// mDraggingMin stays set from the last gesture, so only the thumb that moved is
			// reported, in whole pixels.
			if (mDraggingMin) {
				mListener.onFirstThumbUpdate((int) toScreenX(mNormalizedMin), zY);
			} else {
				mListener.onSecondThumbUpdate((int) toScreenX(mNormalizedMax), zY);
			}
		}
	}
}
