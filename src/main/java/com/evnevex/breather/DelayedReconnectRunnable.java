/*
 * Fires after ResetConfirmListener's one-second delay and calls resetLog on the dashboard reached
 * through owner.owner.activity.
 */
package com.evnevex.breather;

class DelayedReconnectRunnable implements Runnable {
    final ResetConfirmListener owner;

    DelayedReconnectRunnable(ResetConfirmListener resetConfirmListener) {
        owner = resetConfirmListener;
    }

    @Override
    public void run() {
        owner.owner.activity.resetLog();
    }
}
