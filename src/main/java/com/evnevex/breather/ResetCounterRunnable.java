/*
 * Sets DashboardActivity.tapCount back to 0 when ResetLogClickListener's 4 s window expires,
 * ending an unfinished tap sequence.
 */
package com.evnevex.breather;

class ResetCounterRunnable implements Runnable {
    final ResetLogClickListener owner;

    ResetCounterRunnable(ResetLogClickListener resetLogClickListener) {
        owner = resetLogClickListener;
    }

    @Override
    public void run() {
        owner.activity.tapCount = 0;
    }
}
