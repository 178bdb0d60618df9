/*
 * Drives a one-shot GATT exchange for MainActivity. Once the link is up it starts service
 * discovery; a successful discovery locates the control characteristic and sends the DFU command.
 * When that write is acknowledged, it closes the connection and opens the DFU screen. Every step
 * goes through activity.gatt rather than the gatt argument, so that field must hold the open
 * connection until the write completes.
 */
package com.evnevex.breather;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Implements callback methods for GATT events that the app cares about.  For example,
 * connection change and services discovered.
 */
class GattCallbackImpl extends BluetoothGattCallback {
    final MainActivity activity;

    GattCallbackImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Kept for any state other than connected or disconnected, such as connecting or
        // disconnecting; the status argument is never examined.
        String str = "some type of GATT server error";
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(MainActivity.TAG, "Connected to GATT server.");
            str = "Attempting to start service discovery:" +
                    activity.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            str = "Disconnected from GATT server.";
            gatt.close();
            activity.gatt = null;
        }
        Log.i(MainActivity.TAG, str);
    }

    @Override

    // New services discovered
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(MainActivity.TAG, "onServicesDiscovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // findControlCharacteristic runs before sendDfuCommand, so the characteristic is
            // chosen from the discovered services before the write is issued.
            activity.findControlCharacteristic(activity.gatt.getServices());
            activity.sendDfuCommand();
        } else {
            Log.w(MainActivity.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    // Write to the characteristic finished
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The connection is closed and the field nulled before the DFU activity starts, so the
            // link is released first; a failed write only logs a warning and leaves the connection
            // open.
            activity.gatt.close();
            activity.gatt = null;
            activity.startDfuActivity();
        } else {
            Log.w(MainActivity.TAG, "OnCharacteristicWrite status: " + status);
        }
    }
}
