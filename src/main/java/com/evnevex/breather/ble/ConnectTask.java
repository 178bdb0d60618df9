/*
 * Runnable that starts a GATT connection to the stored device, with autoConnect false, and saves
 * the returned handle in the manager's gatt field.
 */
package com.evnevex.breather.ble;

import android.bluetooth.BluetoothDevice;

class ConnectTask implements Runnable {

    final BreatherSync manager;
    final BluetoothDevice device;

    ConnectTask(BreatherSync manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        manager.gatt = device.connectGatt(manager.context, false, manager.gattCallback);
    }
}
