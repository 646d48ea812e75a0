/*
 * A RecyclerView that removes its adapter whenever it is detached from its window.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // The superclass detach runs first; swapAdapter(null, true) then removes and recycles the
        // current item views, so a caller must set an adapter again after a later reattach.
        super.onDetachedFromWindow();
        // Let go of the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
