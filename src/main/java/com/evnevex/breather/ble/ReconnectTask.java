/*
 * Runnable that calls the manager's resetConnection when executed, for posting or scheduling.
 */
package com.evnevex.breather.ble;

class ReconnectTask implements Runnable {

    final BreatherSync manager;

    ReconnectTask(BreatherSync manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.resetConnection();
    }
}
