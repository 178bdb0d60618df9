/*
 * Touch listener that finishes a swipe on ACTION_UP. It redraws the row at zero horizontal offset,
 * installs NoOpTouchListener on the RecyclerView, and fires the revealed side action if the finger
 * lifts inside its bounds. Afterwards it resets the shared SwipeCallback fields swipeState,
 * swipingView and released, so the next gesture starts from GONE with no row held.
 */
package com.evnevex.breather;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

class SwipeReleaseListener implements View.OnTouchListener {
    final SwipeCallback swipeCallback;
    final Canvas canvas;
    final RecyclerView recyclerView;
    final RecyclerView.ViewHolder viewHolder;
    final float dx;
    final int actionState;
    final boolean isCurrentlyActive;

    SwipeReleaseListener(SwipeCallback swipeCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, int actionState, boolean isCurrentlyActive) {
        this.swipeCallback = swipeCallback;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dx = dx;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP finishes the swipe; ACTION_CANCEL and every other event leave the row and
        // the shared state as they are.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Redraw the item with no horizontal offset
            SwipeCallback.drawSwipe(this.swipeCallback, this.canvas, this.recyclerView, this.viewHolder, 0, this.dx, this.actionState, this.isCurrentlyActive);

            // Replace this listener with one that ignores touches
            this.recyclerView.setOnTouchListener(new NoOpTouchListener(this));
            SwipeCallback.updateSwipeState(this.swipeCallback, this.recyclerView, true);

            this.swipeCallback.released = false;

            // An action fires only if a listener is set and actionBounds exists and contains the
            // lift point. A lift outside the bounds still resets the state below without firing
            // anything.
            if (swipeCallback.actionListener != null) {
                if (this.swipeCallback.actionBounds != null && this.swipeCallback.actionBounds.contains(event.getX(), event.getY())) {
                    // LEFT_VISIBLE, set when dx was above 120, fires onLeftSwipe; RIGHT_VISIBLE,
                    // set when dx was below -120, fires onRightSwipe; GONE fires neither.
                    if (this.swipeCallback.swipeState == SwipeCallback.SwipeState.LEFT_VISIBLE) {
                        // The adapter position comes from viewHolder.getAdapterPosition().
                        swipeCallback.actionListener.onLeftSwipe(viewHolder.getAdapterPosition());
                    } else if (this.swipeCallback.swipeState == SwipeCallback.SwipeState.RIGHT_VISIBLE) {
                        this.swipeCallback.actionListener.onRightSwipe(this.viewHolder.getAdapterPosition());
                    }
                }
            }

            // Reset state
            this.swipeCallback.swipeState = SwipeCallback.SwipeState.GONE;
            this.swipeCallback.swipingView = null;
        }

        // Always return false so the touches get passed through
        return false;
    }
}
