/*
 * Runs one Bluetooth LE sync with one device address: connect, turn on data notifications, write
 * the clock, read firmware version, name and log size, download the log, write it to a private
 * file and start a DataUploader on it. handleEvent is a state machine over SyncState that moves
 * one step per GattEvent, and most steps start a single GATT request whose completion event drives
 * the next, because Android's BluetoothGatt serves one request at a time. startSync must run
 * first: it loads the last uploaded index from the database and sets the state to IDLE. Delayed
 * steps go through handlers on the main looper, and progress is shared through public fields and
 * through broadcasts that carry only the device address. updateDownloadIndex stores the index it
 * is given and, unless that is -1, deletes the saved file.
 */
package com.evnevex.breather.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.evnevex.breather.database.AppDatabase;
import com.evnevex.breather.database.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BreatherSync {
    static final String TAG = BreatherSync.class.getSimpleName();
    Context context;
    /**
     * Boxed flag, false from the constructor: set true only when connect() posts its task, cleared
     * when the download completes, when there is nothing new, on a bad count and by cancelSync;
     * uploadIfPending will not start an upload while it is true.
     */
    Boolean connecting;
    private BluetoothAdapter bluetoothAdapter;
    BluetoothGatt gatt;
    public String breatherAddress;
    /**
     * seen, parsed, online and firmwareUpdate are boxed and start as null; here parsed is only
     * ever set to true, either after a parse finishes or when there is nothing new to download.
     */
    public Boolean seen;
    public Boolean parsed;
    public Boolean online;
    public Boolean firmwareUpdate;
    /**
     * Above zero means a saved download file is still waiting for upload; set by
     * updateDownloadIndex and read by updateStatusText, resumeSync and uploadIfPending.
     */
    public int pendingPackets;
    /**
     * Milliseconds since the epoch of the last upload attempt; 0 means never, which shows as "Last
     * Sync: na".
     */
    public long lastSyncTime;
    public String statusText;
    public String deviceName;
    public int firmwareVersion;
    public int batteryLife;
    public int direction;
    public double remain;
    public double temperature;

    /**
     * Log size the device reports as a little-endian 32-bit int; negative values are rejected
     * before any download.
     */
    private int packetCountFromBreather;
    /**
     * Loaded from the database row in startSync; 0 means no earlier upload, so the whole log is
     * downloaded.
     */
    private int lastUploadedPacketIndex;
    private int newPacketsAvailable;
    /**
     * Packets actually requested, which can exceed newPacketsAvailable because partial downloads
     * start at a multiple of 8.
     */
    private int packetsBeingDownloaded;
    /**
     * Notifications expected: every 4 packets arrive as 7 notifications, so this is 7 times the
     * number of 4-packet groups.
     */
    private int notifyPacketCount;
    private int receivedPacketCount;
    /**
     * One array per received notification, in arrival order; saveDownloadedData trims every
     * seventh entry when writing the file.
     */
    private byte[][] packetBuffers;

    /**
     * Null until startSync or disconnect sets it; handleEvent switches on it, and a switch on null
     * throws NullPointerException.
     */
    private SyncState syncState;
    public int rssi;
    /**
     * Updated only every 20 notifications, from whole 4-packet groups.
     */
    public int downloadProgress; // 0-100

    public boolean connected = false;
    boolean downloadFinished;


    /**
     * Compared with UUID.toString(), which produces lowercase hex, so these strings must stay
     * lowercase for the match in discoverCharacteristics to succeed.
     */
    private String deviceInfoServiceUuid = "0000180a-0000-1000-8000-00805f9b34fb";
    // characteristics in deviceInfoServiceUuid
    private CharacteristicInfo firmwareVersionChar;

    private String dataServiceUuid = "fd249a00-0abb-45a1-8096-07133a649214";
    // characteristics in dataServiceUuid
    private CharacteristicInfo settingsChar;
    private CharacteristicInfo configChar;
    private CharacteristicInfo timestampChar;
    private CharacteristicInfo startDownloadChar;
    private CharacteristicInfo dataChar;
    private CharacteristicInfo logCountChar;
    private CharacteristicInfo nameChar;

    private Handler downloadHandler;
    private Handler parseHandler;
    private Handler reconnectHandler;

    private DataUploader dataUploader;

    /**
     * Only sets the UUID strings here; the characteristic objects are filled in after service
     * discovery.
     */
    public BreatherSync(String breatherAddress, Context context) {
        this.context = context;
        this.breatherAddress = breatherAddress;
        this.pendingPackets = 0;
        this.lastSyncTime = 0;
        this.statusText = "Last Sync: na";
        this.connecting = false;

        firmwareVersionChar = new CharacteristicInfo();
        firmwareVersionChar.uuid = "00002a26-0000-1000-8000-00805f9b34fb";

        settingsChar = new CharacteristicInfo();
        settingsChar.uuid = "fd249a01-0abb-45a1-8096-07133a649214";

        configChar = new CharacteristicInfo();
        configChar.uuid = "fd249a02-0abb-45a1-8096-07133a649214";

        timestampChar = new CharacteristicInfo();
        timestampChar.uuid = "fd249a03-0abb-45a1-8096-07133a649214";

        startDownloadChar = new CharacteristicInfo();
        startDownloadChar.uuid = "fd249a04-0abb-45a1-8096-07133a649214";

        dataChar = new CharacteristicInfo();
        dataChar.uuid = "fd249a05-0abb-45a1-8096-07133a649214";

        logCountChar = new CharacteristicInfo();
        logCountChar.uuid = "fd249a06-0abb-45a1-8096-07133a649214";

        nameChar = new CharacteristicInfo();
        nameChar.uuid = "fd249a07-0abb-45a1-8096-07133a649214";

        // All three handlers share the main looper, so their tasks run one at a time on the main
        // thread; separate handlers let each kind of pending task be cancelled without touching
        // the others.
        downloadHandler = new Handler(context.getMainLooper());
        parseHandler = new Handler(context.getMainLooper());
        reconnectHandler = new Handler(context.getMainLooper());
    }

    /**
     * A field initializer, so it runs before the constructor body; the callback receives this
     * object before its UUIDs and handlers are set.
     */
    final BluetoothGattCallback gattCallback = new GattCallback(this);

    /**
     * ON_PARSE_FINISHED comes from saveDownloadedData rather than from Bluetooth; the rest name
     * BluetoothGattCallback results.
     */
    enum GattEvent {
        ON_CONNECT,
        ON_SERVICES_DISCOVERED,
        ON_DESCRIPTOR_WRITE,
        ON_CHAR_WRITE,
        ON_CHAR_READ,
        ON_CHAR_CHANGED,
        ON_PARSE_FINISHED
    }

    /**
     * Declared in the order a successful sync passes through them; PARSE_DATA returns to IDLE.
     */
    enum SyncState {
        IDLE,
        DISCOVER_SERVICES,
        UPLOAD_DATA_NOTIFY,
        WRITE_TIMESTAMP,
        READ_FW_VERSION,
        READ_NAME,
        READ_LOG_COUNT,
        WAIT_FOR_DATA,
        DOWNLOADING_DATA,
        PARSE_DATA
    }

    /**
     * Works on a local copy of the state; each case reacts only to its expected event, and for
     * reads and writes only to the expected characteristic UUID, so any other event leaves the
     * state unchanged. The event is tested before uuid.equals, so the null uuid of
     * ON_PARSE_FINISHED is never dereferenced.
     */
    void handleEvent(GattEvent event, String uuid, byte[] value) {
        SyncState state = syncState;
        switch (state) {
            case IDLE:
                if (event == GattEvent.ON_CONNECT) {
                    connected = true;
                    setStatus("Connected");
                    state = SyncState.DISCOVER_SERVICES;
                    // Its result comes back as ON_SERVICES_DISCOVERED, handled in the next state.
                    gatt.discoverServices();
                }
                break;
            case DISCOVER_SERVICES:
                if (event == GattEvent.ON_SERVICES_DISCOVERED) {
                    // make sure we have all the characteristics we need
                    discoverCharacteristics(gatt.getServices());
                    // enable notifications from dataChar
                    enableNotification(dataChar.characteristic, true, dataChar.uuid);
                    // The descriptor write started by enableNotification must complete before the
                    // next request, so the timestamp write waits for ON_DESCRIPTOR_WRITE.
                    state = SyncState.UPLOAD_DATA_NOTIFY;
                }
                break;
            case UPLOAD_DATA_NOTIFY:
                if (event == GattEvent.ON_DESCRIPTOR_WRITE) {
                    writeTimestamp();
                    state = SyncState.WRITE_TIMESTAMP;
                }
                break;
            case WRITE_TIMESTAMP:
                // Only the timestamp write's completion counts; other write completions are
                // ignored here.
                if (event == GattEvent.ON_CHAR_WRITE && uuid.equals(timestampChar.uuid)) {
                    readCharacteristic(firmwareVersionChar.characteristic);
                    state = SyncState.READ_FW_VERSION;
                }
                break;
            case READ_FW_VERSION:
                if (event == GattEvent.ON_CHAR_READ && uuid.equals(firmwareVersionChar.uuid)) {
                    // Kept on the CharacteristicInfo as text; the int firmwareVersion field is not
                    // touched.
                    String version = new String(value);
                    firmwareVersionChar.firmwareVersion = version;
                    readCharacteristic(nameChar.characteristic);
                    state = SyncState.READ_NAME;
                }
                break;
            case READ_NAME:
                if (event == GattEvent.ON_CHAR_READ && uuid.equals(nameChar.uuid)) {
                    // A first byte of 0xFF means no stored name, so the state drops to IDLE and a
                    // ReconnectTask is posted in 800 ms; clearing the handler first leaves at most
                    // one pending.
                    if (value[0] == (byte) 255) {
                        // name starts with 0xFF, i.e. no name stored
                        state = SyncState.IDLE;
                        reconnectHandler.removeCallbacksAndMessages(null);
                        reconnectHandler.postDelayed(new ReconnectTask(this), 800);
                    } else {
                        String name = new String(value);
                        // Strips NUL padding and surrounding spaces, e.g. bytes for "Tank 4"
                        // followed by three zero bytes give "Tank 4".
                        name = name.replace("\0","").trim();
                        // This is the same default name saveNewRecord writes, treated as not yet
                        // named, so a RetryConnectTask is posted in 800 ms instead of downloading.
                        if (name.equals("Des-Case Breather")) {
                            // just connected to an unnamed Breather
                            state = SyncState.IDLE;
                            reconnectHandler.removeCallbacksAndMessages(null);
                            reconnectHandler.postDelayed(new RetryConnectTask(this), 800);
                        } else {
                            // good to go
                            saveDeviceName(name);
                            // Sent after the name is in the database, so a receiver that reloads
                            // the row sees it.
                            Intent intent = new Intent("com.evnevex.breather.LIST_UPDATE");
                            intent.putExtra("breather_address", breatherAddress);
                            context.sendBroadcast(intent);
                            readCharacteristic(logCountChar.characteristic);
                            state = SyncState.READ_LOG_COUNT;
                        }
                    }
                }
                break;
            case READ_LOG_COUNT:
                if(event == GattEvent.ON_CHAR_READ && uuid.equals(logCountChar.uuid)) {
                    // Four bytes are needed for getInt; bytes past the fourth are ignored.
                    if (value == null || value.length < 4) {
                        Log.e(TAG, "invalid packet count from breather");
                        connecting = false;
                        disconnect();
                        state = SyncState.IDLE;
                        break;
                    }
                    // Little-endian: bytes 2C 01 00 00 give 300.
                    ByteBuffer wrapped = ByteBuffer.wrap(value);
                    wrapped.order(ByteOrder.LITTLE_ENDIAN);
                    packetCountFromBreather = wrapped.getInt();
                    Log.i(TAG, "packet count from breather: " + packetCountFromBreather);
                    // A count with the top bit set reads as negative and ends the sync here.
                    if (packetCountFromBreather < 0) {
                        Log.e(TAG, "invalid packet count from breather");
                        connecting = false;
                        disconnect();
                        state = SyncState.IDLE;
                        break;
                    }
                    // kick off download process
                    downloadHandler.removeCallbacksAndMessages(null);
                    // startDataDownload uses the count just read and lastUploadedPacketIndex from
                    // startSync.
                    downloadHandler.postDelayed(new StartDownloadTask(this), 100);
                    state = SyncState.WAIT_FOR_DATA;
                }
                break;
            case WAIT_FOR_DATA:
                // Waits for the write of the start index; the data notifications that follow are
                // collected in DOWNLOADING_DATA.
                if (event == GattEvent.ON_CHAR_WRITE) {
                    if (uuid.equals(startDownloadChar.uuid)) {
                        state = SyncState.DOWNLOADING_DATA;
                    }
                }
                break;
            case DOWNLOADING_DATA:
                if (event == GattEvent.ON_CHAR_CHANGED) {
                    if (uuid.equals(dataChar.uuid)) {
                        // Empty notifications are skipped and are not counted.
                        if (value != null && value.length > 0) {
                            Log.i(TAG, Integer.toString(value.length));
                            synchronized (packetBuffers) {
                                // Notifications beyond notifyPacketCount are dropped, so the
                                // buffer never holds more than expected.
                                if (receivedPacketCount < notifyPacketCount) {
                                    if (receivedPacketCount >= packetBuffers.length) {
                                        // Doubles the array, computed in long to avoid int
                                        // overflow and capped at notifyPacketCount; e.g. with 4000
                                        // expected the first 1792 slots grow to 3584, then to
                                        // 4000. Math.max keeps a zero-length array from staying
                                        // empty.
                                        long grown = Math.max(1L, 2L * packetBuffers.length);
                                        packetBuffers = Arrays.copyOf(packetBuffers,
                                                (int) Math.min(grown, (long) notifyPacketCount));
                                    }
                                    packetBuffers[receivedPacketCount] = value;
                                    receivedPacketCount++;
                                }
                            }
                            // Progress in whole packets: 140 notifications are 20 groups of 7,
                            // shown as 80 packets. newPacketsAvailable is positive here, since
                            // startDataDownload skips zero and replaces negative values.
                            if (receivedPacketCount % 20 == 0) {
                                // show progress
                                int packets = 4 * (receivedPacketCount / 7);
                                setStatus(packets + " of " + newPacketsAvailable);
                                downloadProgress = (packets * 100) / newPacketsAvailable;
                            }
                            // all packets received?
                            if(receivedPacketCount >= notifyPacketCount) {
                                setStatus("Parsing Data...");
                                connecting = false;
                                Log.i(TAG, "disconnect from GATT: " + breatherAddress);
                                gatt.close();
                                gatt = null;

                                // attempt to parse data
                                parseHandler.removeCallbacksAndMessages(null);
                                parseHandler.postDelayed(new ParseDataTask(this), 800);
                                // Waits for the ON_PARSE_FINISHED that saveDownloadedData raises
                                // after the file is written.
                                state = SyncState.PARSE_DATA;
                            }
                        }
                    }
                }
                break;
            case PARSE_DATA:
                if(event == GattEvent.ON_PARSE_FINISHED) {
                    parsed = true;
                    state = SyncState.IDLE;
                }
                break;
        }
        // Written after the switch, so it overrides anything set during the step, such as
        // disconnect() setting IDLE; every early-exit branch above sets the local state for that
        // reason.
        syncState = state;
    }

    /**
     * Stores each wanted characteristic by exact UUID string match; one the device lacks keeps
     * whatever object an earlier session left, null on the first sync.
     */
    private void discoverCharacteristics(List<BluetoothGattService> services) {
        if (services == null) return;
        for(BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            String serviceUuid = gattService.getUuid().toString();
            if (serviceUuid.equals(deviceInfoServiceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String uuid = characteristic.getUuid().toString();
                    if (uuid.equals(firmwareVersionChar.uuid)) {
                        firmwareVersionChar.characteristic = characteristic;
                    }
                }
            } else if (serviceUuid.equals(dataServiceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String uuid = characteristic.getUuid().toString();
                    if (uuid.equals(settingsChar.uuid)) {
                        settingsChar.characteristic = characteristic;
                    } else if (uuid.equals(configChar.uuid)) {
                        configChar.characteristic = characteristic;
                    } else if (uuid.equals(timestampChar.uuid)) {
                        timestampChar.characteristic = characteristic;
                    } else if (uuid.equals(startDownloadChar.uuid)) {
                        startDownloadChar.characteristic = characteristic;
                    } else if (uuid.equals(dataChar.uuid)) {
                        dataChar.characteristic = characteristic;
                    } else if (uuid.equals(logCountChar.uuid)) {
                        logCountChar.characteristic = characteristic;
                    } else if (uuid.equals(nameChar.uuid)) {
                        nameChar.characteristic = characteristic;
                    }
                }
            }
        }
    }

    /**
     * The broadcast carries only the address, so receivers read the text from statusText.
     */
    private void setStatus(String status) {
        statusText = status;
        // broadcast the status change
        Intent intent = new Intent("com.evnevex.breather.STATUS_UPDATE");
        intent.putExtra("breather_address", breatherAddress);
        context.sendBroadcast(intent);
    }

    /**
     * Returns true as soon as ConnectTask is posted, before any connection exists. It also sets
     * bluetoothAdapter, which the read, write and notification helpers require.
     */
    private boolean connect() {
        // get a reference to BluetoothAdapter through BluetoothManager
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(breatherAddress);
        if (device != null) {
            Log.v(TAG, "connectGATT to Breather");
            new Handler(context.getMainLooper()).post(new ConnectTask(this, device));
            return true;
        } else {
            Log.e(TAG, "Device not found. Unable to connect.");
            return false;
        }
    }

    /**
     * Needs an open gatt; it calls close() without a null check.
     */
    final void resetConnection() {
        setStatus("Last Sync: na");
        Log.i(TAG, "disconnect from GATT: " + breatherAddress);
        gatt.close();
        gatt = null;
        Intent intent = new Intent("action_force_name_update");
        intent.putExtra("breather_address", breatherAddress);
        context.sendBroadcast(intent);
    }

    /**
     * Writes the download file, records its packet count in the database, raises ON_PARSE_FINISHED
     * and starts the upload. On any exception the file is still closed, but no event is raised and
     * the state stays PARSE_DATA until startSync resets it.
     */
    final void saveDownloadedData() {
        FileOutputStream fos = null;
        try {
            Log.i(TAG, "v-- parse downloaded data");
            setStatus("Parsing Data...");

            // The address without colons is the file name: "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF".
            String filename = breatherAddress.replace(":","");
            File file = new File(context.getFilesDir(), filename);
            if (file.exists()) {
                file.delete();
            }

            // saves to internal memory in app folder
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            // save packet count at front of the downloaded data on the smartphone (4 bytes)
            ByteBuffer bb = ByteBuffer.allocate(4);
            // ByteBuffer's default is big-endian, so this header is big-endian while the device's
            // values are little-endian.
            bb.putInt(packetsBeingDownloaded);
            byte[] packetCount = bb.array();
            fos.write(packetCount);

            // Within each group of 7 notifications the first six are written whole and the seventh
            // only up to 8 bytes; with 20-byte notifications that is 6 × 20 + 8 = 128 bytes per 4
            // packets.
            for(int p = 0; p < receivedPacketCount; p++) { // each chunk is 20 bytes
                // check if end of packet
                byte[] data = packetBuffers[p];
                if (p % 7 == 6) {
                    fos.write(data, 0, 8); // write 8
                } else {
                    fos.write(data);
                }
            }
            fos.close();

            // Assumes the device row exists; storing packetCount keeps the size of the saved file
            // with the row.
            Device device = AppDatabase.getInstance(context).deviceDao().findByAddress(breatherAddress);
            device.packetCount = packetsBeingDownloaded;
            AppDatabase.getInstance(context).deviceDao().update(device);

            setStatus("Uploading to Server...");
            // Moves PARSE_DATA to IDLE and sets parsed before the upload starts.
            handleEvent(GattEvent.ON_PARSE_FINISHED, null, null);

            // begin uploading to server
            dataUploader = new DataUploader(context, this);
            dataUploader.startUpload();


        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
        } finally {
            // A failed write still releases the file; a second close does nothing.
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * A positive index means success: pending is cleared, the index is saved and the file deleted.
     * -1 keeps the file and marks packetsBeingDownloaded as pending. Zero or another negative only
     * updates the sync time and still deletes the file.
     */
    public void updateDownloadIndex(int lastPacketIndex) {
        Log.i(TAG, "updateBreatherWithDownload: " + lastPacketIndex);

        Device device = AppDatabase.getInstance(context).deviceDao().findByAddress(breatherAddress);
        // The sync time is stamped on every call, failure included.
        lastSyncTime = device.lastSync = System.currentTimeMillis();
        if (lastPacketIndex > 0) {
            device.packetCount = pendingPackets = 0;
            device.lastIndex = lastPacketIndex;
        } else if (lastPacketIndex == -1) {
            device.packetCount = pendingPackets = packetsBeingDownloaded;
        }
        AppDatabase.getInstance(context).deviceDao().update(device);

        // delete data file from app's internal memory
        if(lastPacketIndex != -1) {
            String filename = breatherAddress.replace(":", "");
            File datafile = new File(context.getFilesDir(), filename);
            if (datafile.exists()) {
                datafile.delete();
            }
        }

        // Updates the text only; no broadcast is sent.
        updateStatusText();
    }



    /**
     * Computes what to request from lastUploadedPacketIndex and the device count, then writes the
     * start index; or, when nothing is new, closes the connection and broadcasts
     * DOWNLOAD_FINISHED.
     */
    final void startDataDownload() {

        if (lastUploadedPacketIndex == 0) {
            newPacketsAvailable = packetCountFromBreather;
        } else {
            // Counts packets after the stored index: device count 100 and index 49 give 50 new.
            newPacketsAvailable = packetCountFromBreather - lastUploadedPacketIndex - 1;
        }
        // Both cases end without a download; the broadcast returns the unchanged last index.
        if (newPacketsAvailable == 0 || packetCountFromBreather == 0) {
            // already downloaded, or an empty (just reset) log: skip it, and count it as done so
            // that auto download does not sync it again
            parsed = true;
            // disconnect from breather Gatt
            connecting = false;
            Log.i(TAG, "disconnect from GATT: " + breatherAddress);
            gatt.close();
            gatt = null;

            // notify that the download is finished
            Intent intent = new Intent("com.evnevex.breather.DOWNLOAD_FINISHED");
            intent.putExtra("breather_address", breatherAddress);
            intent.putExtra("last_index", lastUploadedPacketIndex);
            context.sendBroadcast(intent);
        } else {
            int packetStartIndex = 0;
            receivedPacketCount = 0;
            if (lastUploadedPacketIndex == 0) {
                packetsBeingDownloaded = packetCountFromBreather;
            } else {
                // start partial downloads at a multiple of 8
                int r = lastUploadedPacketIndex % 8;
                // Rounds the start down to a multiple of 8: index 49 gives start 48 and, with 100
                // on the device, 52 packets to fetch.
                packetStartIndex = lastUploadedPacketIndex - r;
                packetsBeingDownloaded = packetCountFromBreather - packetStartIndex;
            }
            // Negative means the device now holds fewer packets than the stored index, for example
            // 30 against 49; the whole log is then fetched from 0.
            if (newPacketsAvailable < 0) {
                // reset lastUploadedPacketIndex to zero
                lastUploadedPacketIndex = 0;
                packetsBeingDownloaded = newPacketsAvailable = packetCountFromBreather;
                packetStartIndex = 0;
            }
            // Rounds up to whole 4-packet groups: 52 packets give 13 groups and 91 notifications,
            // 10 packets give 3 groups and 21.
            long groups = packetsBeingDownloaded / 4;
            if (packetsBeingDownloaded % 4 > 0) groups++;
            long notifyCount = groups * 7;
            if (packetsBeingDownloaded < 0 || notifyCount > Integer.MAX_VALUE) {
                Log.e(TAG, "invalid packet count: " + packetsBeingDownloaded);
                connecting = false;
                disconnect();
                return;
            }
            notifyPacketCount = (int) notifyCount;
            // allocate buffer, grown as packets arrive
            packetBuffers = new byte[Math.min(notifyPacketCount, 7 * 256)][];

            Log.i(TAG, "startDataDownload");
            Log.i(TAG, "mPacketCountFromBreather: " + packetCountFromBreather);
            Log.i(TAG, "mLastUploadedPacketIndex: " + lastUploadedPacketIndex);
            Log.i(TAG, "mNewPacketsAvailableOnBreather: " + newPacketsAvailable);
            Log.i(TAG, "mPacketsBeingDownloaded: " + packetsBeingDownloaded);
            Log.i(TAG, "startingIndex: " + packetStartIndex);
            Log.i(TAG, "mNotifyPacketCount: " + notifyPacketCount);
            // Start index as a little-endian 16-bit value, e.g. 48 is sent as 30 00; only its low
            // 16 bits are sent.
            byte[] value = new byte[2];
            value[0] = (byte) (packetStartIndex & 0xff);
            value[1] = (byte) ((packetStartIndex >> 8) & 0xff);
            startDownloadChar.characteristic.setValue(value);
            writeCharacteristic(startDownloadChar.characteristic);
        }
    }

    /**
     * Sends the current UTC epoch seconds as a little-endian 32-bit int.
     */
    private void writeTimestamp() {
        // System.currentTimeMillis() returns UTC time in milliseconds, divide by 1000 for seconds
        int rtc = (int) (System.currentTimeMillis() / 1000L);
        // Little-endian, so 0x12345678 goes out as 78 56 34 12.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(rtc);
        byte[] value = bb.array();
        timestampChar.characteristic.setValue(value);
        writeCharacteristic(timestampChar.characteristic);
    }

    /*
    * @param characteristic Characteristic to act on.
    * @param enabled If true, enable notification.  False otherwise.
    */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled, String uuid) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Needs an existing row for the address; the in-memory deviceName is updated as well.
     */
    public void saveDeviceName(String name) {
        Device device = AppDatabase.getInstance(context).deviceDao().findByAddress(breatherAddress);
        deviceName = name;
        device.name = deviceName;
        AppDatabase.getInstance(context).deviceDao().update(device);
    }

    /**
     * The row gets the default name, which handleEvent treats as unnamed, and lastIndex 0, which
     * makes the first sync download the whole log.
     */
    public void saveNewRecord() {
        Device newBreather = new Device();
        newBreather.address = breatherAddress;
        newBreather.name = "Des-Case Breather";
        newBreather.remain = remain;
        newBreather.temp = temperature;
        newBreather.direction = direction;
        newBreather.battLife = batteryLife;
        newBreather.lastSync = 0;
        newBreather.packetCount = 0;
        newBreather.lastIndex = 0;
        AppDatabase.getInstance(context).deviceDao().insert(newBreather);
    }

    /**
     * When the guard returns or the characteristic is null no request is sent, so no completion
     * event follows and the state machine does not advance.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic != null) {
            gatt.writeCharacteristic(characteristic);
        } else {
            Log.w(TAG, "Characteristic is null");
        }
    }

    /**
     * Sets IDLE at once; when called from inside handleEvent the state written at the end of that
     * method takes over.
     */
    public void disconnect() {
        syncState = SyncState.IDLE;
        if (gatt != null) {
            Log.i(TAG, "disconnectFromGatt: " + breatherAddress);
            gatt.close();
            gatt = null;
        }
        updateStatusText();
    }

    /**
     * Stops a sync where it stands, for the row's Cancel button: steps that are still scheduled
     * are dropped and the link is closed.
     */
    public void cancelSync() {
        connecting = false;
        // Pending tasks are removed before closing, so none of them runs later against a null
        // gatt.
        downloadHandler.removeCallbacksAndMessages(null);
        parseHandler.removeCallbacksAndMessages(null);
        reconnectHandler.removeCallbacksAndMessages(null);
        disconnect();
    }

    /**
     * Pending data takes priority over the sync time; the time is shown relative with one-minute
     * resolution, such as "5 minutes ago".
     */
    public void updateStatusText() {
        if (pendingPackets > 0) {
            statusText = "Data ready for upload";
        } else {
            if (lastSyncTime > 0) {
                statusText = "Last Sync: "
                        + DateUtils.getRelativeTimeSpanString(lastSyncTime, System.currentTimeMillis(), 60000L);
            } else {
                statusText = "Last Sync: na";
            }
        }
    }

    /**
     * Like updateStatusText, but with pending data it starts an upload, and unlike uploadIfPending
     * it does not check connecting.
     */
    public void resumeSync() {
        if (pendingPackets > 0) {
            setStatus("Uploading to Server...");
            // begin uploading to server
            dataUploader = new DataUploader(context, this);
            dataUploader.startUpload();
        } else {
            if (lastSyncTime > 0) {
                statusText = "Last Sync: "
                        + DateUtils.getRelativeTimeSpanString(lastSyncTime, System.currentTimeMillis(), 60000L);
            } else {
                statusText = "Last Sync: na";
            }
        }
    }

    /**
     * Needs an existing row; the index must be loaded before connecting because startDataDownload
     * reads it.
     */
    public void startSync() {
        Device device = AppDatabase.getInstance(context).deviceDao().findByAddress(breatherAddress);
        lastUploadedPacketIndex = device.lastIndex;
        Log.i(TAG, "v-- last packet index from db: " + lastUploadedPacketIndex);

        // reset
        syncState = SyncState.IDLE;

        if(connect()) {
            connecting = true;
            setStatus("Connecting...");
        }
    }

    /**
     * Uppercase digits, indexed by a 4-bit value.
     */
    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two characters per byte, high nibble first: bytes 0A and FF give "0AFF"; masking with 0xFF
     * stops negative bytes from sign-extending.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            Log.w(TAG, "Characteristic is null");
        }
    }

    /**
     * Copies the measurement fields into the existing row for the address.
     */
    public void saveMeasurements() {
        Device device = AppDatabase.getInstance(context).deviceDao().findByAddress(breatherAddress);
        device.remain = remain;
        device.temp = temperature;
        device.direction = direction;
        device.battLife = batteryLife;
        AppDatabase.getInstance(context).deviceDao().update(device);
    }

    public void uploadIfPending() {
        // Skipped while a sync is connecting, so an upload never starts in the middle of a
        // download.
        if(pendingPackets > 0 && ! connecting) {
            setStatus("Uploading to Server...");
            // begin uploading to server
            dataUploader = new DataUploader(context, this);
            dataUploader.startUpload();
        }
    }
}
