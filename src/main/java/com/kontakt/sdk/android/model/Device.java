package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;

import com.kontakt.sdk.core.interfaces.model.IDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Immutable fields every device shares, with its venue and its own content and browser actions.
 * A subclass adds its fields through parcelProperties and its CREATOR reads the Bundle first,
 * then hands the same Parcel to the Bundle constructor, which reads the actions that follow it.
 */
public abstract class Device extends AbstractModel implements IDevice {

    private final DeviceType deviceType;
    private final UUID id;
    private final String alias;
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int txPower;
    private final String name;
    private final int interval;
    private final String uniqueId;
    private final int actionsCount;
    private final Venue venue;
    private final UUID managerId;
    private final List<ContentAction> contentActions;
    private final List<BrowserAction> browserActions;

    /**
     * Devices come from the cloud, never from the database, so they carry no database id (-1).
     */
    protected Device(Builder builder) {
        super(-1);
        this.deviceType = builder.deviceType;
        this.id = builder.id;
        this.alias = builder.alias;
        this.proximityUUID = builder.proximityUUID;
        this.major = builder.major;
        this.minor = builder.minor;
        this.txPower = builder.txPower;
        this.name = builder.name;
        this.interval = builder.interval;
        this.uniqueId = builder.uniqueId;
        this.actionsCount = builder.actionsCount;
        this.venue = builder.venue;
        this.managerId = builder.managerId;
        this.contentActions = Collections.unmodifiableList(new ArrayList<ContentAction>(builder.contentActions));
        this.browserActions = Collections.unmodifiableList(new ArrayList<BrowserAction>(builder.browserActions));
    }

    /**
     * Reads the device fields from the Bundle, then, if writeToParcel wrote them, the actions
     * that follow the Bundle in the same Parcel.
     */
    protected Device(Bundle b, Parcel parcel) {
        super(-1);
        this.deviceType = (DeviceType) b.getSerializable("deviceType");
        this.id = (UUID) b.getSerializable("id");
        this.alias = b.getString("alias");
        this.proximityUUID = (UUID) b.getSerializable("proximity");
        this.major = b.getInt("major");
        this.minor = b.getInt("minor");
        this.txPower = b.getInt("txPower");
        this.name = b.getString("name");
        this.interval = b.getInt("interval");
        this.uniqueId = b.getString("uniqueId");
        this.actionsCount = b.getInt("actionsCount");
        this.venue = (Venue) b.getParcelable("venue");
        this.managerId = (UUID) b.getSerializable("managerId");

        List<ContentAction> contentActions = new ArrayList<ContentAction>();
        List<BrowserAction> browserActions = new ArrayList<BrowserAction>();
        if (b.getBoolean("hasActions")) {
            for (int i = parcel.readInt(); i > 0; i--) {
                contentActions.add(ContentAction.CREATOR.createFromParcel(parcel));
            }
            for (int i = parcel.readInt(); i > 0; i--) {
                browserActions.add(BrowserAction.CREATOR.createFromParcel(parcel));
            }
        }
        this.contentActions = Collections.unmodifiableList(contentActions);
        this.browserActions = Collections.unmodifiableList(browserActions);
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public int getActionsCount() {
        return actionsCount;
    }

    @Override
    public UUID getManagerId() {
        return managerId;
    }

    public Venue getVenue() {
        return venue;
    }

    public List<ContentAction> getContentActions() {
        return contentActions;
    }

    public List<BrowserAction> getBrowserActions() {
        return browserActions;
    }

    /**
     * Puts the subclass's own values, and the device type under "deviceType", into the Bundle.
     */
    protected abstract void parcelProperties(Bundle b);

    /**
     * Writes the Bundle, then the actions, each with flags 2 so that it leaves this device out.
     * With flags 4 (an action writing its device) the actions are left out, so neither writes
     * the other back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle b = new Bundle(getClass().getClassLoader());
        b.putSerializable("id", id);
        b.putString("alias", alias);
        b.putSerializable("proximity", proximityUUID);
        b.putInt("major", major);
        b.putInt("minor", minor);
        b.putInt("txPower", txPower);
        b.putString("name", name);
        b.putInt("interval", interval);
        b.putString("uniqueId", uniqueId);
        b.putInt("actionsCount", actionsCount);
        b.putParcelable("venue", venue);
        b.putSerializable("managerId", managerId);
        parcelProperties(b);

        boolean hasActions = flags != 4;
        b.putBoolean("hasActions", hasActions);
        parcel.writeBundle(b);

        if (hasActions) {
            parcel.writeInt(contentActions.size());
            for (ContentAction action : contentActions) {
                action.writeToParcel(parcel, 2);
            }
            parcel.writeInt(browserActions.size());
            for (BrowserAction action : browserActions) {
                action.writeToParcel(parcel, 2);
            }
        }
    }

    /**
     * Mutable and not thread-safe; subclasses build from it through Device(Builder).
     */
    public static class Builder {
        private DeviceType deviceType;
        private UUID id;
        private String alias;
        private UUID proximityUUID;
        private int major;
        private int minor;
        private int txPower;
        private String name;
        private int interval;
        private String uniqueId;
        private int actionsCount;
        private Venue venue;
        private UUID managerId;
        private final List<ContentAction> contentActions = new ArrayList<ContentAction>();
        private final List<BrowserAction> browserActions = new ArrayList<BrowserAction>();

        public Builder setDeviceType(DeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setProximityUUID(UUID proximityUUID) {
            this.proximityUUID = proximityUUID;
            return this;
        }

        public Builder setMajor(int major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(int minor) {
            this.minor = minor;
            return this;
        }

        public Builder setTxPower(int txPower) {
            this.txPower = txPower;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setInterval(int interval) {
            this.interval = interval;
            return this;
        }

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setActionsCount(int actionsCount) {
            this.actionsCount = actionsCount;
            return this;
        }

        public Builder setVenue(Venue venue) {
            this.venue = venue;
            return this;
        }

        public Builder setManagerId(UUID managerId) {
            this.managerId = managerId;
            return this;
        }

        public Builder addContentAction(ContentAction contentAction) {
            contentActions.add(contentAction);
            return this;
        }

        public Builder addContentActions(Collection<ContentAction> contentActions) {
            this.contentActions.addAll(contentActions);
            return this;
        }

        public Builder addBrowserAction(BrowserAction browserAction) {
            browserActions.add(browserAction);
            return this;
        }

        public Builder addBrowserActions(Collection<BrowserAction> browserActions) {
            this.browserActions.addAll(browserActions);
            return this;
        }
    }
}
