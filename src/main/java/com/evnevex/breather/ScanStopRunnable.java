/*
 * Ends a scan window: stops the scanner, ages device presence through resetPresence, and schedules
 * startScanRunnable 50 s later on the same handler.
 */
package com.evnevex.breather;

class ScanStopRunnable implements Runnable {
    final BleManager manager;

    ScanStopRunnable(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scanner.stop();
        manager.resetPresence();
        // Start scanning again after a 50s pause
        manager.handler.postDelayed(manager.startScanRunnable, 50000);
    }
}
