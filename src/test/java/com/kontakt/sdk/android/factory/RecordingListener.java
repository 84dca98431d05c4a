package com.kontakt.sdk.android.factory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.jalmevia.colost.Start;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.manager.BeaconManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Records what reaches a MonitoringListener, checking it comes on the main thread. */
public final class RecordingListener implements BeaconManager.MonitoringListener {
    static final UUID UUID1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private final List<String> events = new ArrayList<>();

    /** Flags, then iBeacon manufacturer data (tx power -59), as the radio reports them. */
    static byte[] ibeacon(int major, int minor) {
        return Start.iBeaconRecord(UUID1, major, minor);
    }

    public static ScanResult scanResult(BluetoothAdapter adapter, int major, int rssi) {
        // The device address and minor 0 are fixed, and the timestamp is 0. Only the major and the
        // rssi vary.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ibeacon(major, 0)), rssi, 0);
    }

    /** Runs what the main thread has due, then hands over the events so far. */
    public List<String> take() {
        // Idles first, so callbacks posted to the main looper are recorded before the hand-over.
        shadowOf(Looper.getMainLooper()).idle();
        // The events are copied before clearing, so the returned list does not change on later
        // events.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private void add(String event, Region region) {
        // Every callback must arrive on the main thread.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        // Start and stop carry no region. Every other event must be for UUID1's region.
        assertTrue(region == null || UUID1.equals(region.getProximity()));
        events.add(event);
    }

    private static String describe(BeaconDevice beacon) {
        assertEquals(UUID1, beacon.getProximityUUID());
        // Gives, for example, "1 NEAR", the form the tests compare against.
        return beacon.getMajor() + " " + beacon.getProximity();
    }

    @Override public void onMonitorStart() { add("start", null); }

    @Override public void onMonitorStop() { add("stop", null); }

    @Override public void onRegionEntered(Region region) { add("entered", region); }

    @Override public void onRegionAbandoned(Region region) { add("abandoned", region); }

    @Override public void onBeaconAppeared(Region region, BeaconDevice beacon) {
        add("appeared " + describe(beacon), region);
    }

    @Override public void onBeaconsUpdated(Region region, List<BeaconDevice> beacons) {
        List<String> described = new ArrayList<>();
        for (BeaconDevice beacon : beacons) {
            described.add(describe(beacon));
        }
        add("updated " + described, region);
    }
}
