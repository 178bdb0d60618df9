package com.evnevex.breather.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicInfo {
    public String uuid;
    /**
     * This is null until the firmware read in the state machine completes.
     */
    public String firmwareVersion; // only set for the firmware version characteristic
    public BluetoothGattCharacteristic characteristic;
}
