/*
 * Finds breathers over BLE and keeps their latest readings in the breathers list. Saved devices
 * are loaded from the database at construction. Scanning then runs on one Handler in cycles of 20
 * s on and 50 s off, with ScanStartRunnable and ScanStopRunnable posting each other. Each matching
 * advertisement passes through onScanResult, which decodes its service data with applyPacket, and
 * resetPresence ages the presence flags at the end of every window. stopScan ends the cycle until
 * startScan is called again.
 */
package com.evnevex.breather;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.evnevex.breather.ble.BreatherSync;
import com.evnevex.breather.ble2.BaseScanner;
import com.evnevex.breather.ble2.LegacyScanner;
import com.evnevex.breather.ble2.ModernScanner;
import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.database.Device;
import com.evnevex.breather.scan.ScanRecord;

import java.util.ArrayList;
import java.util.List;

public class BleManager {
    private static final String TAG = "d";

    private IBinder binder = new BreatherBinder();
    private MainActivity activity;
    private BluetoothAdapter bluetoothAdapter;

    protected ArrayList<BreatherSync> breathers;

    // Schedules the periodic scan start and stop.
    Handler handler;

    public BleManager(MainActivity context) {
        activity = context;
        breathers = new ArrayList<>();

        // The Handler is created on the constructing thread, so that thread needs a Looper; the
        // scan runnables run there.
        handler = new Handler();
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // scanner must be set before setListener and before any scan starts. The two runnable
        // fields are initializers, which Java runs before this constructor body despite their
        // position further down.
        scanner = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? new LegacyScanner() : new ModernScanner();
        scanner.setListener(new BreatherDataCallback(this));

        loadSavedBreathers();
    }

    public void stopScan() {
        // A null token removes every pending callback, including a scheduled restart, so the
        // on/off cycle stops entirely.
        handler.removeCallbacksAndMessages(null);
        scanner.stop();
    }

    public void refreshAll() {
        for (BreatherSync breather : breathers) {
            breather.uploadIfPending();
        }
    }

    /**
     * Decodes an advertisement's service data, which needs at least 13 bytes; callers check length
     * > 12. Bytes 7-8 and 9-10 are little-endian values in hundredths. Example: data[9]=0xC4 and
     * data[10]=0x09 give 196 + 9*256 = 2500, so temperature is 25.0. For remain bytes 0x10,
     * 0x27 (10000), a firmware version of 9 or more gives 100.0, while an older one gives 100.0 -
     * 100.0 = 0.0.
     */
    private void applyPacket(BreatherSync breather, byte[] data) {
        breather.firmwareVersion = data[0];
        // firmwareUpdate holds for firmware versions 0 through 10.
        breather.firmwareUpdate = breather.firmwareVersion < 11;
        breather.remain = breather.firmwareVersion < 9 ? 100.0 - ((data[7]&0xff) + (data[8]&0xff)*256)/100.0 : ((data[7]&0xff) + (data[8]&0xff)*256)/100.0;
        breather.temperature = ((data[9]&0xff) + data[10]*256)/100.0;
        breather.direction = data[11];
        breather.batteryLife = data[12];
    }

    // Platform-specific BLE scanner
    BaseScanner scanner;

    final void onScanResult(String address, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        List<ParcelUuid> uuids = record.getServiceUuids();
        // Only advertisements whose first service UUID equals this value are processed; all others
        // are ignored.
        if (uuids != null && !uuids.isEmpty() && "fd249a00-0abb-45a1-8096-07133a649214".equals(uuids.get(0).toString())) {
            if (activity.autoDownload) {
                stopScan();
            }

            // The measurement packet is read from the service data under this UUID; it may be
            // null.
            byte[] serviceData = record.getServiceData(ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            BreatherSync breather = null;
            boolean known = false;
            int indexToRefresh = 0;
            int size = breathers.size();
            // Linear search by address. If nothing matches, breather is left on the last entry, but
            // known stays false, so breather is replaced below.
            for (int i = 0; i < size; i++) {
                breather = breathers.get(i);

                if (breather.breatherAddress.equals(address)) {
                    breather.seen = true;
                    known = true;
                    indexToRefresh = i;
                    break;
                }
            }

            if (known) {
                // online stops the packet from being re-decoded on every sighting. resetPresence
                // clears it once the device misses a whole scan window, so the next sighting
                // refreshes the readings.
                if (!breather.online && serviceData != null && serviceData.length > 12) {
                    breather.online = true;
                    applyPacket(breather, serviceData);
                    breather.saveMeasurements();
                    activity.refreshRowStatus(indexToRefresh);
                }
                return;
            }

            Log.i(TAG, "Create new breather " + address);
            breather = new BreatherSync(address, activity);
            breather.deviceName = record.getDeviceName();
            breather.rssi = rssi;
            // A new address with no usable service data is not added, so it is evaluated afresh on
            // its next advertisement.
            if (serviceData != null && serviceData.length > 12) {
                applyPacket(breather, serviceData);
                breather.online = true;
                breather.seen = true;
                breather.parsed = false;
                breather.deviceName = "Example Breather";
                breather.saveNewRecord();
                breathers.add(breather);
                activity.refreshRow(breathers.size()-1);
            }
        }
    }

    /**
     * Builds a BreatherSync for every saved Device, copying the stored readings and substituting
     * "Example Breather" for a null name. online false lets the first sighting decode a fresh
     * packet, and seen true keeps the first resetPresence from clearing anything.
     */
    private void loadSavedBreathers() {
        AppDatabase db = AppDatabase.getInstance(activity);
        List<Device> devList = db.deviceDao().getAll();

        for (Device device : devList) {
            BreatherSync breatherSync = new BreatherSync(device.address, activity);
            String deviceName = device.name;
            breatherSync.deviceName = (deviceName != null) ? deviceName : "Example Breather";

            breatherSync.remain = device.remain;
            breatherSync.temperature = device.temp;
            breatherSync.direction = device.direction;
            breatherSync.batteryLife = device.battLife;
            breatherSync.pendingPackets = device.packetCount;
            breatherSync.lastSyncTime = device.lastSync;
            breatherSync.online = false;
            breatherSync.seen = true;
            breatherSync.parsed = false;
            breatherSync.resumeSync();
            breathers.add(breatherSync);
        }
    }

    /**
     * Called at the end of each window. A device marked online that was not seen during the
     * window loses online and its row is refreshed. Every seen flag is then cleared, so each
     * device must be seen again in the next window.
     */
    final void resetPresence() {
        int size = breathers.size();
        for (int i = 0; i < size; i++) {
            BreatherSync breather = breathers.get(i);
            if (!breather.seen && breather.online) {
                breather.online = false;
                activity.refreshRowStatus(i);
            }
            breather.seen = false;
        }
    }

    class BreatherBinder extends Binder {
    }

    public Runnable stopScanRunnable = new ScanStopRunnable(this);

    public Runnable startScanRunnable = new ScanStartRunnable(this);

    /**
     * The stop is posted before scanning starts, so this first window is limited to 20 s. A cycle
     * that already runs is stopped first, so only one runs.
     */
    public void startScan() {
        stopScan();
        handler.postDelayed(stopScanRunnable, 20000);
        scanner.start();
    }
}
