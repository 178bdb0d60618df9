/*
 * Runs a BLE scan through the adapter's LE scanner and hands each result to the listener as its
 * address, RSSI and scan record bytes. One callback object is both registered and unregistered,
 * and every start or stop asks the adapter for the scanner again.
 */
package com.evnevex.breather.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Scans through BluetoothLeScanner, for Lollipop and later. While Bluetooth is off there is no
 * scanner, and starting or stopping does nothing.
 */
public class ModernScanner extends BaseScanner {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * This single callback instance must be the one given to both startScan and stopScan, because
     * stopScan matches on it.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            listener.onDevice(result.getDevice().getAddress(), result.getRssi(),
                    result.getScanRecord().getBytes());
        }
    };

    @Override
    public void start() {
        // The scanner is looked up on each call rather than kept, because the adapter gives none
        // while Bluetooth is off.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(callback);
    }

    @Override
    public void stop() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(callback);
    }
}
