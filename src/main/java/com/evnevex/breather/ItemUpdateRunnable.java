package com.evnevex.breather;

/**
 * Tells the list adapter that the name of the breather at this row changed.
 */
class ItemUpdateRunnable implements Runnable {
    private final MainActivity activity;
    private final int row;

    ItemUpdateRunnable(MainActivity activity, int row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.adapter.notifyItemChanged(row);
    }
}
