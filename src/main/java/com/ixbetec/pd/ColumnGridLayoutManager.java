package com.ixbetec.pd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that calculates the needed column span on its own, based on the
 * width of its recycler view and the width of the device's screen.
 */
public class ColumnGridLayoutManager
    extends GridLayoutManager
    {

    // region Auxiliary inner classes

    protected final class SpanCountUpdater
        implements ViewTreeObserver.OnGlobalLayoutListener
        {

        // Fields
        private RecyclerView recyclerView;

        // Constructor
        public SpanCountUpdater(RecyclerView recyclerView)
            {
            // The listener holds a strong reference to the view only until it removes itself on
            // the first callback.
            this.recyclerView = recyclerView;
            }

        // Implementation of OnGlobalLayoutListener.onGlobalLayout
        // Method executed after the listener receives a broadcast message that the global layout of the recycler view has changed
        @Override
        public final void onGlobalLayout()
            {
            // Remove the listener after the first callback has been received
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Update recycler view span count now that the view has been laid out
            GridLayoutManager gridLayoutManager = ((GridLayoutManager)recyclerView.getLayoutManager());
            // This resumes from the last span count passed to setSpanCount. The cast requires the
            // recycler's layout manager to be a GridLayoutManager.
            gridLayoutManager.setSpanCount(ColumnGridLayoutManager.this.resolveSpanCount(spanCount));
            }
        }

    // endregion

    // region Fields

    // Last span count set on this layout manager
    protected int spanCount;

    // Recycler view for which the span count is requested
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    // endregion

    // region Constructor

    /**
     * Initializes a column grid layout manager using the same span count for all rows.
     *
     * @param context A reference to the app's current context
     * @param spanCount The initial number of items per row
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
        {
        // Delegate superclass initialization
        super(context, spanCount);
        }

    // endregion

    // region Custom span count calculation

    /**
     * Calculates a suitable value for this layout manager's span count, by comparing the item width
     * of the recycler view for successive spans with the screen width divided by the given span count.
     *
     * @param spanCount The span count to start from
     * @return The resolved span count, or the given one if it cannot be resolved yet
     */
    protected final int resolveSpanCount(int spanCount)
        {
        // Return given span count if recycler reference has expired
        RecyclerView recyclerView = this.recyclerRef.get();
        // Before attach or after detach the reference is empty, and the input comes back
        // unchanged.
        if (recyclerView == null)
            return spanCount;

        // If measured width of recycler view is 0, delay span count resolution until view has been laid out
        if (recyclerView.getWidth() == 0)
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        else // Otherwise run span count resolution to adapt current span count to screen layout
            {
            Context context = recyclerView.getContext();
            // When orientation is not significant, execution falls through and the input is
            // returned unchanged.
            if (ScreenUtils.isOrientationSignificant(context))
                {
                // Get recycler view measurements
                int recyclerWidth = recyclerView.getWidth();

                // Calculate estimated span 1 value
                int screenWidth = ScreenUtils.getScreenWidth(context);
                // spanCount must be positive, because 0 throws ArithmeticException here.
                int span1Pixels = screenWidth / spanCount;

                // Try up to 9 successive spans, keeping the one whose item width is closest to the estimated one
                int span = spanCount, previousSpan = spanCount, minimumDifference = Integer.MAX_VALUE, previousDifference = minimumDifference, currentDifference;
                // Spans only increase from spanCount, so the result lies between spanCount and
                // spanCount + 8. Example: a 1080 px screen with spanCount 2 gives a 540 px target.
                // On a 1600 px view, span 2 gives 800 (difference 260), span 3 gives 533
                // (difference 7), and span 4 gives 400 (difference 140, which grew), so the result
                // is 3.
                for (int counter = 0; counter < 9; counter++, previousDifference = currentDifference)
                    {
                    // Calculate current span difference with recycler measured width
                    int currentSpanPixels = recyclerWidth / span;
                    currentDifference = Math.abs(currentSpanPixels - span1Pixels);
                    if (currentDifference < minimumDifference)
                        {
                        minimumDifference = currentDifference;
                        previousSpan = span;
                        }
                    else if (currentDifference > previousDifference)
                        return previousSpan;

                    // Try the next span
                    span++;
                    }
                // All nine spans were tried without the difference growing, so the best one seen
                // is returned.
                return previousSpan;
                }
            }

        // Return given span count value when it cannot be resolved
        return spanCount;
        }

    // endregion

    // region Overrides

    @Override
    public void onAttachedToWindow(RecyclerView view)
        {
        // Call superclass
        super.onAttachedToWindow(view);

        // Update recycler view weak reference
        recyclerRef = new WeakReference<>(view);

        // Resolve recycler view span count for the current recycler view
        setSpanCount(resolveSpanCount(spanCount));
        }

    /**
     * Clearing the reference makes later resolutions return their input until the view is attached
     * again.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
        {
        // Call superclass
        super.onDetachedFromWindow(view, recycler);

        // Invalidate recycler view weak reference
        recyclerRef = new WeakReference<>(null);
        }

    @Override
    public void setSpanCount(int spanCount)
        {
        super.setSpanCount(spanCount);
        // The resolved value is the starting point for the next resolution. Because
        // resolveSpanCount never returns less than its input, repeated attaches never lower the
        // span count.
        this.spanCount = spanCount;
        }

    // endregion

    }
