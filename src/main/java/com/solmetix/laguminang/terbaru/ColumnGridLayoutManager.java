/*
 * Chooses the column count for a RecyclerView grid. The stored base count is used to compute a
 * count suited to the orientation when the grid is attached, or once it first gets a width, and
 * that count goes straight to GridLayoutManager. The view is held only by a weak reference, which
 * is cleared on detach.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its number of columns in landscape orientation.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last value passed to setSpanCount and serves as the base for the column
     * calculation, whose result goes to GridLayoutManager alone.
     */
    protected int spanCount;
    /**
     * Starts empty, so calculateColumnSpan returns the base count until attach; it is weak so the
     * manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @SuppressWarnings("WeakerAccess")
    protected final int calculateColumnSpan(int spanCount) {
        // The base count comes back unchanged when no view is attached, in portrait, or when the
        // view has no width yet; in the last case a SpanCountUpdater is also registered to redo
        // the work after layout.
        final int calculatedSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            calculatedSpanCount = spanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            calculatedSpanCount = spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                // For landscape orientation, try to keep the width of each card as close as possible
                //  to the portrait width, by trying different numbers of columns
                int portraitWidth = ScreenUtils.getPortraitWidth(context);
                int layoutWidth = recyclerView.getWidth();
                int portraitWidthPerColumn = portraitWidth / spanCount;
                int optimumDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                int optimumSpanCount = spanCount;
                final int maxSpanCount = 9;
                // Tries nine counts, from the base up to base plus eight, and stops once the gap
                // grows. Example: base 2, portrait width 1080, layout width 1920 gives 540 per
                // portrait column; three and four columns give gaps 100 and 60, five gives 156, so
                // the loop breaks with 4.
                for (int trialSpanCount = spanCount; trialSpanCount < spanCount + maxSpanCount; ++ trialSpanCount) {
                    int trialWidthPerColumn = layoutWidth / trialSpanCount;
                    int diff = Math.abs(trialWidthPerColumn - portraitWidthPerColumn);
                    if (diff < optimumDiff) {
                        optimumDiff = diff;
                        optimumSpanCount = trialSpanCount;
                    } else if (diff > lastDiff) {
                        // we are not going to get any closer
                        break;
                    }
                    lastDiff = diff;
                }
                calculatedSpanCount = optimumSpanCount;
            } else {
                calculatedSpanCount = spanCount;
            }
        }
        return calculatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Goes through super so the stored base count is not replaced by the computed one.
        super.setSpanCount(calculateColumnSpan(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Only records the base; the fitted count is applied on the next attach or layout.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // Removes itself first so it fires only once; the older removal method is used below
            // API 16, where removeOnGlobalLayoutListener does not exist.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateColumnSpan(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
