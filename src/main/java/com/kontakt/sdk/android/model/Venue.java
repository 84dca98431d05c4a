package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Immutable venue a device is placed in. It travels inside its device's Bundle, so it is
 * parcelled as a Bundle of its own.
 */
public class Venue extends AbstractModel {

    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel parcel) {
            Bundle b = parcel.readBundle(getClass().getClassLoader());
            return new Builder()
                    .setId((UUID) b.getSerializable("id"))
                    .setName(b.getString("name"))
                    .setDescription(b.getString("description"))
                    .setDatabaseId(b.getInt("databaseId"))
                    .build();
        }

        @Override
        public Venue[] newArray(int i) {
            return new Venue[i];
        }
    };

    private final UUID id;
    private final String name;
    private final String description;

    private Venue(Builder builder) {
        super(builder.databaseId);
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle b = new Bundle(getClass().getClassLoader());
        b.putSerializable("id", id);
        b.putString("name", name);
        b.putString("description", description);
        b.putInt("databaseId", databaseId);
        parcel.writeBundle(b);
    }

    /**
     * Missing keys become null. isPublic is taken like the other models' from methods; a venue
     * holds nothing it would change.
     */
    public static Venue from(JSONObject jsonObject, boolean isPublic) {
        return new Builder()
                .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                .setName(JSONUtils.getStringOrNull(jsonObject, "name"))
                .setDescription(JSONUtils.getStringOrNull(jsonObject, "description"))
                .build();
    }

    public static final class Builder {
        private int databaseId;
        private UUID id;
        private String name;
        private String description;

        public Builder setDatabaseId(int databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }
}
