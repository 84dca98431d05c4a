package com.kontakt.sdk.android.configuration;

/**
 * How the force-scan runner restarts the scan during a monitoring active period: it scans for the
 * active period and pauses for the passive period, in milliseconds, over and over.
 */
public final class ForceScanConfiguration {
    /**
     * With these values the force-scan thread starts 1000 ms into each active period, and each
     * round scans 1000 ms and then pauses 500 ms. Neither period is checked, so zero or negative
     * values are kept as given.
     */
    public static final ForceScanConfiguration DEFAULT = new ForceScanConfiguration(1000, 500);

    private final long forceScanActivePeriod;
    private final long forceScanPassivePeriod;

    public ForceScanConfiguration(long forceScanActivePeriod, long forceScanPassivePeriod) {
        this.forceScanActivePeriod = forceScanActivePeriod;
        this.forceScanPassivePeriod = forceScanPassivePeriod;
    }

    public long getForceScanActivePeriod() {
        return forceScanActivePeriod;
    }

    public long getForceScanPassivePeriod() {
        return forceScanPassivePeriod;
    }
}
