package com.evnevex.breather.ble2;

/**
 * A BLE scanner that hands every advertisement it sees to its listener as the device address, the
 * signal strength and the raw scan record.
 */
public abstract class BaseScanner {
    public interface ScanListener {
        void onDevice(String address, int rssi, byte[] scanRecordBytes);
    }

    protected ScanListener listener;

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public abstract void start();

    public abstract void stop();
}
