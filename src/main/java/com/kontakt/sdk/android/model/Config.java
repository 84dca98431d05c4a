/*
 * Immutable record of a device's unique id, proximity UUID, major, minor, transmit power and
 * interval, with a separate id and the inherited databaseId. Instances come from the Builder,
 * which pre-fills defaults, from a JSON object, or from a Parcel. writeToParcel and CREATOR share
 * one set of Bundle keys. Equality and the cached hash depend only on the unique id, so two
 * configs with the same unique id but different major or minor values are equal.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.interfaces.model.IConfig;
import com.kontakt.sdk.core.util.HashCodeBuilder;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONObject;

public class Config extends AbstractModel implements IConfig, Parcelable
{
    public static final Creator<Config> CREATOR = new Creator<Config>()
    {
        @Override
        public Config createFromParcel(Parcel source)
        {
            // Keys pair up with writeToParcel. The "uniqueId" key feeds setDeviceUniqueId and
            // "proximity" feeds setProximityUUID. Because Bundle.getInt returns 0 for an absent
            // key, a bundle lacking "txPower" sets 0 here and overrides the Builder's default of
            // -1.
            Bundle bundle = source.readBundle(getClass().getClassLoader());

            return new Builder()
                    .setId((UUID) bundle.getSerializable("id"))
                    .setDeviceUniqueId(bundle.getString("uniqueId"))
                    .setProximityUUID((UUID) bundle.getSerializable("proximity"))
                    .setMajor(bundle.getInt("major"))
                    .setMinor(bundle.getInt("minor"))
                    .setTxPower(bundle.getInt("txPower"))
                    .setInterval(bundle.getInt("interval"))
                    .setDatabaseId(bundle.getInt("databaseId"))
                    .build();
        }

        @Override
        public Config[] newArray(int size)
        {
            return new Config[size];
        }
    };

    private final UUID id;
    private final String uniqueId;
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int interval;
    /**
     * Fixed at construction; every field is final, so it cannot drift from equals.
     */
    private final int hashCode;

    /**
     * Package-private rather than private, so other classes in this package may construct a Config
     * from a Builder directly.
     */
    Config(Builder builder)
    {
        super(builder.databaseId);

        this.id = builder.id;
        this.uniqueId = builder.uniqueId;
        this.proximityUUID = builder.proximityUUID;
        this.major = builder.major;
        this.minor = builder.minor;
        this.txPower = builder.txPower;
        this.interval = builder.interval;
        // The hash covers only uniqueId, the one field equals compares.
        this.hashCode = HashCodeBuilder.init().append(uniqueId).build();
    }

    @Override
    public UUID getId()
    {
        return id;
    }

    @Override
    public String getDeviceUniqueId()
    {
        return uniqueId;
    }

    @Override
    public UUID getProximityUUID()
    {
        return proximityUUID;
    }

    @Override
    public int getMajor()
    {
        return major;
    }

    @Override
    public int getMinor()
    {
        return minor;
    }

    @Override
    public int getTxPower()
    {
        return txPower;
    }

    @Override
    public int getInterval()
    {
        return interval;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean equals;

        if (object == this)
        {
            equals = true;
        }
        else if (object != null && (object instanceof Config))
        {
            Config config = (Config) object;
            // Two configs without a unique id count as equal.
            equals = uniqueId == null ? config.uniqueId == null : uniqueId.equals(config.uniqueId);
        }
        else
        {
            equals = false;
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Key names here are the contract with CREATOR. Changing one without the other makes that
        // field come back as null or 0.
        Bundle bundle = new Bundle(getClass().getClassLoader());

        bundle.putSerializable("id", id);
        bundle.putString("uniqueId", uniqueId);
        bundle.putSerializable("proximity", proximityUUID);
        bundle.putInt("major", major);
        bundle.putInt("minor", minor);
        bundle.putInt("txPower", txPower);
        bundle.putInt("interval", interval);
        // Unlike from(JSONObject), the parcel path carries the database id, so a parcel round trip
        // keeps it.
        bundle.putInt("databaseId", databaseId);

        dest.writeBundle(bundle);
    }

    public static class Builder
    {
        /**
         * Left package-visible and not private. It defaults to 0 when setDatabaseId is never
         * called, as in from(JSONObject).
         */
        int databaseId;
        private UUID id;
        private String uniqueId;
        private UUID proximityUUID;
        private int major;
        private int minor;
        private int txPower;
        private int interval;

        //Default values
        {
            // The instance initializer runs before any setter call, so only values that are never
            // set keep these defaults. An untouched Builder gives major 0, minor 0, txPower -1 and
            // interval 0.
            major = 0;
            minor = 0;
            txPower = -1;
            interval = 0;
        }

        public Config build()
        {
            return new Config(this);
        }

        public Builder setDatabaseId(int databaseId)
        {
            this.databaseId = databaseId;
            return this;
        }

        public Builder setDeviceUniqueId(String uniqueId)
        {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setId(UUID id)
        {
            this.id = id;
            return this;
        }

        public Builder setProximityUUID(UUID proximity)
        {
            this.proximityUUID = proximity;
            return this;
        }

        public Builder setMajor(int major)
        {
            this.major = major;
            return this;
        }

        public Builder setMinor(int minor)
        {
            this.minor = minor;
            return this;
        }

        public Builder setTxPower(int txPower)
        {
            this.txPower = txPower;
            return this;
        }

        public Builder setInterval(int interval)
        {
            this.interval = interval;
            return this;
        }
    }

    /**
     * Every int read here falls back to 0 when its key is absent, including txPower, so a JSON
     * config without txPower ends up with 0 rather than the Builder's -1. databaseId is not set
     * and stays 0.
     */
    public static Config from(JSONObject jsonObject)
    {
        // Each setter returns the same Builder, so the chain fills one instance before build
        // copies it into the final fields.
        return new Builder()
                .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                .setDeviceUniqueId(JSONUtils.getStringOrNull(jsonObject, "uniqueId"))
                .setProximityUUID(JSONUtils.getUUIDOrNull(jsonObject, "proximity"))
                .setMajor(JSONUtils.getInt(jsonObject, "major", 0))
                .setMinor(JSONUtils.getInt(jsonObject, "minor", 0))
                .setTxPower(JSONUtils.getInt(jsonObject, "txPower", 0))
                .setInterval(JSONUtils.getInt(jsonObject, "interval", 0))
                .build();
    }
}
