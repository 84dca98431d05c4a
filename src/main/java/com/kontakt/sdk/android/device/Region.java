package com.kontakt.sdk.android.device;

import java.util.UUID;

/**
 * The beacons that share one proximity UUID.
 */
public final class Region {
    private final UUID proximity;

    public Region(UUID proximity) {
        this.proximity = proximity;
    }

    public UUID getProximity() {
        return proximity;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument gives false. A Region built for each package equals the one already in
        // the map when the UUID matches.
        return o instanceof Region && proximity.equals(((Region) o).proximity);
    }

    @Override
    public int hashCode() {
        return proximity.hashCode();
    }

    @Override
    public String toString() {
        return "Region(" + proximity + ")";
    }
}
