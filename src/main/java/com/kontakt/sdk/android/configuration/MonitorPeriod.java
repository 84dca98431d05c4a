package com.kontakt.sdk.android.configuration;

/**
 * How long each monitoring cycle scans (active period) and then rests (passive period), in
 * milliseconds.
 */
public final class MonitorPeriod {
    /**
     * This scans for 5000 ms and rests for 15000 ms, so a new active period starts every 20000 ms.
     * The values are not checked.
     */
    public static final MonitorPeriod MINIMAL = new MonitorPeriod(5000, 15000);

    private final long activePeriod;
    private final long passivePeriod;

    public MonitorPeriod(long activePeriod, long passivePeriod) {
        this.activePeriod = activePeriod;
        this.passivePeriod = passivePeriod;
    }

    public long getActivePeriod() {
        return activePeriod;
    }

    public long getPassivePeriod() {
        return passivePeriod;
    }
}
