package com.fenlatix.btslyricswallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that dynamically finds an optimum span
 * count based on the width of its RecyclerView.
 *
 */

@SuppressWarnings("ALL")
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** A weak reference to the recycler view, so that the layout manager does not leak it.
     * Also being
     * informed when the recycler view is attached and detached allows us
     * to perform some initialization on onAttachedToWindow() and
     * cleanup on onDetachedFromWindow()
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /** The span count. */
    protected int spanCount;

    /** The span count asked for at construction; every attach adapts from it. */
    private final int defaultSpanCount;


    /**
     * Instantiates a new column grid layout manager.
     *
     * @param context   the context
     * @param spanCount the span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Chooses the span count whose column width is nearest the reference width divided by
     * defaultSpans, trying defaultSpans through defaultSpans + 8; defaultSpans must be positive.
     * Example: reference 1080, defaultSpans 2, target 540, view width 1600: 2 spans give 800 (off
     * 260), 3 give 533 (off 7), 4 give 400 (off 140, worse), so 3 is returned.
     */
    protected final int calculateSpanCount(int defaultSpans) {
        final RecyclerView view = this.recyclerRef.get();
        if (view==null) {
            // Try again next time
            return defaultSpans;
        } else if (view.getWidth() == 0) {
            // Recycler view not ready - wait.
            ViewTreeObserver vto = view.getViewTreeObserver();
            // A width of 0 means layout has not happened yet; the listener recalculates once it
            // has and then removes itself.
            vto.addOnGlobalLayoutListener(new ViewReadyListener(view));
            return defaultSpans;
        }

        final Context context = view.getContext();
        if (LayoutUtils.useAdaptiveColumns(context)) {
            // Figure out what gave us the closest span count to targetWidth
            int best = defaultSpans;
            int bestScore = Integer.MAX_VALUE;
            int lastScore = Integer.MAX_VALUE;
            final int targetWidth = LayoutUtils.getReferenceWidth(context) / defaultSpans;

            // Column width only shrinks as spans grow, so once the score starts rising no later
            // count can win.
            for (int i = 0; i < 9; ++i) {
                int spans = defaultSpans + i;

                int score = Math.abs((view.getWidth() / spans) - targetWidth);
                if (score < bestScore) {
                    bestScore = score;
                    best = spans;
                } else if (score > lastScore) {
                    break;
                }
                lastScore = score;
            }

            return best;
        }
        // With adaptive columns off, the span count is left unchanged.
        return defaultSpans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Save weak reference
        this.recyclerRef = new WeakReference<RecyclerView>(view);
        // Calculate the span count and set it
        setSpanCount(calculateSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clear the weak reference
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ViewReadyListener implements ViewTreeObserver.OnGlobalLayoutListener  {

        private RecyclerView recyclerView = null;

        public ViewReadyListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // Before JELLY_BEAN the removal method has the older removeGlobalOnLayoutListener
            // name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
               view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
