/*
 * Grid layout manager that, on tablets, may raise the column count so cells in the attached
 * RecyclerView come close to the width a cell would have across the full screen at the current
 * count. The count is recomputed when the manager is attached. If the view has no width yet, a
 * one-shot global layout listener recomputes it once more. setSpanCount keeps the spanCount field
 * in step, and that field is the base for each recompute.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly and cleared on detach, so the manager does not keep a detached view reachable.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the column count from the width of the RecyclerView and a target cell width
     * derived from the screen width.
     *
     * @return The calculated column count.
     */
    protected final int computeSpanCount(final int startingSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return startingSpanCount;
        }

        // wait for the RecyclerView to be measureable before setting the column count
        final int recyclerViewWidth = recyclerView.getWidth();
        // A zero width means the view has not been laid out yet. The starting count is kept for
        // now, and the listener repeats this computation after layout.
        if (recyclerViewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return startingSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            // Example: a screen 1200 wide with 3 columns gives a target of 400. A 1600-wide view
            // tries 3 (533, off by 133), then 4 (400, off by 0), then 5 (320, off by 80, worse
            // than the last), and stops with 4.
            final int targetWidth = DisplayUtils.getScreenWidth(context) / startingSpanCount;

            int bestSpanCount = startingSpanCount;
            int bestSpanDiff = Integer.MAX_VALUE;
            int lastSpanDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from the starting count upward, and stops once the
            // difference grows from one count to the next.
            for (int i = 0; i < 9; ++i) {
                final int spanCountTentative = startingSpanCount + i;
                final int itemWidth = recyclerViewWidth / spanCountTentative;
                final int spanDiff = Math.abs(itemWidth - targetWidth);
                if (spanDiff < bestSpanDiff) {
                    bestSpanDiff = spanDiff;
                    bestSpanCount = spanCountTentative;
                } else if (spanDiff > lastSpanDiff) {
                    break;
                }
                lastSpanDiff = spanDiff;
            }
            return bestSpanCount;
        } else {
            // On phones the count is never changed.
            return startingSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // recompute the number of columns according to RecyclerView width
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; removeOnGlobalLayoutListener
            // exists only from Jelly Bean onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recompute the number of columns according to RecyclerView width
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
