/*
 * Passes the Canvas from every RecyclerView.ItemDecoration onDraw(...) call to
 * SwipeCallback.draw, so the swipe callback paints on each list redraw; the other arguments are
 * unused.
 */
package com.evnevex.breather;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

class RecyclerTouchListener extends RecyclerView.ItemDecoration {
    final MainActivity activity;
    final SwipeCallback swipeCallback;

    RecyclerTouchListener(MainActivity activity, SwipeCallback swipeCallback) {
        this.activity = activity;
        this.swipeCallback = swipeCallback;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        swipeCallback.draw(canvas);
    }
}
