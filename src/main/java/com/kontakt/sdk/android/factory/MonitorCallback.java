package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.manager.BeaconManager.MonitoringListener;
import com.kontakt.sdk.core.Proximity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns iBeacon advertisements into BeaconDevices grouped by Region (their proximity UUID) and
 * tells the MonitoringListener. Every call is handed to the main thread in the order it was made,
 * so the state is only touched there and the listener is always called there.
 */
@TargetApi(18)
public final class MonitorCallback implements LeScanCallback {
    /**
     * Message codes for the main-thread handler. PACKAGE carries an AdvertisingPackage in obj.
     */
    private static final int SCAN_STARTED = 0;
    private static final int SCAN_STOPPED = 1;
    private static final int UPDATE_STATE = 2;
    private static final int MONITOR_STARTED = 3;
    private static final int MONITOR_STOPPED = 4;
    private static final int PACKAGE = 5;

    private final MonitoringListener listener;
    private final List<Filter<AdvertisingPackage>> filters;
    private final Map<Region, List<BeaconDevice>> regions = new HashMap<>();
    private final Set<BeaconDevice> seen = new HashSet<>();
    private boolean scanning;

    /**
     * The Bluetooth callback thread and the runners only post messages. They never touch regions,
     * seen or scanning directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case SCAN_STARTED:
                    // A new active period: only beacons seen from here on count in updateState.
                    scanning = true;
                    seen.clear();
                    break;
                case SCAN_STOPPED:
                    scanning = false;
                    break;
                case UPDATE_STATE:
                    dropUnseen();
                    break;
                case MONITOR_STARTED:
                    listener.onMonitorStart();
                    break;
                case MONITOR_STOPPED:
                    listener.onMonitorStop();
                    break;
                // This branch handles PACKAGE, the only code sent with an object.
                default:
                    onAdvertisingPackage((AdvertisingPackage) message.obj);
            }
            return true;
        }
    });

    public MonitorCallback(MonitoringListener listener, List<Filter<AdvertisingPackage>> filters) {
        this.listener = listener;
        this.filters = filters;
    }

    /**
     * Records that are not iBeacon advertisements are dropped here.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AdvertisingPackage advertisingPackage = AdvertisingPackage.from(rssi, scanRecord);
        if (advertisingPackage != null) {
            // Sent as a message so that a package is handled after any earlier scan start or stop.
            handler.obtainMessage(PACKAGE, advertisingPackage).sendToTarget();
        }
    }

    public void notifyScanStarted() {
        handler.sendEmptyMessage(SCAN_STARTED);
    }

    public void notifyScanStopped() {
        handler.sendEmptyMessage(SCAN_STOPPED);
    }

    /**
     * Drops the beacons unseen since the scan last started; a region left with none is abandoned.
     */
    public void updateState() {
        handler.sendEmptyMessage(UPDATE_STATE);
    }

    public void onMonitorStarted() {
        handler.sendEmptyMessage(MONITOR_STARTED);
    }

    public void onMonitorStopped() {
        handler.sendEmptyMessage(MONITOR_STOPPED);
    }

    /**
     * Packages reported while the scan is stopped, or refused by any filter, are dropped.
     */
    private void onAdvertisingPackage(AdvertisingPackage advertisingPackage) {
        // A package queued before SCAN_STOPPED but handled after it is dropped here.
        if (!scanning) {
            return;
        }
        // Filters run in list order, and the first false ends the check. An empty list keeps every
        // package.
        for (Filter<AdvertisingPackage> filter : filters) {
            if (!filter.apply(advertisingPackage)) {
                return;
            }
        }
        BeaconDevice beacon = new BeaconDevice(advertisingPackage.getProximityUUID(), advertisingPackage.getMajor(),
                advertisingPackage.getMinor(), proximity(advertisingPackage));
        Region region = new Region(advertisingPackage.getProximityUUID());
        // This is added before any list is changed, so dropUnseen keeps the beacon in this active
        // period.
        seen.add(beacon);

        List<BeaconDevice> beacons = regions.get(region);
        if (beacons == null) {
            beacons = new ArrayList<>();
            regions.put(region, beacons);
            // A region is entered before the first beacon appears in it.
            listener.onRegionEntered(region);
        }
        // indexOf matches by identity alone (see BeaconDevice.equals).
        int index = beacons.indexOf(beacon);
        if (index < 0) {
            beacons.add(beacon);
            listener.onBeaconAppeared(region, beacon);
        } else {
            // Same identity; the new one carries the current proximity.
            beacons.set(index, beacon);
        }
        // The listener gets a copy, so what it keeps or changes does not affect the region's list.
        listener.onBeaconsUpdated(region, new ArrayList<>(beacons));
    }

    private void dropUnseen() {
        Iterator<Map.Entry<Region, List<BeaconDevice>>> iterator = regions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Region, List<BeaconDevice>> entry = iterator.next();
            // retainAll returns false when nothing was removed, so an unchanged region gets no
            // update.
            if (!entry.getValue().retainAll(seen)) {
                continue;
            }
            if (entry.getValue().isEmpty()) {
                // The region is removed through the iterator, because removing it from the map
                // during iteration would throw.
                iterator.remove();
                listener.onRegionAbandoned(entry.getKey());
            } else {
                listener.onBeaconsUpdated(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
    }

    /**
     * Distance in metres = 10 ^ ((tx power - rssi) / 20): under 0.5 m is IMMEDIATE, under 3 m NEAR.
     */
    private static Proximity proximity(AdvertisingPackage advertisingPackage) {
        // Example: tx power -59 and rssi -65 give 10 ^ (6 / 20) ≈ 2.0 m, which is NEAR. Rssi -79
        // gives 10 m, which is FAR. Rssi -50 gives about 0.35 m, which is IMMEDIATE.
        double distance = Math.pow(10, (advertisingPackage.getTxPower() - advertisingPackage.getRssi()) / 20.0);
        return distance < 0.5 ? Proximity.IMMEDIATE : distance < 3 ? Proximity.NEAR : Proximity.FAR;
    }
}
