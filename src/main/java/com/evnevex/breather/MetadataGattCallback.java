/*
 * Runs the name-write exchange for MetadataActivity. Connecting triggers service discovery, and a
 * successful discovery locates the target characteristic and writes the name. An acknowledged
 * write tears down the connection and saves the breather. Each step goes through activity.gatt,
 * not the gatt argument, so that field must stay set until the write returns.
 */
package com.evnevex.breather;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Implements callback methods for GATT events that the app cares about.  For example,
 * connection change and services discovered.
 */
class MetadataGattCallback extends BluetoothGattCallback {
    final MetadataActivity activity;

    MetadataGattCallback(MetadataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(MetadataActivity.TAG, "Connected to GATT server.");
            activity.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(MetadataActivity.TAG, "Disconnected from GATT server.");
            gatt.close();
            activity.gatt = null;
        } else {
            Log.i(MetadataActivity.TAG, "GATT server error");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // findCharacteristic runs before writeName, so the write has its target; a failed
            // discovery only logs and leaves the connection open.
            activity.findCharacteristic(activity.gatt.getServices());
            activity.writeName();
        } else {
            Log.w(MetadataActivity.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] arr = characteristic.getValue();
        if (arr != null && arr.length > 0) {

        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] arr = characteristic.getValue();
            if (arr != null && arr.length > 0) {
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // The connection is disconnected, closed and then nulled, so nothing later uses it,
            // and saveBreather runs only after the link is released. A failed write takes no
            // action here and leaves the connection open.
            activity.gatt.disconnect();
            activity.gatt.close();
            activity.gatt = null;

            activity.saveBreather();

            Log.w(MetadataActivity.TAG, "onCharacteristicWrite received: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Only a successful descriptor write is logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.w(MetadataActivity.TAG, "onDescriptorWrite received: " + status);
        }
    }
}
