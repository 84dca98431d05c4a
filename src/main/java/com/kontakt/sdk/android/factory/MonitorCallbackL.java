package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * API 21 face of a MonitorCallback: each scan result goes to it as raw scan record bytes, rssi
 * and device, and the monitoring calls are passed on unchanged.
 */
@TargetApi(21)
public final class MonitorCallbackL extends ScanCallback {
    private final MonitorCallback monitorCallback;

    public MonitorCallbackL(MonitorCallback monitorCallback) {
        this.monitorCallback = monitorCallback;
    }

    /**
     * A result without a scan record carries no advertisement and is dropped.
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // getScanRecord can return null.
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            // getBytes gives the raw record, which AdvertisingPackage.from parses just as on the
            // pre-21 path.
            monitorCallback.onLeScan(result.getDevice(), result.getRssi(), scanRecord.getBytes());
        }
    }

    /**
     * The MonitorCallback queues each call on the main thread, so this may be called from any
     * thread.
     */
    public void notifyScanStarted() {
        monitorCallback.notifyScanStarted();
    }

    public void notifyScanStopped() {
        monitorCallback.notifyScanStopped();
    }

    public void updateState() {
        monitorCallback.updateState();
    }

    public void onMonitorStarted() {
        monitorCallback.onMonitorStarted();
    }

    public void onMonitorStopped() {
        monitorCallback.onMonitorStopped();
    }
}
