/*
 * Touch listener that starts a swipe on a RecyclerView row when a finger goes down. It holds the
 * canvas, row holder, offsets, action state and active flag taken from one item-draw pass. On
 * ACTION_DOWN it replays them unchanged into SwipeCallback.startSwipe.
 */
package com.evnevex.breather;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

class SwipeDownListener implements View.OnTouchListener {
    final SwipeCallback swipeCallback;
    final Canvas canvas;
    final RecyclerView recyclerView;
    final RecyclerView.ViewHolder viewHolder;
    /**
     * Offsets are snapshots from the draw pass that built this listener; they do not follow later
     * finger movement.
     */
    final float dx;
    final float dy;
    final int actionState;
    final boolean isCurrentlyActive;

    SwipeDownListener(SwipeCallback swipeCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean isCurrentlyActive) {
        this.swipeCallback = swipeCallback;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dx = dx;
        this.dy = dy;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN starts the swipe; move, up and cancel events pass through untouched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.swipeCallback.startSwipe(this.canvas, this.recyclerView, this.viewHolder, this.dx, this.dy, this.actionState, this.isCurrentlyActive);
        }

        // Always return false so the touches get passed through
        return false;
    }

}
