package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.util.Logger;
import com.kontakt.sdk.core.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Factory for the Runnables that drive pre-Lollipop BLE scanning through BluetoothAdapter's
 * LeScanCallback API; the deprecation warnings come from that API.
 */
@SuppressWarnings("deprecation")
public final class Runners {
    public static final String TAG = Runners.class.getSimpleName();

    private Runners() {
    }

    public static enum RunnerType {
        MONITOR_ACTIVE_RUNNER,
        MONITOR_PASSIVE_RUNNER,
        FORCE_SCAN_RUNNER;
    }

    /**
     * Both arguments are checked for null up front, so a missing type or configuration fails here
     * rather than later inside a worker thread.
     */
    public static Runnable newRunner(RunnerType type, final Configuration configuration) {
        Preconditions.checkNotNull(type, "Runner type cannot be null");
        Preconditions.checkNotNull(configuration, "Configuration cannot be null");

        Runnable runner;
        switch (type) {
            case MONITOR_ACTIVE_RUNNER:
                runner = newMonitorActiveRunner(configuration);
                break;
            case MONITOR_PASSIVE_RUNNER:
                runner = newMonitorPassiveRunner(configuration);
                break;
            case FORCE_SCAN_RUNNER:
                runner = newForceScanRunner(configuration);
                break;
            default:
                throw new RuntimeException();
        }

        return runner;
    }

    private static Runnable newForceScanRunner(final Configuration configuration) {
        // Values are read once when the runner is built, so later changes to the configuration
        // objects do not affect a runner that already exists.
        final BluetoothAdapter adapter = configuration.bluetoothAdapter;
        final LeScanCallback scanCallback = configuration.scanCallback;
        // Reading the periods here needs a non-null forceScanConfiguration; without one, building
        // this runner throws a NullPointerException before any thread starts.
        final long forceScanActivePeriod = configuration.forceScanConfiguration.getForceScanActivePeriod();
        final long forceScanPassivePeriod = configuration.forceScanConfiguration.getForceScanPassivePeriod();

        return new Runnable() {
            @TargetApi(18)
            @Override
            public void run() {
                try {
                    // A null adapter is only logged and the runner returns at once, so no scanning
                    // happens.
                    if (adapter == null) {
                        Logger.e(TAG, "unexpected error occured - BluetoothAdapter is null.");
                    } else {
                        // Alternate passive and active scan periods until the thread is interrupted
                        while (!Thread.currentThread().isInterrupted()) {
                            Logger.d(TAG, ": stopping Scan (force)");
                            // Each cycle stops before it starts, so a cycle never starts a scan on
                            // top of one that is still running. With a 5000 ms passive and 2000 ms
                            // active period, one cycle lasts about 7 seconds.
                            adapter.stopLeScan(scanCallback);
                            Logger.d(TAG, ": Sleep during passive period: ",
                                    String.valueOf(forceScanPassivePeriod));
                            TimeUnit.MILLISECONDS.sleep(forceScanPassivePeriod);

                            Logger.d(TAG, ": Starting scan (force)");
                            adapter.startLeScan(scanCallback);
                            Logger.d(TAG, ": Sleep during active period: " + String.valueOf(forceScanActivePeriod));
                            TimeUnit.MILLISECONDS.sleep(forceScanActivePeriod);
                        }

                        adapter.stopLeScan(scanCallback);
                        Logger.d(TAG, ": force scan finished");
                    }

                } catch (InterruptedException e) {
                    // The interrupt usually arrives during a sleep, so the scan may still be
                    // running here; stopping it keeps the callback from receiving results after
                    // the runner ends.
                    adapter.stopLeScan(scanCallback);
                    Logger.d(TAG, ": force scan interrupted");
                }
            }
        };
    }

    /**
     * The callback is cast to MonitorCallback, so the configuration must carry that type or this
     * factory throws ClassCastException.
     */
    private static Runnable newMonitorPassiveRunner(Configuration configuration) {
        final BluetoothAdapter bluetoothAdapter = configuration.bluetoothAdapter;
        final MonitorCallback monitorCallback = (MonitorCallback) configuration.scanCallback;

        return new Runnable() {
            @Override
            @TargetApi(18)
            public void run() {
                // The callback is told the scan stopped before the adapter stops, then its state
                // is updated and it is told monitoring stopped; listeners see this order.
                monitorCallback.notifyScanStopped();
                // As in the active runner, a null adapter has no scan to stop.
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(monitorCallback);
                }
                monitorCallback.updateState();
                monitorCallback.onMonitorStopped();
            }
        };
    }

    private static Runnable newMonitorActiveRunner(Configuration configuration) {
        final BluetoothAdapter bluetoothAdapter = configuration.bluetoothAdapter;
        final MonitorCallback monitorCallback = (MonitorCallback) configuration.scanCallback;

        return new Runnable() {
            @TargetApi(18)
            @Override
            public void run() {
                // A null adapter skips starting the scan and both callback notifications.
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.startLeScan(monitorCallback);
                    // onMonitorStarted runs before notifyScanStarted, after the adapter has been
                    // asked to start scanning.
                    monitorCallback.onMonitorStarted();
                    monitorCallback.notifyScanStarted();
                }

            }
        };
    }

    /**
     * Fields are final and the filter list is wrapped as unmodifiable, so consumers cannot change
     * the list, but the builder's list is not copied.
     */
    public static final class Configuration {
        public final MonitorPeriod monitorPeriod;
        public final BluetoothAdapter bluetoothAdapter;
        public final LeScanCallback scanCallback;
        public final ForceScanConfiguration forceScanConfiguration;
        public final List<Filter<AdvertisingPackage>> filtersList;

        private Configuration(Builder builder) {
            this.monitorPeriod = builder.monitorPeriod;
            this.bluetoothAdapter = builder.bluetoothAdapter;
            this.scanCallback = builder.scanCallback;
            this.forceScanConfiguration = builder.forceScanConfiguration;
            this.filtersList = Collections.unmodifiableList(builder.filtersList);
        }


        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private MonitorPeriod monitorPeriod;
            private BluetoothAdapter bluetoothAdapter;
            private LeScanCallback scanCallback;
            private ForceScanConfiguration forceScanConfiguration;
            private List<Filter<AdvertisingPackage>> filtersList;


            private Builder() {
                // The list starts empty, so build() never yields a null filter list even when
                // addFilters is never called.
                filtersList = new LinkedList<>();
            }

            public Builder setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
                this.bluetoothAdapter = bluetoothAdapter;
                return this;
            }

            public Builder setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
                this.forceScanConfiguration = forceScanConfiguration;
                return this;
            }

            public Builder setMonitorPeriod(MonitorPeriod monitorPeriod) {
                this.monitorPeriod = monitorPeriod;
                return this;
            }

            public Builder setScanCallback(LeScanCallback scanCallback) {
                this.scanCallback = scanCallback;
                return this;
            }

            /**
             * Filters are appended and never replaced, so repeated calls accumulate, including
             * duplicates.
             */
            public Builder addFilters(Collection<Filter<AdvertisingPackage>> filters) {
                filtersList.addAll(filters);
                return this;
            }


            public Configuration build() {
                return new Configuration(this);
            }

        }
    }
}
