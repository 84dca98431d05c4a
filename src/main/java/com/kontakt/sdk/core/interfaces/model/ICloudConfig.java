package com.kontakt.sdk.core.interfaces.model;

public interface ICloudConfig extends IConfig {

    String getDefaultSSIDName();

    String getDefaultSSIDKey();

    String getDefaultSSIDAuth();

    String getDefaultSSIDCrypt();

    String getPassword();

    String getName();

    ICloudBeacon.WorkingMode getWorkingMode();

    int getWifiScanInterval();

    int getDataSendInterval();

    int getBleScanInterval();

    int getBleScanDuration();
}
