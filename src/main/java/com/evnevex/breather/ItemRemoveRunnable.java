package com.evnevex.breather;

/**
 * Tells the list adapter that BleManager appended a breather at this row.
 */
class ItemRemoveRunnable implements Runnable {
    private final MainActivity activity;
    private final int row;

    ItemRemoveRunnable(MainActivity activity, int row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.adapter.notifyItemInserted(row);
    }
}
