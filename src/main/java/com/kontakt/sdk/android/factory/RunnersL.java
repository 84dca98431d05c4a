package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * API 21 version of Runners built on BluetoothLeScanner and ScanCallback; it uses the shared
 * RunnerType enum.
 */
@TargetApi(21)
public final class RunnersL {
    private RunnersL() {
    }

    private static final String TAG = RunnersL.class.getSimpleName();

    /**
     * Unlike Runners.newRunner, no null checks are made here; a null type throws
     * NullPointerException from the switch.
     */
    public static Runnable newRunner(Runners.RunnerType type, final Configuration configuration) {
        Runnable runner;
        switch (type) {
            case MONITOR_ACTIVE_RUNNER:
                runner = newMonitorActiveRunnerL(configuration);
                break;
            case MONITOR_PASSIVE_RUNNER:
                runner = newMonitorPassiveRunnerL(configuration);
                break;
            case FORCE_SCAN_RUNNER:
                runner = newForceScanRunnerL(configuration);
                break;
            default:
                throw new RuntimeException();
        }

        return runner;
    }

    private static Runnable newMonitorPassiveRunnerL(Configuration configuration) {
        final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
        // The callback must be a MonitorCallbackL or this factory throws ClassCastException.
        final MonitorCallbackL monitorCallback = (MonitorCallbackL) configuration.scanCallback;

        return new Runnable() {
            @Override
            @TargetApi(21)
            public void run() {
                Logger.d(TAG, ": notify scan stopped");
                // Same order as the pre-21 passive runner: notify, stop the scanner, update state,
                // then report monitoring stopped. A null scanner throws here.
                monitorCallback.notifyScanStopped();
                Logger.d(TAG, ": stopping scan");
                scanner.stopScan(monitorCallback);
                Logger.d(TAG, ": update state");
                monitorCallback.updateState();
                Logger.d(TAG, ": on monitor stopped");
                monitorCallback.onMonitorStopped();
            }
        };
    }


    private static Runnable newMonitorActiveRunnerL(Configuration configuration) {
        final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
        final MonitorCallbackL monitorCallback = (MonitorCallbackL) configuration.scanCallback;
        final ScanSettings scanSettings = configuration.scanSettings;
        // The filter list is passed to startScan as given; an empty list means no filtering by the
        // scanner.
        final List<ScanFilter> scanFilters = configuration.scanFilterList;

        return new Runnable() {
            @TargetApi(21)
            @Override
            public void run() {
                Logger.d(TAG, ": start Scan");
                // No null check on the scanner in the active runner, so a null scanner throws when
                // the runner is run.
                scanner.startScan(scanFilters, scanSettings, monitorCallback);
                Logger.d(TAG, ": on Monitor started");
                monitorCallback.onMonitorStarted();
                Logger.d(TAG, ": notify scan started");
                monitorCallback.notifyScanStarted();

            }
        };
    }

    private static Runnable newForceScanRunnerL(final Configuration configuration) {
        final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
        final ScanCallback scanCallback = configuration.scanCallback;
        final ScanSettings scanSettings = configuration.scanSettings;
        final List<ScanFilter> scanFilters = configuration.scanFilterList;
        // Reading the periods requires a non-null forceScanConfiguration; otherwise building the
        // runner throws.
        final long forceScanActivePeriod = configuration.forceScanConfiguration.getForceScanActivePeriod();
        final long forceScanPassivePeriod = configuration.forceScanConfiguration.getForceScanPassivePeriod();

        return new Runnable() {
            @TargetApi(21)
            @Override
            public void run() {
                try {
                    // A null scanner is logged and the runner returns without entering the loop.
                    if (scanner == null) {
                        Logger.e(TAG, ": unexpected error occured - Bluetooth Scanner is null");
                        return;
                    }
                    // Alternate passive and active scan periods until the thread is interrupted
                    while (!Thread.currentThread().isInterrupted()) {
                        Logger.d(TAG, ": stopping Scan (force)");
                        // Stopping first means each cycle begins from a stopped scanner. For
                        // example, with a 3000 ms passive and 1000 ms active period, scanning is
                        // on for 1 s of every 4 s.
                        scanner.stopScan(scanCallback);
                        Logger.d(TAG, ": Sleep during passive period: ",
                                String.valueOf(forceScanPassivePeriod));
                        TimeUnit.MILLISECONDS.sleep(forceScanPassivePeriod);

                        Logger.d(TAG, ": Starting scan (force)");
                        scanner.startScan(scanFilters, scanSettings, scanCallback);
                        Logger.d(TAG, ": Sleep during active period: ",
                                String.valueOf(forceScanActivePeriod));
                        TimeUnit.MILLISECONDS.sleep(forceScanActivePeriod);

                    }
                    scanner.stopScan(scanCallback);
                    Logger.d(TAG, ": force scan finished");

                } catch (InterruptedException e) {
                    // The interrupt usually arrives during a sleep, so the scan may still be
                    // running here; stopping it keeps the callback from receiving results after
                    // the runner ends.
                    scanner.stopScan(scanCallback);
                    Logger.d(TAG, ": force scan interrupted");
                }
            }
        };
    }

    public static final class Configuration {
        public final MonitorPeriod monitorPeriod;
        public final BluetoothLeScanner bluetoothLeScanner;
        public final ScanCallback scanCallback;
        public final ForceScanConfiguration forceScanConfiguration;
        public final List<ScanFilter> scanFilterList;
        public final ScanSettings scanSettings;

        /**
         * Only the filter list is wrapped as unmodifiable; the other fields are shared references
         * taken from the builder.
         */
        private Configuration(Builder builder) {
            this.monitorPeriod = builder.monitorPeriod;
            this.bluetoothLeScanner = builder.bluetoothLeScanner;
            this.scanCallback = builder.scanCallback;
            this.forceScanConfiguration = builder.forceScanConfiguration;
            this.scanFilterList = Collections.unmodifiableList(builder.scanFilters);
            this.scanSettings = builder.scanSettings;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Every setter is optional and nothing is validated in build(); which fields must be set
         * depends on the runner type that consumes the configuration.
         */
        public static class Builder {
            private MonitorPeriod monitorPeriod;
            private BluetoothLeScanner bluetoothLeScanner;
            private ForceScanConfiguration forceScanConfiguration;
            private List<ScanFilter> scanFilters;
            private ScanSettings scanSettings;
            private ScanCallback scanCallback;

            private Builder() {
                // Starting with an empty list keeps scanFilterList non-null after build().
                scanFilters = new ArrayList<>();
            }

            public Builder setMonitorPeriod(MonitorPeriod monitorPeriod) {
                this.monitorPeriod = monitorPeriod;
                return this;
            }

            public Builder setBluetoothLeScanner(BluetoothLeScanner bluetoothLeScanner) {
                this.bluetoothLeScanner = bluetoothLeScanner;
                return this;
            }

            public Builder setScanCallback(ScanCallback scanCallback) {
                this.scanCallback = scanCallback;
                return this;
            }

            /**
             * Filters are appended, so repeated calls add to earlier ones rather than replacing
             * them.
             */
            public Builder addScanFilters(Collection<ScanFilter> scanFilters) {
                this.scanFilters.addAll(scanFilters);
                return this;
            }

            public Builder setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
                this.forceScanConfiguration = forceScanConfiguration;
                return this;
            }

            public Builder setScanSettings(ScanSettings scanSettings) {
                this.scanSettings = scanSettings;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
