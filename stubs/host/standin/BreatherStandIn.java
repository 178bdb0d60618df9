/*
 * Stand-in for a breather, the maker's Bluetooth LE sensor, which is a device and can't be had
 * here. It lives on Robolectric's Bluetooth shadows: while in range it advertises once a second to
 * the active scans (ShadowBluetoothLeScanner), with service fd249a00-… and its readings as service
 * data under 0000180a-… in the 13-byte layout the app decodes; a connection to its address
 * (ShadowBluetoothDevice's connection interceptor) gets its GATT services through
 * BreatherGattShadow. It keeps a log of 32-byte packets, each starting with its index
 * (little-endian), and sends the log from a start index as data notifications, 7 of 20 bytes for
 * every 4 packets (the 7th carries 8). After the DFU command (0x4A) it restarts as a bootloader
 * that advertises the Secure DFU service. Everything written to it is kept in `received`.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BreatherStandIn {
    static final String BASE = "-0abb-45a1-8096-07133a649214";
    public static final String SERVICE = "fd249a00" + BASE;
    public static final String CONTROL = "fd249a01" + BASE;
    public static final String CONFIG = "fd249a02" + BASE;
    public static final String TIMESTAMP = "fd249a03" + BASE;
    public static final String START_DOWNLOAD = "fd249a04" + BASE;
    public static final String DATA = "fd249a05" + BASE;
    public static final String LOG_COUNT = "fd249a06" + BASE;
    public static final String NAME = "fd249a07" + BASE;
    public static final String DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    static final String CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /** In range order: the one heard last comes last, so that each scan hears another one first. */
    private static final Map<String, BreatherStandIn> breathers = new LinkedHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public final String address;
    /** Firmware code (byte 0 of the advertisement) and its version text. */
    public int firmware = 11;
    public String firmwareVersion = "2.0b13";
    public double remain = 80;
    public double temperature = 21.5;
    public int direction = 0;
    public int battery = 95;
    /** The stored name; null when none is stored (the name reads as 0xFF bytes then). */
    public String name;
    /** What a read of the log count answers; null for the log's size as a 4-byte int. */
    public byte[] logCountReply;
    public final List<byte[]> log = new ArrayList<>();
    public final Map<String, List<byte[]>> received = new HashMap<>();
    public boolean inRange = true;
    public boolean bootloader;
    /** False for a breather whose discovery finds no control characteristic. */
    public boolean control = true;

    private BreatherStandIn(String address) {
        this.address = address;
    }

    /** A breather at this address, in range and advertising from now on. */
    public static synchronized BreatherStandIn add(String address) {
        BreatherStandIn breather = new BreatherStandIn(address);
        if (breathers.isEmpty())
            main.post(BreatherStandIn::advertiseAll);
        breathers.put(address, breather);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setGattConnectionInterceptor(gatt -> {
            if (breather.inRange && !breather.bootloader)
                main.post(() -> ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(address));
        });
        return breather;
    }

    static synchronized BreatherStandIn at(String address) {
        return breathers.get(address);
    }

    /** Forgets every breather; the tests call it when they end. */
    public static synchronized void reset() {
        breathers.clear();
        main.removeCallbacksAndMessages(null);
    }

    /** Appends packets to the log, each with its index and the current readings. */
    public void logPackets(int count) {
        for (int i = 0; i < count; i++) {
            ByteBuffer packet = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt(log.size()).putInt((int) (remain * 100)).putInt((int) (temperature * 100))
                    .putInt(direction).putInt(battery);
            log.add(packet.array());
        }
    }

    public List<byte[]> receivedOn(String uuid) {
        return received.getOrDefault(uuid, new ArrayList<>());
    }

    private static synchronized void advertiseAll() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            for (BreatherStandIn breather : new ArrayList<>(breathers.values())) {
                if (!breather.inRange || scanner.getScanCallbacks().isEmpty())
                    continue;
                breathers.put(breather.address, breathers.remove(breather.address));
                ScanResult result = new ScanResult(adapter.getRemoteDevice(breather.address),
                        ScanRecord.parseFromBytes(breather.advertisement()), -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : scanner.getScanCallbacks())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        if (!breathers.isEmpty())
            main.postDelayed(BreatherStandIn::advertiseAll, 1000);
    }

    /** The advertisement: its service UUID, and its readings as service data, or the bootloader's. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bootloader) {
            out.writeBytes(new byte[]{3, 0x03, 0x59, (byte) 0xFE});
            byte[] localName = "DfuTarg".getBytes(StandardCharsets.US_ASCII);
            out.write(localName.length + 1);
            out.write(0x09);
            out.writeBytes(localName);
            return out.toByteArray();
        }
        UUID service = UUID.fromString(SERVICE);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.writeBytes(uuid.array());
        byte[] readings = new byte[13];
        readings[0] = (byte) firmware;
        // Firmware below 9 sends the life used, in hundredths; later firmware the life left.
        int life = (int) Math.round((firmware < 9 ? 100 - remain : remain) * 100);
        readings[7] = (byte) life;
        readings[8] = (byte) (life >> 8);
        int hundredths = (int) Math.round(temperature * 100);
        readings[9] = (byte) hundredths;
        readings[10] = (byte) (hundredths >> 8);
        readings[11] = (byte) direction;
        readings[12] = (byte) battery;
        out.write(readings.length + 3);
        out.write(0x16);
        out.writeBytes(new byte[]{0x0a, 0x18});
        out.writeBytes(readings);
        return out.toByteArray();
    }

    /** The GATT services of one connection. */
    List<BluetoothGattService> services() {
        BluetoothGattService info = new BluetoothGattService(UUID.fromString(DEVICE_INFO), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ));
        BluetoothGattService data = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int readWrite = write | BluetoothGattCharacteristic.PROPERTY_READ;
        for (String uuid : new String[]{CONTROL, CONFIG, TIMESTAMP, START_DOWNLOAD}) {
            if (control || !uuid.equals(CONTROL))
                data.addCharacteristic(characteristic(uuid, write));
        }
        BluetoothGattCharacteristic notify = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(notify);
        data.addCharacteristic(characteristic(LOG_COUNT, readWrite));
        data.addCharacteristic(characteristic(NAME, readWrite));
        return Arrays.asList(info, data);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    }

    byte[] read(String uuid) {
        switch (uuid) {
            case FIRMWARE_REVISION:
                return firmwareVersion.getBytes(StandardCharsets.US_ASCII);
            case NAME:
                if (name == null) {
                    byte[] none = new byte[20];
                    Arrays.fill(none, (byte) 0xFF);
                    return none;
                }
                return Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 20);
            case LOG_COUNT:
                if (logCountReply != null)
                    return logCountReply;
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(log.size()).array();
            default:
                return new byte[0];
        }
    }

    /** Takes a write; returns the notifications it answers with, if any. */
    List<byte[]> write(String uuid, byte[] value) {
        received.computeIfAbsent(uuid, u -> new ArrayList<>()).add(value.clone());
        List<byte[]> notifications = new ArrayList<>();
        switch (uuid) {
            case NAME:
                name = new String(value, StandardCharsets.UTF_8).replace("\0", "");
                break;
            case LOG_COUNT:
                if (Arrays.equals(value, new byte[]{-1, -1, -1, -1}))
                    log.clear();
                break;
            case CONTROL:
                if (value.length == 1 && value[0] == 0x4A)
                    bootloader = true;
                break;
            case START_DOWNLOAD:
                int start = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                ByteArrayOutputStream packets = new ByteArrayOutputStream();
                for (int i = start; i < log.size(); i++)
                    packets.writeBytes(log.get(i));
                while (packets.size() % 128 != 0)
                    packets.write(0xFF);
                byte[] all = packets.toByteArray();
                for (int group = 0; group < all.length; group += 128) {
                    for (int n = 0; n < 7; n++)
                        notifications.add(Arrays.copyOfRange(all, group + n * 20, group + Math.min(n * 20 + 20, 128)));
                }
                break;
        }
        return notifications;
    }
}
