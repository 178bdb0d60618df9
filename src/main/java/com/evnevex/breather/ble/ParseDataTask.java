/*
 * Runnable wrapper that runs the manager's saveDownloadedData when executed.
 */
package com.evnevex.breather.ble;

class ParseDataTask implements Runnable {

    final BreatherSync manager;

    ParseDataTask(BreatherSync manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.saveDownloadedData();
    }
}
