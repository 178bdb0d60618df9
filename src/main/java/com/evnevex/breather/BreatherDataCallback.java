/*
 * Hands each scanner sighting to BleManager.onScanResult unchanged.
 */
package com.evnevex.breather;

import com.evnevex.breather.ble2.BaseScanner;

class BreatherDataCallback implements BaseScanner.ScanListener {
    final BleManager manager;

    BreatherDataCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDevice(String address, int rssi, byte[] scanBytes) {
        manager.onScanResult(address, rssi, scanBytes);
    }
}
