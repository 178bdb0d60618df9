package com.evnevex.breather;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipe a list row to the left to show a delete button behind it instead of swiping the row away.
 * The gesture runs through the RecyclerView's touch listener in stages: SwipeMoveListener follows
 * the swipe and pins the button open on release past 120 px, SwipeDownListener waits for the next
 * press, and SwipeReleaseListener fires actionListener when that press lifts inside the button.
 */
class SwipeCallback extends ItemTouchHelper.Callback {
    enum SwipeState { GONE, LEFT_VISIBLE, RIGHT_VISIBLE }

    private static final float BUTTON_WIDTH = 300;

    boolean released;
    SwipeState swipeState = SwipeState.GONE;
    SwipeActionListener actionListener;
    RectF actionBounds;
    RecyclerView.ViewHolder swipingView;
    private final Paint paint = new Paint();

    SwipeCallback(SwipeActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // A released swipe never completes: the row springs back, or stays pinned at the button.
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (released) {
            released = swipeState != SwipeState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (swipeState == SwipeState.RIGHT_VISIBLE)
                dX = Math.min(dX, -BUTTON_WIDTH);
            else if (swipeState == SwipeState.LEFT_VISIBLE)
                dX = Math.max(dX, BUTTON_WIDTH);
            else
                recyclerView.setOnTouchListener(new SwipeMoveListener(this, dX, c, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        swipingView = viewHolder;
    }

    // The button is pinned open: the next press starts its tap.
    void moveSwipe(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new SwipeDownListener(this, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive));
    }

    // The tap has begun; its release decides. The row is redrawn in place then, hence dY.
    void startSwipe(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new SwipeReleaseListener(this, c, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
    }

    static void updateSwipeState(SwipeCallback callback, RecyclerView recyclerView, boolean clickable) {
        for (int i = 0; i < recyclerView.getChildCount(); i++)
            recyclerView.getChildAt(i).setClickable(clickable);
    }

    static void drawSwipe(SwipeCallback callback, Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        callback.drawRow(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawRow(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    // Paints the delete button beside the swiped row and keeps where it stands for the tap.
    void draw(Canvas c) {
        actionBounds = null;
        if (swipingView == null || swipeState == SwipeState.GONE)
            return;
        View row = swipingView.itemView;
        if (swipeState == SwipeState.RIGHT_VISIBLE)
            actionBounds = new RectF(row.getRight() - BUTTON_WIDTH, row.getTop(), row.getRight(), row.getBottom());
        else
            actionBounds = new RectF(row.getLeft(), row.getTop(), row.getLeft() + BUTTON_WIDTH, row.getBottom());
        paint.setColor(Color.RED);
        c.drawRect(actionBounds, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText("Delete", actionBounds.centerX(), actionBounds.centerY() + 16, paint);
    }
}
