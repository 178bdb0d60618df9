/*
 * Forwards each advertisement that the platform's pre-Lollipop LE scan reports to the listener,
 * using the device's address, the RSSI and the raw record unchanged.
 */
package com.evnevex.breather.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scans through BluetoothAdapter.startLeScan, for Android versions before Lollipop.
 */
public class LegacyScanner extends BaseScanner implements BluetoothAdapter.LeScanCallback {
    /**
     * The adapter is fetched once, when the scanner is built, and is reused for both start and
     * stop.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    public void start() {
        adapter.startLeScan(this);
    }

    @Override
    public void stop() {
        // The same object is passed that start registered, so the platform can tell which scan to
        // end.
        adapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        listener.onDevice(device.getAddress(), rssi, scanRecord);
    }
}
