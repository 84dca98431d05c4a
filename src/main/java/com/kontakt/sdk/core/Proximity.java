package com.kontakt.sdk.core;

/**
 * How near a beacon is. ActionService keys cached actions by ordinal, so the order is fixed.
 */
public enum Proximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
