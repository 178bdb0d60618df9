/*
 * Forwards Android GATT client callbacks to the shared BreatherSync manager as GattEvent values,
 * passing the characteristic UUID string and value bytes where they apply. Read, write,
 * descriptor-write and service-discovery events are forwarded only on GATT_SUCCESS, while change
 * notifications are always forwarded. On disconnect it may broadcast a download-finished intent,
 * then closes the connection and clears the manager's gatt and connected fields, the same gatt
 * field that ConnectTask sets.
 */
package com.evnevex.breather.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {

    final BreatherSync manager;

    GattCallback(BreatherSync manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so every change is forwarded, keyed by the UUID as a
        // string.
        final byte[] data = characteristic.getValue();
        manager.handleEvent(BreatherSync.GattEvent.ON_CHAR_CHANGED, characteristic.getUuid().toString(), data);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are dropped silently, so the manager receives no event for them.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] data = characteristic.getValue();
            manager.handleEvent(BreatherSync.GattEvent.ON_CHAR_READ, characteristic.getUuid().toString(), data);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Writes pass null data, so the manager learns only which characteristic's write
            // succeeded.
            manager.handleEvent(BreatherSync.GattEvent.ON_CHAR_WRITE, characteristic.getUuid().toString(), null);
        }
    }

    /**
     * Callback indicating when GATT client has connected/disconnected to/from a remote
     * GATT server.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(BreatherSync.TAG, "Connected to GATT server: " + manager.breatherAddress);
            manager.handleEvent(BreatherSync.GattEvent.ON_CONNECT, null, null);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(BreatherSync.TAG, "Disconnected from GATT server: " + manager.breatherAddress);

            // The broadcast is sent only if the manager's downloadFinished flag is already set
            // when the link drops, and it carries the device address under breather_address.
            if (manager.downloadFinished) {
                Intent intent = new Intent("com.evnevex.breather.DOWNLOAD_FINISHED");
                intent.putExtra("breather_address", manager.breatherAddress);
                manager.context.sendBroadcast(intent);
            }

            // Closed and cleared on every disconnect, whether or not the download finished.
            gatt.close();
            manager.gatt = null;
            manager.connected = false;
        } else {
            // Any other state, such as connecting or disconnecting, is only logged and no event
            // reaches the manager.
            Log.i(BreatherSync.TAG, "some type of GATT server error");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.handleEvent(BreatherSync.GattEvent.ON_DESCRIPTOR_WRITE, null, null);
        }
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.handleEvent(BreatherSync.GattEvent.ON_SERVICES_DISCOVERED, null, null);
        } else {
            // A failed discovery is logged with its status code and produces no event.
            Log.e(BreatherSync.TAG, "onServicesDiscovered received: " + status);
        }
    }
}
