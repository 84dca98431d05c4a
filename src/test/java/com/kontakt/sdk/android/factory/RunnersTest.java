package com.kontakt.sdk.android.factory;

import static com.kontakt.sdk.android.factory.Runners.RunnerType.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RunnersTest {
    // No pause before the force scan scans; its active period outlasts the test.
    private static final ForceScanConfiguration FORCE_SCAN = new ForceScanConfiguration(60000, 0);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final RecordingListener listener = new RecordingListener();
    private final MonitorCallback callback = new MonitorCallback(listener, Collections.emptyList());
    private final MonitorCallbackL callbackL = new MonitorCallbackL(callback);

    @Before
    public void enableBluetooth() {
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Each runner built here gets the same shared callback, so every test checks the adapter for
     * that one object.
     */
    private Runners.Configuration config(BluetoothAdapter adapter) {
        return Runners.Configuration.builder().setBluetoothAdapter(adapter).setScanCallback(callback)
                .setForceScanConfiguration(FORCE_SCAN).build();
    }

    private RunnersL.Configuration configL(BluetoothLeScanner scanner) {
        return RunnersL.Configuration.builder().setBluetoothLeScanner(scanner).setScanCallback(callbackL)
                .setScanSettings(new ScanSettings.Builder().build()).setForceScanConfiguration(FORCE_SCAN).build();
    }

    /** Runs a force-scan runner on its own thread; interrupts it while it sleeps with its scan on. */
    private static void interruptInActivePeriod(Runnable forceScanRunner) throws InterruptedException {
        Thread thread = new Thread(forceScanRunner);
        thread.start();
        // This polls up to 10000 times with 1 ms sleeps, about 10 s, until the runner sleeps. An
        // interrupt sent earlier would land before its active period, which is the case the last
        // test covers.
        for (int i = 0; i < 10000 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(1);
        }
        // The test fails here rather than interrupting a runner that never reached its sleep.
        assertEquals(Thread.State.TIMED_WAITING, thread.getState());
        thread.interrupt();
        // The join is bounded, so a runner that ignores the interrupt fails the next assertion
        // instead of hanging the test.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void runnersScanOnTheAdapter() throws Exception {
        Runners.newRunner(MONITOR_ACTIVE_RUNNER, config(adapter)).run();
        // The active runner registers the shared callback, and only it, on the adapter.
        assertEquals(singleton(callback), shadowOf(adapter).getLeScanCallbacks());
        // This is a single advertisement at -59, which the listener later reports as minor 1,
        // NEAR.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -59, RecordingListener.ibeacon(1, 0));

        interruptInActivePeriod(Runners.newRunner(FORCE_SCAN_RUNNER, config(adapter)));
        // Interrupting the force scan in its active period must leave no scan registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Runners.newRunner(MONITOR_PASSIVE_RUNNER, config(adapter)).run();
        // Across the active, force and passive runs there is exactly one start and one stop.
        assertEquals(asList("start", "entered", "appeared 1 NEAR", "updated [1 NEAR]", "stop"), listener.take());
    }

    @Test
    public void runnersLScanOnTheLeScanner() throws Exception {
        // This is the same sequence as the adapter test, through the LE scanner, its callback and
        // its scan settings.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        RunnersL.Configuration config = configL(adapter.getBluetoothLeScanner());
        RunnersL.newRunner(MONITOR_ACTIVE_RUNNER, config).run();
        assertEquals(singleton(callbackL), scanner.getScanCallbacks());
        callbackL.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, RecordingListener.scanResult(adapter, 1, -59));

        interruptInActivePeriod(RunnersL.newRunner(FORCE_SCAN_RUNNER, config));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        RunnersL.newRunner(MONITOR_PASSIVE_RUNNER, config).run();
        assertEquals(asList("start", "entered", "appeared 1 NEAR", "updated [1 NEAR]", "stop"), listener.take());
    }

    @Test
    public void forceScanInterruptedBeforeACycleStopsTheScanAndWithoutARadioDoesNothing() {
        RunnersL.newRunner(MONITOR_ACTIVE_RUNNER, configL(adapter.getBluetoothLeScanner())).run();
        Runners.newRunner(MONITOR_ACTIVE_RUNNER, config(adapter)).run();
        // The flag is set before either force-scan runner starts, so each must stop the running
        // scan without entering a cycle.
        Thread.currentThread().interrupt();
        RunnersL.newRunner(FORCE_SCAN_RUNNER, configL(adapter.getBluetoothLeScanner())).run();
        Runners.newRunner(FORCE_SCAN_RUNNER, config(adapter)).run();
        // Both runners leave the flag set. Thread.interrupted also clears it, so it does not leak
        // into later tests on this thread.
        assertTrue(Thread.interrupted());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Without an adapter or scanner, the runners must return without throwing.
        Runners.newRunner(FORCE_SCAN_RUNNER, config(null)).run();
        Runners.newRunner(MONITOR_PASSIVE_RUNNER, config(null)).run();
        RunnersL.newRunner(FORCE_SCAN_RUNNER, configL(null)).run();
    }
}
