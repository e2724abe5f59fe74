/*
 * Grid layout manager that may replace the requested span count with one derived from the attached
 * RecyclerView's width. The requested count is kept in its own field, so each new count is worked
 * out from it and not from an earlier result. On attach the view is held weakly and a count is
 * computed at once; if the view has no width yet, a one-shot layout listener computes it again
 * later.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a view alive; when it is empty, computeSpanCount returns
     * the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Internal updates call super.setSpanCount directly, so only callers change the requested
        // count stored here.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs once; the older method name is used below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Uses the outer super call so the adjusted count does not overwrite the requested
            // one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        if (recyclerView.getWidth() == 0) {
            // At this point, recyclerView.getWidth will return zero until it completes its first layout pass.  Create
            // a listener to update our span count when it is ready.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAutoColumns(context)) {
            int width = recyclerView.getWidth();
            // For example, a reference width of 1200 and 3 requested columns give a desired width
            // of 400.
            int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;  // Desired column width in pixels
            int bestColumns = spanCount;

            int bestDiff = Integer.MAX_VALUE;  // best difference between the desired column width and actual
            int lastDiff = Integer.MAX_VALUE;  // last difference
            // Tries spanCount to spanCount+8 columns and keeps the closest width, so the result is
            // never below spanCount. Width 1800 against 400: 3 gives 600 (diff 200), 4 gives 450
            // (50), 5 gives 360 (40), and 6 gives 300 (100), which stops the loop, leaving 5.
            for (int i = 0; i < 9; i++) {
                int columns = spanCount + i;  // # of columns
                int columnWidth = width / columns;  // column width
                int diff = Math.abs(columnWidth - desiredColumnWidth);
                if (diff < bestDiff) {
                    bestColumns = columns;
                    bestDiff = diff;
                } else if (diff > lastDiff)
                    break;  // anything > the last iteration will be even worse.

                lastDiff = diff;
            }

            return bestColumns;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later computations fall back to the requested count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
}
