package com.kontakt.sdk.android.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.factory.AdvertisingPackage;
import com.kontakt.sdk.android.factory.Filter;
import com.kontakt.sdk.android.factory.MonitorCallback;
import com.kontakt.sdk.android.factory.MonitorCallbackL;
import com.kontakt.sdk.android.factory.Runners;
import com.kontakt.sdk.android.factory.Runners.RunnerType;
import com.kontakt.sdk.android.factory.RunnersL;

import java.util.Collections;
import java.util.List;

/**
 * Monitors iBeacons around the device. Monitoring runs in cycles scheduled on the main thread: an
 * active period (the scan runs, and after one force-scan active period the force-scan runner
 * restarts it on its own thread) and then a passive period (no scan). RunnersL's runners drive
 * the scan on API 21 and up, Runners' below. What the scan finds reaches the MonitoringListener
 * on the main thread.
 */
@SuppressWarnings("deprecation")
public final class BeaconManager {

    public interface MonitoringListener {
        void onMonitorStart();

        void onMonitorStop();

        void onRegionEntered(Region region);

        void onRegionAbandoned(Region region);

        void onBeaconsUpdated(Region region, List<BeaconDevice> beacons);

        void onBeaconAppeared(Region region, BeaconDevice beacon);
    }

    /**
     * Every period runnable runs on the main thread through this handler, so the state fields are
     * only changed there.
     */
    private final Handler handler;
    /**
     * monitorPeriod, forceScanConfiguration and the listener must be set before startMonitoring.
     * The runners are built from them then, and each cycle reads the two periods again.
     */
    private MonitorPeriod monitorPeriod;
    private ForceScanConfiguration forceScanConfiguration;
    private MonitoringListener monitoringListener;
    private boolean connected;
    private boolean monitoring;
    private boolean active;
    private Runnable activeRunner;
    private Runnable passiveRunner;
    private Runnable forceScanRunner;
    private Thread forceScanThread;

    /**
     * Example with MINIMAL and DEFAULT: the scan starts at 0 ms, the force-scan thread at 1000 ms,
     * the passive period at 5000 ms, and the next active period at 20000 ms.
     */
    private final Runnable activePeriod = new Runnable() {
        @Override
        public void run() {
            active = true;
            activeRunner.run();
            // This is posted before passivePeriod, so when both delays are equal the force scan
            // starts first and is then stopped by endActivePeriod.
            handler.postDelayed(startForceScan, forceScanConfiguration.getForceScanActivePeriod());
            handler.postDelayed(passivePeriod, monitorPeriod.getActivePeriod());
        }
    };

    private final Runnable startForceScan = new Runnable() {
        @Override
        public void run() {
            // A new thread is made for each active period, because a Thread cannot be started
            // twice.
            forceScanThread = new Thread(forceScanRunner);
            forceScanThread.start();
        }
    };

    private final Runnable passivePeriod = new Runnable() {
        @Override
        public void run() {
            endActivePeriod();
            // The next active period is counted from the end of this one, so one cycle lasts
            // active plus passive time.
            handler.postDelayed(activePeriod, monitorPeriod.getPassivePeriod());
        }
    };

    private BeaconManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public static BeaconManager newInstance(Context context) {
        return new BeaconManager(context);
    }

    public void setMonitorPeriod(MonitorPeriod monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
    }

    public void setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
        this.forceScanConfiguration = forceScanConfiguration;
    }

    public void registerMonitoringListener(MonitoringListener monitoringListener) {
        this.monitoringListener = monitoringListener;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth.
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * There is no separate scanning service to bind, so the manager is connected at once.
     */
    public void connect(OnServiceBoundListener onServiceBoundListener) throws RemoteException {
        // connected is never checked by startMonitoring. It is only reported by isConnected.
        connected = true;
        onServiceBoundListener.onServiceBound();
    }

    /**
     * Starts the first active period at once; does nothing while already monitoring.
     */
    public void startMonitoring() throws RemoteException {
        // A second call would otherwise build new runners and schedule a second, overlapping
        // cycle.
        if (monitoring) {
            return;
        }
        monitoring = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<Filter<AdvertisingPackage>> filters = Collections.emptyList();
        // A new callback is made at each start, so regions and seen beacons from an earlier run
        // are not carried over.
        MonitorCallback monitorCallback = new MonitorCallback(monitoringListener, filters);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RunnersL.Configuration configuration = RunnersL.Configuration.builder()
                    .setMonitorPeriod(monitorPeriod)
                    .setBluetoothLeScanner(adapter.getBluetoothLeScanner())
                    .setScanCallback(new MonitorCallbackL(monitorCallback))
                    .setForceScanConfiguration(forceScanConfiguration)
                    .setScanSettings(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build())
                    .build();
            activeRunner = RunnersL.newRunner(RunnerType.MONITOR_ACTIVE_RUNNER, configuration);
            passiveRunner = RunnersL.newRunner(RunnerType.MONITOR_PASSIVE_RUNNER, configuration);
            forceScanRunner = RunnersL.newRunner(RunnerType.FORCE_SCAN_RUNNER, configuration);
        } else {
            Runners.Configuration configuration = Runners.Configuration.builder()
                    .setMonitorPeriod(monitorPeriod)
                    .setBluetoothAdapter(adapter)
                    .setScanCallback(monitorCallback)
                    .setForceScanConfiguration(forceScanConfiguration)
                    .build();
            activeRunner = Runners.newRunner(RunnerType.MONITOR_ACTIVE_RUNNER, configuration);
            passiveRunner = Runners.newRunner(RunnerType.MONITOR_PASSIVE_RUNNER, configuration);
            forceScanRunner = Runners.newRunner(RunnerType.FORCE_SCAN_RUNNER, configuration);
        }
        // The first active period runs at once on the calling thread rather than being posted, so
        // it is expected to be called on the main thread.
        activePeriod.run();
    }

    /**
     * Ends a running active period as the passive period would and cancels the next cycle; does
     * nothing while not monitoring.
     */
    public void stopMonitoring() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        // Removing both runnables cancels the next cycle, whichever period is running now.
        handler.removeCallbacks(activePeriod);
        handler.removeCallbacks(passivePeriod);
        // In a passive period the passive runner has already run, so nothing more is stopped.
        if (active) {
            endActivePeriod();
        }
    }

    public void disconnect() {
        // disconnect stops monitoring first, so no period runs after the manager reports it is not
        // connected.
        stopMonitoring();
        connected = false;
    }

    private void endActivePeriod() {
        active = false;
        // A force scan that has not started yet must not start during the passive period.
        handler.removeCallbacks(startForceScan);
        if (forceScanThread != null) {
            // The runner is expected to end on interrupt. join blocks the main thread until it
            // does.
            forceScanThread.interrupt();
            try {
                // The runner stops its scan as it ends; waiting for that keeps it from stopping
                // the scan of a later active period.
                forceScanThread.join();
            } catch (InterruptedException e) {
                // This restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            forceScanThread = null;
        }
        // The passive runner runs only after the force-scan thread has ended, so it stops the scan
        // last.
        passiveRunner.run();
    }
}
