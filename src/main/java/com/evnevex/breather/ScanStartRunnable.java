/*
 * Opens a scan window and schedules stopScanRunnable 20 s later, giving a repeating cycle of 20 s
 * scanning and 50 s paused.
 */
package com.evnevex.breather;

class ScanStartRunnable implements Runnable {
    final BleManager manager;

    ScanStartRunnable(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scanner.start();
        // Stop scanning after 20s
        manager.handler.postDelayed(manager.stopScanRunnable, 20000);
    }
}
