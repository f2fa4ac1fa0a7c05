package com.prinemex.lumba;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager
{

	protected WeakReference<RecyclerView>	recyclerView	= new WeakReference<RecyclerView>(null);

	protected int							spanCount;


	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}


	/**
	 * The span count is returned unchanged unless the view is attached, laid out and in
	 * landscape. Example: width 1200, smallest width 800, span count 4 gives target 200. Trying
	 * 4, 5, 6, 7 gives 300, 240, 200 and 171, with differences 100, 40, 0 and 29. The difference
	 * grows at 7, so the loop stops and the result is 6.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		}

		if (recyclerView.getWidth() == 0) {
			// not laid out yet, recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();

		if (DisplayUtils.isLandscape(context)) {

			int width = recyclerView.getWidth();
			int targetSpanWidth = DisplayUtils.getSmallestScreenWidth(context) / spanCount;

			int spans = spanCount;
			int minimum = Integer.MAX_VALUE;
			int previous = Integer.MAX_VALUE;

			// try up to 8 extra spans and keep the one whose span width is
			// closest to the target, stopping once the difference grows
			for (int i = 0; i < 9; i++) {

				int candidate = spanCount + i;
				int spanWidth = width / candidate;
				int difference = Math.abs(spanWidth - targetSpanWidth);

				if (difference < minimum) {
					spans = candidate;
					minimum = difference;
					previous = difference;
				} else {
					if (difference > previous) {
						break;
					}
					previous = difference;
				}
			}

			return spans;
		} else {
			return spanCount;
		}
	}


	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		// A weak reference keeps the manager from holding the view alive, and it is cleared on
		// detach.
		recyclerView = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}


	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerView = new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		// The span count set from outside is stored, so every recompute starts from it. Computed
		// counts go to super.setSpanCount and never replace it.
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener
	implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView	recyclerView;


		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}


		@Override
		public final void onGlobalLayout() {
			RecyclerView recyclerView = this.recyclerView;
			// Before API 16 the removal method has the older name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}

	}

}
