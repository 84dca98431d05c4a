package com.kontakt.sdk.android.factory;

import static com.kontakt.sdk.android.factory.RecordingListener.ibeacon;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorCallbackTest {
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private final RecordingListener listener = new RecordingListener();

    @Test
    public void dropsNonIBeaconsFilteredPackagesAndWhatComesWhileNotScanning() {
        // A package is kept only when every filter returns true, here major under 10 and minor 0.
        MonitorCallback callback = new MonitorCallback(listener,
                Arrays.<Filter<AdvertisingPackage>>asList(p -> p.getMajor() < 10, p -> p.getMinor() == 0));
        // This record is sent before notifyScanStarted, so it is dropped.
        callback.onLeScan(device, -59, ibeacon(1, 0));
        callback.notifyScanStarted();
        byte[] otherCompany = ibeacon(1, 0);
        // With byte 5 changed, the record must be dropped.
        otherCompany[5] = 0x06;
        callback.onLeScan(device, -59, otherCompany);
        // The record is cut to 20 bytes, too short for the full record.
        callback.onLeScan(device, -59, Arrays.copyOf(ibeacon(1, 0), 20));
        callback.onLeScan(device, -59, ibeacon(10, 0));
        callback.onLeScan(device, -59, ibeacon(2, 1));
        assertEquals(emptyList(), listener.take());

        callback.onLeScan(device, -59, ibeacon(1, 0));
        // The order is region entered, then beacon appeared, then the list update.
        assertEquals(asList("entered", "appeared 1 NEAR", "updated [1 NEAR]"), listener.take());
    }

    @Test
    public void regionEnteredAndBeaconsAppearOnceUntilAllGoUnseenAndItIsAbandonedOnce() {
        MonitorCallback callback = new MonitorCallback(listener, emptyList());
        callback.notifyScanStarted();
        callback.onLeScan(device, -59, ibeacon(1, 0));
        // The stronger signal moves beacon 1 from NEAR to IMMEDIATE without a second "appeared".
        callback.onLeScan(device, -45, ibeacon(1, 0));
        callback.onLeScan(device, -80, ibeacon(2, 0));
        assertEquals(asList("entered", "appeared 1 NEAR", "updated [1 NEAR]", "updated [1 IMMEDIATE]",
                "appeared 2 FAR", "updated [1 IMMEDIATE, 2 FAR]"), listener.take());

        // Both beacons were seen in this round, so updateState drops nothing.
        callback.updateState();
        callback.notifyScanStarted();
        callback.onLeScan(device, -59, ibeacon(2, 0));
        // Beacon 1 was not seen since the last notifyScanStarted, so it drops out here.
        callback.updateState();
        assertEquals(asList("updated [1 IMMEDIATE, 2 NEAR]", "updated [2 NEAR]"), listener.take());

        callback.notifyScanStarted();
        // The list empties, which gives "abandoned" and no "updated []".
        callback.updateState();
        // A second empty round reports nothing, so the region is abandoned only once.
        callback.updateState();
        assertEquals(asList("abandoned"), listener.take());

        callback.onLeScan(device, -59, ibeacon(2, 0));
        // After being abandoned, a new sighting enters the region again.
        assertEquals(asList("entered", "appeared 2 NEAR", "updated [2 NEAR]"), listener.take());
    }
}
