/*
 * Task posted by DashboardGattCallback after a successful write; running it sends the locate
 * command again through the activity.
 */
package com.evnevex.breather;

class LocateRetryRunnable implements Runnable {
    final DashboardGattCallback owner;

    LocateRetryRunnable(DashboardGattCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.sendLocateCommand();
    }
}
