/*
 * Passes the Canvas from every RecyclerView.g a(...) call to SwipeCallback.draw, so the swipe
 * callback paints on each list redraw; the other arguments are unused.
 */
package com.evnevex.breather;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

class RecyclerTouchListener extends RecyclerView.g {
    final MainActivity activity;
    final SwipeCallback decorator;

    RecyclerTouchListener(MainActivity activity, SwipeCallback swipeCallback) {
        this.activity = activity;
        decorator = swipeCallback;
    }

    @Override
    public void a(Canvas canvas, RecyclerView recyclerView, RecyclerView.t state) {
        decorator.draw(canvas);
    }
}
