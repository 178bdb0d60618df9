/*
 * Touch listener that decides, when a swipe gesture ends, whether a row's side action stays
 * revealed. It compares the horizontal offset captured at creation with a 120-pixel threshold and
 * writes the outcome into the shared SwipeCallback fields released and swipeState. It then asks
 * SwipeCallback to redraw the row and update its swipe state.
 */
package com.evnevex.breather;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

class SwipeMoveListener implements View.OnTouchListener {
    final SwipeCallback swipeCallback;
    final float dx;
    final Canvas canvas;
    final RecyclerView recyclerView;
    final RecyclerView.ViewHolder viewHolder;
    final float dy;
    final int actionState;
    final boolean isCurrentlyActive;

    SwipeMoveListener(SwipeCallback swipeCallback, float dx, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dy, int actionState, boolean isCurrentlyActive) {
        this.swipeCallback = swipeCallback;
        this.dx = dx;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dy = dy;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // released is recomputed on every event, so it is true only for the up or cancel event
        // itself and turns false again on the next down or move.
        this.swipeCallback.released = (event.getAction() ==  MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP);
        if (this.swipeCallback.released) {
            // Past the threshold in either direction, keep the matching action visible
            if (this.dx < -120.0f) {
                this.swipeCallback.swipeState = SwipeCallback.SwipeState.RIGHT_VISIBLE;
            } else if (this.dx > 120.0f) {
                this.swipeCallback.swipeState = SwipeCallback.SwipeState.LEFT_VISIBLE;
            }
            // While swipeState is still GONE, nothing is redrawn and the swipe state is not
            // updated.
            if (this.swipeCallback.swipeState != SwipeCallback.SwipeState.GONE) {
                swipeCallback.moveSwipe(this.canvas, this.recyclerView, this.viewHolder, this.dx, this.dy, this.actionState, this.isCurrentlyActive);
                SwipeCallback.updateSwipeState(this.swipeCallback, this.recyclerView, false);
            }
        }
        return false;
    }
}
