package com.evnevex.breather.scan;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Turns the UUID bytes of an advertisement into a UUID. Advertisements carry UUIDs little-endian:
 * 16- and 32-bit ones are short forms that stand in the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb, and 128-bit ones are written whole, last byte first.
 */
class UuidParser {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        long shortUuid;
        switch (uuidBytes.length) {
            case 2:
                shortUuid = buffer.getShort() & 0xFFFFL;
                break;
            case 4:
                shortUuid = buffer.getInt() & 0xFFFFFFFFL;
                break;
            case 16:
                long leastSignificant = buffer.getLong();
                return new ParcelUuid(new UUID(buffer.getLong(), leastSignificant));
            default:
                throw new IllegalArgumentException("uuid length is " + uuidBytes.length);
        }
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
