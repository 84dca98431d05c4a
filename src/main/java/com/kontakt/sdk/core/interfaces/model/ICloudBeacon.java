package com.kontakt.sdk.core.interfaces.model;

/**
 * A beacon managed through the cloud, with content actions C, browser actions B and venue V.
 */
public interface ICloudBeacon<C, B, V> extends IDevice {

    enum WorkingMode {
        NONE,
        SCANNER,
        GATEWAY
    }

    int getWifiScanInterval();

    int getBLEScanDuration();

    WorkingMode getWorkingMode();

    String getDefaultSSIDAuth();

    String getMaintenanceStart();

    int getDataSendInterval();

    int getWifiScanCount();

    String getDefaultSSIDKey();

    String getDefaultSSIDCrypt();

    int getBleScanInterval();

    String getDefaultSSIDName();

    String getMaintenanceEnd();
}
