/*
 * Horizontal adapter-backed list. The adapter supplies items, and a GestureDetector turns drags
 * and flings into a single scroll offset, mOffset. Every change of mOffset or of the data requests
 * a layout. onLayout walks the cached item widths to find the first visible item, then attaches
 * and places items until the right edge. Widths are measured lazily and kept in mWidths, which
 * maxOffset uses to bound scrolling. Detached views go to mRecycled and come back as convert
 * views.
 */
package com.telrilio.mymediapro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.telrilio.mymediapro.R;

import java.util.ArrayList;

/**
 * A list that lays its items out in one row and scrolls sideways. Only the items in view are
 * attached; views leaving the screen are handed back to the adapter as convert views.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * Views removed from the row, reused last-in-first-out by obtainView. Cleared on every reset,
	 * because after a data change old views may no longer fit the adapter.
	 */
	private final ArrayList<View> mRecycled = new ArrayList<View>();
	private final Rect mRect = new Rect();
	private Drawable mDivider;
	private int mDividerWidth;
	/** Horizontal scroll offset in pixels. */
	private int mOffset;
	/** Adapter position of the first attached child. */
	private int mFirstPosition;
	/** Widths of the items measured so far, by position (0 = not measured). */
	private int[] mWidths = new int[0];
	/** Offset of the attached children; -1 once the data changed, so they are fetched again. */
	private int mLaidOffset = -1;

	/**
	 * A content change keeps the scroll position, while invalidation returns to the start. Both
	 * clear the attached views and the width cache.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset(false);
		}

		@Override
		public void onInvalidated() {
			reset(true);
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling the moment a finger touches down. Returning true is what
				// makes the detector deliver the scroll and fling events that follow.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollTo(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward swipe must increase the offset. The fling
				// is bounded to 0..maxOffset, and computeScroll then steps mOffset along it frame
				// by frame.
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(mRect);
					if (mRect.contains((int) e.getX(), (int) e.getY())) {
						// Children are attached in adapter order starting at mFirstPosition, so
						// the child index maps directly to the adapter position.
						int position = mFirstPosition + i;
						OnItemClickListener listener = getOnItemClickListener();
						if (listener != null) {
							listener.onItemClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
						}
						return true;
					}
				}
				return false;
			}
		});
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
			mDivider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
			// Without a dividerWidth attribute, the divider's intrinsic width is used. Drawables
			// without a size report -1, which the next check clamps to 0.
			mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
					mDivider != null ? mDivider.getIntrinsicWidth() : 0);
			if (mDividerWidth < 0) {
				mDividerWidth = 0;
			}
			a.recycle();
		}
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		reset(true);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset(boolean toStart) {
		removeAllViewsInLayout();
		mRecycled.clear();
		// Resized to the new item count and zeroed, so every width is measured again on demand.
		mWidths = new int[mAdapter == null ? 0 : mAdapter.getCount()];
		// mOffset is never negative, so -1 can never match it; the next onLayout therefore
		// rebuilds all children.
		mLaidOffset = -1;
		if (toStart) {
			mOffset = 0;
		}
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// let a drag scroll the row even when it starts on a child
		return mGesture.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	private void scrollTo(int offset) {
		// Clamped to 0..maxOffset so neither a drag nor a fling can scroll past either end.
		mOffset = Math.max(0, Math.min(offset, maxOffset()));
		requestLayout();
	}

	/** Total row width less the view width, counting unmeasured items as the last measured one. */
	private int maxOffset() {
		int total = 0;
		int known = 0;
		for (int w : mWidths) {
			if (w > 0) {
				known = w;
			}
			total += (w > 0 ? w : known) + mDividerWidth;
		}
		// Example: widths {100, 0, 0}, a 10 px divider and a 150 px content width. Unmeasured
		// items count as 100, so total = 3 × 110 = 330. Removing the trailing divider gives 320,
		// and 320 − 150 = 170.
		return Math.max(0, total - mDividerWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private View obtainView(int position) {
		// The adapter may reuse the convert view or ignore it.
		View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convert, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Added without requesting another layout, since this runs inside onLayout, and the width
		// is recorded for later passes and for maxOffset.
		addViewInLayout(child, -1, lp, true);
		measureItem(child);
		mWidths[position] = child.getMeasuredWidth();
		return child;
	}

	private void measureItem(View child) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int width = child.getLayoutParams().width;
		// Only a positive layout width is forced. WRAP_CONTENT and MATCH_PARENT are both negative,
		// so they measure unspecified and the item takes its natural width. The height always
		// fills the padded view height.
		int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Passes that change neither size, data nor offset only re-measure children that asked for
		// it, in place.
		if (!changed && mLaidOffset == mOffset) {
			// same data, size and scroll: keep the children, so the adapter is not asked again
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.isLayoutRequested()) {
					measureItem(child);
					child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(),
							child.getTop() + child.getMeasuredHeight());
				}
			}
			return;
		}
		mLaidOffset = mOffset;
		// Every current child goes to the recycle list before the row is rebuilt from scratch.
		for (int i = 0; i < getChildCount(); i++) {
			mRecycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		if (mWidths.length != count) {
			mWidths = new int[count];
		}
		int width = right - left - getPaddingRight();
		// x of the item at position, measuring items on the way
		int x = getPaddingLeft() - mOffset;
		int position = 0;
		while (position < count) {
			int w = mWidths[position];
			if (w == 0) {
				// An unmeasured item is fetched only to learn its width, then detached and
				// recycled at once.
				View v = obtainView(position);
				w = v.getMeasuredWidth();
				removeViewInLayout(v);
				mRecycled.add(v);
			}
			if (x + w > getPaddingLeft()) {
				break;
			}
			x += w + mDividerWidth;
			position++;
		}
		mFirstPosition = position;
		int childTop = getPaddingTop();
		// Fills until the next item would start at or beyond the right padding edge, or the
		// adapter runs out.
		while (position < count && x < width) {
			View child = obtainView(position);
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mDividerWidth;
			position++;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDivider == null || mDividerWidth == 0) {
			return;
		}
		// One divider is drawn in each gap, at the right edge of every child except the last. This
		// matches the mDividerWidth spacing that onLayout leaves.
		for (int i = 0; i < getChildCount() - 1; i++) {
			View child = getChildAt(i);
			mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
			mDivider.draw(canvas);
		}
	}

}
