/*
 * Stand-in for the support library's RecyclerView (com.android.support is not served): a ViewGroup
 * that tells its layout manager when it is attached to and detached from its window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * In this stub, replacing a layout manager never tells the old one it was detached;
     * RecyclerView detaches the previous manager first when it is attached.
     */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null && isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
