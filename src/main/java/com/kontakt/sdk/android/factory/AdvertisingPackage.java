package com.kontakt.sdk.android.factory;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * What one iBeacon advertisement says: proximity UUID, major, minor, the measured tx power (the
 * rssi expected at 1 m) and the rssi it was received with.
 */
public final class AdvertisingPackage {
    /**
     * The value of the length byte of an iBeacon structure: type 1 + company id 2 + 0x02 0x15 2 +
     * UUID 16 + major 2 + minor 2 + tx power 1 = 26.
     */
    private static final int IBEACON_LENGTH = 26;

    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private AdvertisingPackage(UUID proximityUUID, int major, int minor, int txPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Reads the advertising structures of a raw scan record and returns the iBeacon one (Apple
     * manufacturer data 0x004C, then 0x02 0x15, UUID, major, minor big-endian, tx power), or null
     * when the record holds none.
     */
    public static AdvertisingPackage from(int rssi, byte[] scanRecord) {
        int i = 0;
        while (i < scanRecord.length) {
            // Each structure is a length byte followed by that many bytes (the type, then the
            // data). The mask reads the length as 0..255.
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the record. A structure whose last byte, at i + length, falls
            // outside the array also stops the parse.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            if (length >= IBEACON_LENGTH && (scanRecord[i + 1] & 0xFF) == 0xFF && scanRecord[i + 2] == 0x4C
                    && scanRecord[i + 3] == 0x00 && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                // 21 bytes: UUID 16, major 2, minor 2, tx power 1. ByteBuffer reads big-endian by
                // default.
                ByteBuffer buffer = ByteBuffer.wrap(scanRecord, i + 6, IBEACON_LENGTH - 5);
                UUID proximityUUID = new UUID(buffer.getLong(), buffer.getLong());
                // The mask reads major and minor unsigned, 0..65535, rather than as a negative
                // short.
                int major = buffer.getShort() & 0xFFFF;
                int minor = buffer.getShort() & 0xFFFF;
                // Tx power stays a signed byte, e.g. -59.
                return new AdvertisingPackage(proximityUUID, major, minor, buffer.get(), rssi);
            }
            // Steps over the length byte and the structure it covers.
            i += length + 1;
        }
        return null;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }
}
