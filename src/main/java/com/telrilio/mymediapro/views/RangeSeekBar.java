/*
 * Two-thumb range picker drawn entirely on a Canvas. valueToX and xToValue map between values and
 * pixels across the track, which is inset by one thumb radius at each end. onTouchEvent picks a
 * thumb on ACTION_DOWN, then moves it on every event that follows, clamped so it never passes the
 * other thumb. onDraw paints the grey track, the cyan selected span and two white thumbs from the
 * current mMin and mMax.
 */
package com.telrilio.mymediapro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that picks an inclusive range of whole numbers between an absolute
 * minimum and maximum, for example frames 1..60. Built in code; a drag moves the thumb nearest to
 * the touch, and the listener hears every change.
 */
public class RangeSeekBar extends View {

	public interface OnRangeSeekBarChangeListener {
		void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);
	}

	private final int mAbsoluteMin, mAbsoluteMax;
	private int mMin, mMax;
	private boolean mDraggingMin;
	private final float mThumbRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener mListener;

	public RangeSeekBar(int absoluteMin, int absoluteMax, Context context) {
		super(context);
		mAbsoluteMin = mMin = absoluteMin;
		mAbsoluteMax = mMax = absoluteMax;
		// A 12 dp radius, converted to pixels; the view is three radii tall.
		mThumbRadius = 12 * context.getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (mThumbRadius * 3));
	}

	public Integer getSelectedMinValue() {
		return mMin;
	}

	public Integer getSelectedMaxValue() {
		return mMax;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever width the parent offers and ignores the height spec, so the height is
		// always three thumb radii.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mThumbRadius * 3));
	}

	private float valueToX(int value) {
		float span = getWidth() - 2 * mThumbRadius;
		if (mAbsoluteMax == mAbsoluteMin) {
			return mThumbRadius;
		}
		// Example: width 240 px and radius 12 give a 216 px span. For the range 1..60, value 30
		// sits at 12 + 216 × 29 / 59 ≈ 118.2 px.
		return mThumbRadius + span * (value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
	}

	private int xToValue(float x) {
		float span = getWidth() - 2 * mThumbRadius;
		if (span <= 0) {
			return mAbsoluteMin;
		}
		// The ratio is clamped to 0..1, so touches outside the track snap to the ends; rounding
		// picks the nearest whole value.
		float ratio = Math.max(0f, Math.min(1f, (x - mThumbRadius) / span));
		return mAbsoluteMin + Math.round(ratio * (mAbsoluteMax - mAbsoluteMin));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(mThumbRadius / 3);
		canvas.drawLine(mThumbRadius, cy, getWidth() - mThumbRadius, cy, mPaint);
		mPaint.setColor(Color.CYAN);
		canvas.drawLine(valueToX(mMin), cy, valueToX(mMax), cy, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(valueToX(mMin), cy, mThumbRadius, mPaint);
		canvas.drawCircle(valueToX(mMax), cy, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int value = xToValue(event.getX());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The thumb nearer the touch is taken; on a tie the one on the touched side.
				mDraggingMin = Math.abs(event.getX() - valueToX(mMin)) < Math.abs(event.getX() - valueToX(mMax))
						|| (mMin == mMax && value < mMin);
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// fall through: a tap also moves the thumb
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// A thumb never passes the other one.
				int oldMin = mMin, oldMax = mMax;
				if (mDraggingMin) {
					mMin = Math.min(value, mMax);
				} else {
					mMax = Math.max(value, mMin);
				}
				// The listener is called only when a value actually changed, not on every move
				// event.
				if ((oldMin != mMin || oldMax != mMax) && mListener != null) {
					mListener.onRangeSeekBarValuesChanged(this, mMin, mMax);
				}
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
