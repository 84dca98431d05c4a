package com.kontakt.sdk.android.device;

import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.util.HashCodeBuilder;

import java.util.UUID;

/**
 * A beacon as seen by a scan. Its identity (proximity UUID, major, minor) decides equality and
 * the hash code, so the same beacon keeps its hash while its proximity changes.
 */
public final class BeaconDevice {
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final Proximity proximity;

    public BeaconDevice(UUID proximityUUID, int major, int minor, Proximity proximity) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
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

    public Proximity getProximity() {
        return proximity;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument also gives false here.
        if (!(o instanceof BeaconDevice)) {
            return false;
        }
        BeaconDevice other = (BeaconDevice) o;
        // Proximity is left out, so indexOf in a region's list still finds a beacon after its
        // proximity has changed.
        return proximityUUID.equals(other.proximityUUID) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields equals compares. ActionController sends this value to
        // ActionService, which keys its cache by it.
        return HashCodeBuilder.init().append(proximityUUID).append(major).append(minor).build();
    }
}
