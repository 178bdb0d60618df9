/*
 * Reacts to Bluetooth LE GATT events for the dashboard's device connection and drives one pending
 * command to its end. On connect it starts service discovery through the activity's gatt handle.
 * Once discovery succeeds, the activity resolves its characteristics and then runs the command
 * named by pendingCommand, "reset_log" or "locate". Each successful characteristic write counts
 * down locateCountdown, resending locate every half second while the count stays positive, and
 * otherwise disconnects and clears activity.gatt. pendingCommand is read only after discovery, so
 * it has to be set before the connection completes for any command to run.
 */
package com.evnevex.breather;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class DashboardGattCallback extends BluetoothGattCallback {
    /**
     * Activity whose gatt, pendingCommand, locateCountdown and handler fields this callback reads
     * and writes; the callback keeps no connection state of its own.
     */
    final DashboardActivity activity;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(DashboardActivity.TAG, "Connected to GATT server.");
            // The boolean only reports whether discovery began; the result arrives later in
            // onServicesDiscovered.
            Log.i(DashboardActivity.TAG, "Attempting to start service discovery:" +
                    activity.gatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(DashboardActivity.TAG, "Disconnected from GATT server.");
            // A dropped link releases its client, and later commands see no connection.
            gatt.close();
            activity.gatt = null;
        } else {
            // Any other state, such as connecting or disconnecting, is only logged.
            Log.i(DashboardActivity.TAG, "some type of GATT server error");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(DashboardActivity.TAG, "onServicesDiscovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The discovered services go to the activity first, so the command that follows is
            // issued after the characteristics have been looked up.
            this.activity.findCharacteristics(this.activity.gatt.getServices());
            // Calling equals on the literal means a null pendingCommand runs no command, and so
            // does any other value.
            if ("reset_log".equals(this.activity.pendingCommand)) {
                this.activity.resetLogCount();
            } else if ("locate".equals(this.activity.pendingCommand)) {
                this.activity.sendLocateCommand();
            }
        } else {
            // On failure no command is sent and the connection is left open.
            Log.w(DashboardActivity.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // A failed write neither decrements the countdown nor disconnects, so a failed locate
        // write ends the retry chain with the link still open.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Repeat the locate command until the countdown runs out, then release the connection
            this.activity.locateCountdown--;
            // A reset_log write fails the first test, so it disconnects after its single write.
            if ("locate".equals(this.activity.pendingCommand) && this.activity.locateCountdown > 0) {
                // The next send is posted to the activity's handler through LocateRetryRunnable
                // with a 500 ms delay, rather than written from inside this callback.
                this.activity.handler.postDelayed(new LocateRetryRunnable(this), 500);
            } else {
                this.activity.gatt.disconnect();
                this.activity.gatt.close();
                this.activity.gatt = null;
            }
            Log.w(DashboardActivity.TAG, "onCharacteristicWrite received: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.w(DashboardActivity.TAG, "onDescriptorWrite received: " + status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
            }
        }
    }

    DashboardGattCallback(DashboardActivity activity) {
        this.activity = activity;
    }
}
