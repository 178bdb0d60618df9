/*
 * The GATT client side of the breather stand-in (BreatherStandIn), on Robolectric's
 * ShadowBluetoothGatt: discovery, reads, writes, descriptor writes and notifications reach the
 * breather at the connection's address, and each answer comes back later on the main looper, as a
 * real stack calls back on its own thread, so the app never sees a callback inside its own call.
 * Nothing is called back once the connection is closed.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGatt.class)
public class BreatherGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<BluetoothGattService> services = new ArrayList<>();
    private boolean closed;

    private BreatherStandIn breather() {
        return BreatherStandIn.at(gatt.getDevice().getAddress());
    }

    private void later(Runnable callback) {
        main.post(() -> {
            if (!closed && breather() != null)
                callback.run();
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        later(() -> {
            services = breather().services();
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // In this stub the descriptor's value never reaches the breather, and GATT_SUCCESS is
        // always reported. In Android, the value is written to the remote device and its real
        // status is reported.
        later(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        later(() -> {
            characteristic.setValue(breather().read(characteristic.getUuid().toString()));
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        later(() -> {
            List<byte[]> notifications = breather().write(characteristic.getUuid().toString(), value);
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            BluetoothGattCharacteristic data = dataCharacteristic();
            for (byte[] notification : notifications) {
                later(() -> {
                    data.setValue(notification);
                    getGattCallback().onCharacteristicChanged(gatt, data);
                });
            }
        });
        return true;
    }

    private BluetoothGattCharacteristic dataCharacteristic() {
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().equals(BreatherStandIn.DATA))
                    return characteristic;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected void disconnect() {
        later(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }
}
