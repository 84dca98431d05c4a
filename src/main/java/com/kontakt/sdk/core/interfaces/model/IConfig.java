package com.kontakt.sdk.core.interfaces.model;

import java.util.UUID;

public interface IConfig {

    UUID getId();

    String getDeviceUniqueId();

    UUID getProximityUUID();

    int getMajor();

    int getMinor();

    int getTxPower();

    int getInterval();
}
