/*
 * Deferred task queued by ResetDialogListener; when it runs, it calls requestFirmwareUpgrade on
 * that listener's activity.
 */
package com.evnevex.breather;

class DelayedRefreshRunnable implements Runnable {
    final ResetDialogListener owner;

    DelayedRefreshRunnable(ResetDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.requestFirmwareUpgrade();
    }
}
