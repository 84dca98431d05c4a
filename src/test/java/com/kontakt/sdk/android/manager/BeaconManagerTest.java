package com.kontakt.sdk.android.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.factory.RecordingListener;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconManagerTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final RecordingListener listener = new RecordingListener();
    private final BeaconManager manager = BeaconManager.newInstance(RuntimeEnvironment.getApplication());

    /**
     * Bluetooth must be enabled before the manager is asked about it and before monitoring starts.
     */
    private Set<ScanCallback> startMonitoring() throws Exception {
        shadowOf(adapter).setEnabled(true);
        manager.setMonitorPeriod(MonitorPeriod.MINIMAL);
        manager.setForceScanConfiguration(ForceScanConfiguration.DEFAULT);
        manager.registerMonitoringListener(listener);
        assertTrue(manager.isBluetoothEnabled());
        manager.connect(() -> { });
        manager.startMonitoring();
        return callbacks();
    }

    private Set<ScanCallback> callbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void anAdvertisementBecomesABeaconInItsRegion() throws Exception {
        Set<ScanCallback> callbacks = startMonitoring();
        assertEquals(1, callbacks.size());
        // One advertisement for minor 7 at -59 yields an entered region and a NEAR beacon.
        callbacks.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                RecordingListener.scanResult(adapter, 7, -59));
        assertEquals(asList("start", "entered", "appeared 7 NEAR", "updated [7 NEAR]"), listener.take());
    }

    @Test
    public void cyclesScanAndRestAndStartAndStopAreHarmlessTwice() throws Exception {
        startMonitoring();
        // A second start must register no second callback and add no second start event.
        manager.startMonitoring();
        assertEquals(1, callbacks().size());
        assertEquals(asList("start"), listener.take());

        idleFor(5000); // the force scan runs from 1 s until the passive period begins
        assertTrue(callbacks().isEmpty());
        assertEquals(asList("stop"), listener.take());
        // At 20 s in all, the next active period has begun and scanning is back.
        idleFor(15000);
        assertEquals(1, callbacks().size());
        assertEquals(asList("start"), listener.take());

        // Stopping twice and disconnecting leave one stop event, and no scan restarts in the next
        // 20 s.
        manager.stopMonitoring();
        manager.stopMonitoring();
        manager.disconnect();
        assertFalse(manager.isConnected());
        idleFor(20000);
        assertTrue(callbacks().isEmpty());
        assertEquals(asList("stop"), listener.take());
    }
}
