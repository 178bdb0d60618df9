/*
 * Checks the app's own ScanRecord parser against hand-built advertisement bytes: one well-formed
 * record carrying 16-, 32- and 128-bit service UUIDs, service data, manufacturer data and a name,
 * and one record whose last field claims more bytes than remain.
 */
package com.evnevex.breather.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {
    /**
     * Truncates each int to a byte, so the tests can write unsigned values: 0xff becomes -1 and
     * 'B' becomes 66.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void shortAndLongUuidsStandOnTheBaseUuidAndDataIsKeptByUuid() {
        // Each field is a length that counts the type byte, then the type (0x03, 0x05, 0x07 for
        // 16-, 32- and 128-bit UUIDs, 0x16 service data, 0xff manufacturer data, 0x09 name), then
        // the payload.
        ScanRecord record = ScanRecord.parseFromBytes(bytes(
                3, 0x03, 0x0a, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x14, 0x92, 0x64, 0x3a, 0x13, 0x07, 0x96, 0x80, 0xa1, 0x45, 0xbb, 0x0a, 0x00, 0x9a, 0x24, 0xfd,
                5, 0x16, 0x0a, 0x18, 0x07, 0x09,
                5, 0xff, 0x4c, 0x00, 0x02, 0x15,
                4, 0x09, 'B', 'r', 'e',
                0, 0, 0));
        // UUID bytes are little-endian: 0a 18 gives 0x180a on the base UUID, and 14 92 … fd reads
        // back as fd249a00-….
        assertEquals("[0000180a-0000-1000-8000-00805f9b34fb, 12345678-0000-1000-8000-00805f9b34fb, "
                + "fd249a00-0abb-45a1-8096-07133a649214]", record.getServiceUuids().toString());
        assertArrayEquals(bytes(7, 9), record.getServiceData(ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertNull(record.getServiceData(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
        assertEquals("Bre", record.getDeviceName());
        // Company id bytes 4c 00 give 76, and its payload 0x02 0x15 prints as [2, 21].
        assertTrue(record.toString(), record.toString().contains("mManufacturerSpecificData={76=[2, 21]}"));
        assertTrue(record.toString(), record.toString().contains("mServiceData={0000180a-0000-1000-8000-00805f9b34fb=[7, 9]}"));
    }

    @Test
    public void aRecordRunningPastItsEndKeepsOnlyTheRawBytes() {
        // The second field claims 9 bytes but only 4 follow, so even the valid first field is
        // dropped.
        byte[] raw = bytes(3, 0x03, 0x0a, 0x18, 9, 0x16, 0x0a, 0x18, 1);
        ScanRecord record = ScanRecord.parseFromBytes(raw);
        assertNull(record.getServiceUuids());
        assertNull(record.getDeviceName());
        assertNull(record.getServiceData(ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        // With nothing parsed, the flags print as -1 and the TX power as Integer.MIN_VALUE.
        assertEquals("ScanRecord [mAdvertiseFlags=-1, mServiceUuids=null, mManufacturerSpecificData=null, "
                + "mServiceData=null, mTxPowerLevel=-2147483648, mDeviceName=null]", record.toString());
    }
}
