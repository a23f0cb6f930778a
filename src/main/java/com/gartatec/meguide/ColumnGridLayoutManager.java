package com.gartatec.meguide;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, in multi-pane mode, picks the span count whose column width
 * comes closest to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Up to nine span counts are tried, from spanCount to spanCount + 8.
     */
    protected static final int AUTO_FIT_RANGE = 9;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This has no initializer on purpose. The super constructor calls the overridden setSpanCount,
     * and an initializer would overwrite that value afterwards.
     */
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A one-shot listener that removes itself on the first layout pass and then recomputes the
     * span count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The computed count leaves the configured spanCount as it is.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns spanCount unchanged when the view is detached, not yet measured, or not in
     * multi-pane mode. The result is never below spanCount, because the search only adds to it.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return spanCount;
        // A width of 0 means the view is not measured yet. The count is recomputed after the next
        // layout pass.
        if (recyclerView.getWidth() == 0) {
            // recycler view's size is not known yet;
            // let's recompute this later and set it then
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isMultiPane(context)) {
        // into or out of multi-pane mode

            final int recyclerWidthPx = recyclerView.getWidth();
            /* try AUTO_FIT_RANGE values starting from the given spanCount;
             * use as spanCount the one which gives columns closest in width to
             * ScreenUtils.getContentWidthPx(context) / spanCount
             */
            final int spanWidthPxTarget = ScreenUtils.getContentWidthPx(context) / spanCount;
            // With a content width of 1200 and spanCount 3, the target is 400. For a width of
            // 1800: 3 → 600 (diff 200), 4 → 450 (50), 5 → 360 (40), 6 → 300 (100), then stop,
            // giving 5. spanCount must be above 0 for these divisions.
            int bestSpanCount = spanCount;
            int bestDiffWidthValuePx = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            for (int addToSpanCount = 0; addToSpanCount < AUTO_FIT_RANGE; addToSpanCount++) {
                int newSpanCount = spanCount + addToSpanCount;
                int newWidthPx = recyclerWidthPx / newSpanCount;
                int diffWidthValuePx = Math.abs(newWidthPx - spanWidthPxTarget);

                if (diffWidthValuePx < bestDiffWidthValuePx) {
                    bestDiffWidthValuePx = diffWidthValuePx;
                    bestSpanCount = newSpanCount;
                } else
                if (previousDiff < diffWidthValuePx) // the underlying math function has found a minimum value,
                                                     // and is now returning higher values: nothing ahead
                    break;
                // The search stops at the first step whose difference is larger than the one
                // before.
                previousDiff = diffWidthValuePx;
            }
            return bestSpanCount;
        } else {
        // out of or into single-pane mode

            return spanCount;
        }
    }

    /**
     * You should always call super implementation of this method when overriding.
     *
     * @param recyclerView the RecyclerView being attached
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Only the configured count is kept in the field, so each attach searches from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Without a view, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
