package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable browser action (a URL to open) tied to an optional Device; parcelled like
 * ContentAction: a Bundle, followed by the device unless written with flags 2.
 */
public class BrowserAction extends AbstractModel implements IAction<Device> {

    public static final Parcelable.Creator<BrowserAction> CREATOR = new Parcelable.Creator<BrowserAction>() {
        @Override
        public BrowserAction createFromParcel(Parcel parcel) {
            Builder builder = new Builder();
            Bundle b = parcel.readBundle(getClass().getClassLoader());
            if (b.getBoolean("parcelable_has_beacon")) {
                builder.setDevice(Beacon.CREATOR.createFromParcel(parcel));
            }
            return builder.setId((UUID) b.getSerializable("id"))
                    .setProximity((Proximity) b.getSerializable("proximity"))
                    .setUrl(b.getString("url"))
                    .setPublic(b.getBoolean("isPublic"))
                    .setDatabaseId(b.getInt("databaseId"))
                    .build();
        }

        @Override
        public BrowserAction[] newArray(int i) {
            return new BrowserAction[i];
        }
    };

    private final UUID id;
    private final Proximity proximity;
    private final String url;
    private final Device device;
    private final boolean isPublic;

    private BrowserAction(Builder builder) {
        super(builder.databaseId);
        this.id = builder.id;
        this.proximity = builder.proximity;
        this.url = builder.url;
        this.device = builder.device;
        this.isPublic = builder.isPublic;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Proximity getProximity() {
        return proximity;
    }

    @Override
    public ActionType getType() {
        return ActionType.BROWSER;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public boolean isPublic() {
        return isPublic;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Proximity is required: a missing key throws IllegalArgumentException wrapping the
     * JSONException, an unknown name IllegalArgumentException from valueOf.
     */
    public static BrowserAction from(JSONObject jsonObject, boolean isPublic) {
        try {
            return new Builder()
                    .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                    .setDevice(JSONUtils.hasJSONKey(jsonObject, "device") ? Beacon.from(jsonObject.getJSONObject("device"), isPublic) : null)
                    .setProximity(Proximity.valueOf(jsonObject.getString("proximity")))
                    .setUrl(JSONUtils.getStringOrNull(jsonObject, "url"))
                    .setPublic(isPublic)
                    .build();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The device follows the Bundle, written with flags 4, unless flags are 2 (a device writing
     * its own actions).
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle b = new Bundle(getClass().getClassLoader());
        b.putSerializable("id", id);
        b.putSerializable("proximity", proximity);
        b.putString("url", url);
        b.putBoolean("isPublic", isPublic);
        b.putInt("databaseId", databaseId);

        boolean parcelableHasBeacon = flags != 2 && device != null;
        b.putBoolean("parcelable_has_beacon", parcelableHasBeacon);
        parcel.writeBundle(b);

        if (parcelableHasBeacon) {
            device.writeToParcel(parcel, 4);
        }
    }

    public static final class Builder {
        private int databaseId;
        private UUID id;
        private Proximity proximity;
        private String url;
        private Device device;
        private boolean isPublic;

        public Builder setDatabaseId(int databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        public Builder setProximity(Proximity proximity) {
            this.proximity = proximity;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder setPublic(boolean aPublic) {
            this.isPublic = aPublic;
            return this;
        }

        public BrowserAction build() {
            return new BrowserAction(this);
        }
    }
}
