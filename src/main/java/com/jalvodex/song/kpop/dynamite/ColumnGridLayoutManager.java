package com.jalvodex.song.kpop.dynamite;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that dynamically adjusts the span
 * count to the width of the attached recycler view. If adaptive columns
 * are not enabled, then this will behave as a normal {@link GridLayoutManager}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/** Span count set by the caller, the minimum of the calculated count */
	protected int spanCount;
	/** Weak reference to attached recycler view */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Creates a grid layout manager with the initial span count.
	 *
	 * This will stay the same if adaptive columns are not enabled.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The count is remembered so the next recalculation uses it as its minimum.
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		// The count last set by the caller is passed as the minimum. The calculated count goes to
		// the base class only, so it does not become the minimum of the next attach.
		super.setSpanCount(calculateSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * Calculates the span count based on current width of attached grid view.
	 *
	 * @param defaultSpanCount default (minimum) span count
	 * @return calculated span count based on width of attached grid view,
	 *         or default span count if unable to calculate
	 */
	protected final int calculateSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		}

		// check if recycler view has no laid out size yet
		if (recyclerView.getWidth() == 0) {
			// listen for layout of recycler view
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return defaultSpanCount; // return default span count for now
		}

		// only adjust the span count if adaptive columns are enabled
		Context context = recyclerView.getContext();
		if (DisplayUtils.isAdaptiveColumnsEnabled(context)) {
			final int width = recyclerView.getWidth();
			// Example: display 1080 and default 2 give a desired width of 540. A 1600-wide view
			// gives deltas 260, 7 and 140 for 2, 3 and 4 spans, so the loop stops at 4 and returns
			// 3. defaultSpanCount must be positive.
			final int desiredColWidth = (DisplayUtils.getDisplayWidth(context) / defaultSpanCount);
			int optimalSpanCount = defaultSpanCount;
			int optimalDelta = Integer.MAX_VALUE;
			// calculate fixed number of times
			int lastDelta = Integer.MAX_VALUE;
			// At most nine counts are tried, from default to default + 8. The loop stops once the
			// delta rises after the best one.
			for (int addSpans = 0; addSpans < 9; addSpans++) {
				int testSpanCount = defaultSpanCount + addSpans;
				int testColumnWidth = width / testSpanCount;
				int delta = Math.abs(testColumnWidth - desiredColWidth);
				// check if this is the new optimal
				if (delta < optimalDelta) {
					optimalDelta = delta;
					optimalSpanCount = testSpanCount;
				} else if (delta > lastDelta) {
					// optimal must have already happened before
					break;
				}
				// keep track of last delta
				lastDelta = delta;
			}
			return optimalSpanCount;
		}
		return defaultSpanCount;
	}

	/**
	 * Listener for global layout of attached recycler view.
	 */
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		/**
		 * Constructor.
		 *
		 * @param recyclerView recycler view
		 */
		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// remove this listener now
			// The listener is removed before the span count is set, so the relayout it causes does
			// not trigger it again. removeGlobalOnLayoutListener is the only name available before
			// Jelly Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// set span count using calculated width, keeping the caller's count as the minimum
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
