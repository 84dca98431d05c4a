package com.kontakt.sdk.core.interfaces.model;

import java.util.UUID;

public interface IDevice {

    enum DeviceType {
        BEACON,
        CLOUD_BEACON
    }

    UUID getId();

    String getUniqueId();

    String getAlias();

    String getName();

    UUID getProximityUUID();

    int getMajor();

    int getMinor();

    int getTxPower();

    int getInterval();

    int getActionsCount();

    UUID getManagerId();

    DeviceType getDeviceType();
}
