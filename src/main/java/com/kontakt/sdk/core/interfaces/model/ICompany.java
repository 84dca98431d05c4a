package com.kontakt.sdk.core.interfaces.model;

import java.util.UUID;

public interface ICompany {

    UUID getId();

    String getCountryCode();

    String getName();

    String getUniqueId();
}
