package com.evnevex.breather;

/**
 * Tells the list adapter that the readings of the breather at this row changed.
 */
class ItemAddRunnable implements Runnable {
    private final MainActivity activity;
    private final int row;

    ItemAddRunnable(MainActivity activity, int row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.adapter.notifyItemChanged(row);
    }
}
