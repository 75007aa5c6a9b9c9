/*
 * A RecyclerView that drops its adapter once it leaves its window; the three constructors only
 * pass their arguments through to RecyclerView.
 */
package com.ixrotor.AlfarizkiDev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which swaps out its adapter upon detachment.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown instead of keeping them for
        // the null adapter.
        swapAdapter(null, true);
    }
}
