/*
 * Runnable whose only job is calling the manager's startDataDownload each time it runs.
 */
package com.evnevex.breather.ble;

class StartDownloadTask implements Runnable {

    final BreatherSync manager;

    StartDownloadTask(BreatherSync manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.startDataDownload();
    }
}
