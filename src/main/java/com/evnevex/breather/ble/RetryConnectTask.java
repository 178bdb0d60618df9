/*
 * Runnable with the same body as ReconnectTask: each run calls the manager's resetConnection.
 */
package com.evnevex.breather.ble;

class RetryConnectTask implements Runnable {

    final BreatherSync manager;

    RetryConnectTask(BreatherSync manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.resetConnection();
    }
}
