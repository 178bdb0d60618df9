/*
 * Parses a raw Bluetooth LE advertisement into service UUIDs, service data, manufacturer data,
 * flags, transmit power and local name. parseFromBytes walks length-type-data fields, dispatches
 * on the type byte and copies slices out with extractBytes, while parseServiceUuids splits UUID
 * lists into fixed-size chunks. Any exception during the walk yields a record that keeps only the
 * raw bytes. Fields are final and are set only by parseFromBytes through the private constructor.
 */
package com.evnevex.breather.scan;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScanRecord {
    /**
     * Null when no UUID field was found or parsing failed, never an empty list.
     */
    private final List<ParcelUuid> serviceUuids;
    /**
     * Keyed by the 16-bit id formed from the first two data bytes, least significant first.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> serviceData;
    private final String deviceName;
    /**
     * -1 when no flags field was seen.
     */
    private final int advertiseFlags;
    /**
     * Integer.MIN_VALUE when no power field was seen; otherwise it holds a signed byte value.
     */
    private final int txPowerLevel;
    private final byte[] scanRecordBytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData, Map<ParcelUuid, byte[]> serviceData, int advertiseFlags, int txPowerLevel, String localName, byte[] scanRecord) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.scanRecordBytes = scanRecord;
    }

    /**
     * Adds one UUID per uuidLength bytes while dataLength stays positive. For example, dataLength
     * 4 and uuidLength 2 add two UUIDs and return currentPos + 4.
     */
    private static int parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        int endPos = currentPos;
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, endPos, uuidLength);
            serviceUuids.add(UuidParser.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            endPos += uuidLength;
        }
        return endPos;
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        // Null input gives null, not an empty record.
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        String localName = null;
        int advertiseFlag = -1;
        int txPowerLevel = Integer.MIN_VALUE;

        try {
            // Each field is one length byte, one type byte, then length - 1 data bytes. For
            // example, 02 01 06 03 03 0F 18 gives flags 6, then one 2-byte UUID from 0F 18, and
            // stops at position 7, the array length.
            while (currentPos < scanRecord.length) {
                int typePos = currentPos + 1;
                int fieldLength = scanRecord[currentPos] & 255;
                // A zero length ends the walk, so trailing zero bytes are ignored.
                if (fieldLength == 0) {
                    break;
                }
                int dataLength = fieldLength - 1;
                int fieldType = scanRecord[typePos] & 255;
                int dataPos = typePos + 1;
                if (fieldType == 22) {
                    // The first two data bytes form a 16-bit UUID, and the remaining dataLength -
                    // 2 bytes are stored under it. A repeated UUID keeps the later field's bytes.
                    serviceData.put(UuidParser.parseUuidFrom(extractBytes(scanRecord, dataPos, 2)), extractBytes(scanRecord, dataPos + 2, dataLength - 2));
                } else if (fieldType != 255) {
                    switch (fieldType) {
                        case 1:
                            advertiseFlag = scanRecord[dataPos] & 255;
                            break;
                        case 2:
                        case 3:
                            // Types 2 and 3 list 2-byte UUIDs, 4 and 5 list 4-byte ones, and 6 and
                            // 7 list 16-byte ones, all into the same list.
                            parseServiceUuids(scanRecord, dataPos, dataLength, 2, serviceUuids);
                            break;
                        case 4:
                        case 5:
                            parseServiceUuids(scanRecord, dataPos, dataLength, 4, serviceUuids);
                            break;
                        case 6:
                        case 7:
                            parseServiceUuids(scanRecord, dataPos, dataLength, 16, serviceUuids);
                            break;
                        case 8:
                        case 9:
                            // Types 8 and 9 both set the name, so the later field wins.
                            localName = new String(extractBytes(scanRecord, dataPos, dataLength));
                            break;
                        case 10:
                            // Without & 255 the byte stays signed, so 0xF4 gives -12.
                            txPowerLevel = scanRecord[dataPos];
                            break;
                        default:
                            break;
                    }
                } else {
                    // The id is little-endian: data bytes 34 12 give (0x12 << 8) + 0x34 = 4660,
                    // and the rest of the field is stored under it.
                    manufacturerData.put(((scanRecord[dataPos + 1] & 255) << 8) + (scanRecord[dataPos] & 255), extractBytes(scanRecord, dataPos + 2, dataLength - 2));
                }
                // The length byte alone fixes where the next field starts.
                currentPos = dataPos + dataLength;
            }
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, serviceData, advertiseFlag, txPowerLevel, localName, scanRecord);
        } catch (Exception ignored) {
            // A field running past the array makes an index or copy throw. This record drops
            // everything parsed so far but keeps the raw bytes.
            return new ScanRecord(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // A negative length, as from a service-data field with fewer than two data bytes, throws
        // NegativeArraySizeException, which parseFromBytes catches.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        if (serviceDataUuid == null || this.serviceData == null) {
            return null;
        }
        // Returns null for a null key, for a record that failed to parse or for a UUID with no
        // service data.
        return this.serviceData.get(serviceDataUuid);
    }

    public List<ParcelUuid> getServiceUuids() {
        return this.serviceUuids;
    }

    @Override
    public String toString() {
        return "ScanRecord [mAdvertiseFlags=" + this.advertiseFlags + ", mServiceUuids=" + this.serviceUuids + ", mManufacturerSpecificData=" + DataFormatter.formatSparseArray(this.manufacturerSpecificData) + ", mServiceData=" + DataFormatter.formatMap(this.serviceData) + ", mTxPowerLevel=" + this.txPowerLevel + ", mDeviceName=" + this.deviceName + "]";
    }
}
