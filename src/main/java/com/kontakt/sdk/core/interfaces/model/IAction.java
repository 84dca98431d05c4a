package com.kontakt.sdk.core.interfaces.model;

import com.kontakt.sdk.core.Proximity;

import java.util.UUID;

/**
 * An action a beacon triggers when it is seen at the given proximity.
 */
public interface IAction<D extends IDevice> {

    enum ActionType {
        CONTENT,
        BROWSER
    }

    UUID getId();

    Proximity getProximity();

    ActionType getType();

    D getDevice();

    boolean isPublic();
}
