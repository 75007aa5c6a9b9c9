package com.ixrotor.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that recalculates the number of columns from the width of
 * the attached RecyclerView, so that each column stays close to the screen
 * width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span count last set through setSpanCount().
     */
    protected int requestedSpanCount;

    /**
     * Weak reference to the RecyclerView being managed. It is set in
     * onAttachedToWindow() and cleared in onDetachedFromWindow().
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Creates the default GridLayoutManager with the a fixed number
     * of columns.  However, depending on what's passed in for spanCount,
     * the actual number of columns will be recalculated on the fly.
     *
     * @param context The current context, will be used to access resources.
     * @param spanCount The total number of columns to split the view into.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Recalculates the number of columns.
     *
     * @param spanCount total number of spans (columns) for the GridLayout
     * @return the recalculated number of columns, or spanCount if it
     * cannot be calculated (yet).
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        Context context;
        if (recyclerView == null)
            return spanCount;

        else if (recyclerView.getWidth() == 0) {
            // Not measured yet: recalculate once the layout pass has happened.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The listener removes itself after the first layout, so each unmeasured call causes
            // only one recalculation.
            ColumnLayoutListener listener = new ColumnLayoutListener(recyclerView);
            observer.addOnGlobalLayoutListener(listener);
            return spanCount;
        }

        context = recyclerView.getContext();
        // Screens that are not large keep the requested count unchanged.
        if (!ScreenUtils.isLargeScreen(context)) {
            return spanCount;
        }
        else {
            // Try up to 9 column counts starting at spanCount and keep the one whose
            // column width is closest to the goal width; stop once it gets worse.
            int bestColumnCount = spanCount;
            // spanCount must be positive. For example, a 1200 px screen with spanCount 3 gives a
            // goal of 400. In a 1000 px view, 3 columns are 333 wide (difference 67) and 4 columns
            // are 250 wide (difference 150), so the loop stops and 3 is kept.
            int goalWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int minimalDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int col = spanCount + i;
                int expectedWidth = recyclerView.getWidth() / col;
                int difference = Math.abs(expectedWidth - goalWidth);

                if (difference < minimalDifference) {
                    minimalDifference = difference;
                    bestColumnCount = col;
                }
                else if (difference > previousDifference)
                    break;
                previousDifference = difference;
            }

            return bestColumnCount;
        }
    }

    /**
     * Called when this RecyclerView is about to be displayed
     * to the user. Recalculates the number of columns.
     *
     * @param recyclerView The recycler view for which onAttachedToWindow()
     *                     was called
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        // setSpanCount() also stores the result in requestedSpanCount, so the next recalculation
        // starts from the computed count.
        int spanCount = computeSpanCount(requestedSpanCount);
        setSpanCount(spanCount);
    }

    /**
     * Called when a RecyclerView is about to be hidden from the UI.
     * Releases the reference to it.
     *
     * @param view The recycler view for which onDetachedFromWindow()
     *             was called
     * @param recycler The recycler responsible for this view
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // While the view is detached, computeSpanCount() returns its argument unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count and remembers it as the starting point for
     * the next recalculation.
     *
     * @param spanCount the requested number of columns.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        requestedSpanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * This is a strong reference, held until onGlobalLayout() fires.
         */
        private RecyclerView recyclerView = null;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener() only exists from API 16; older versions need the
                // deprecated name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // This assumes the view's layout manager is a GridLayoutManager; when it is this
            // class, setSpanCount() also updates requestedSpanCount.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
