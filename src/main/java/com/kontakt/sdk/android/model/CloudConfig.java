/*
 * Holds a cloud device configuration as an immutable value. Identity and radio values (id, device
 * unique id, proximity UUID, major, minor, Tx power, interval, database id) live in a nested
 * Config built from a Config.Builder, while SSID, password, name, working mode and scan intervals
 * are final fields of this class. Objects come from the Builder, from JSON via from, or from a
 * Parcel via CREATOR, and all three end in Builder.build. writeToParcel stores the Config as a
 * Parcelable plus the other values under string keys that CREATOR reads back. Equality and hashing
 * are delegated to the Config alone.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.interfaces.model.ICloudBeacon;
import com.kontakt.sdk.core.interfaces.model.ICloudConfig;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudConfig extends AbstractModel implements ICloudConfig {

    /**
     * Unparcels by reading the Bundle, taking out the nested Config and copying its values into a
     * fresh Builder alongside the other bundle keys, so the result goes through the normal
     * constructor and gets a newly built Config instead of the unparcelled one.
     */
    public static final Parcelable.Creator<CloudConfig> CREATOR = new Parcelable.Creator<CloudConfig>() {
        @Override
        public CloudConfig createFromParcel(Parcel parcel) {
            // The class loader given to readBundle is used when the Bundle's contents are
            // unparcelled, which the nested Config Parcelable needs.
            final Bundle b = parcel.readBundle(getClass().getClassLoader());

            // The Bundle must hold a Config under the config key; if it is absent, getParcelable
            // returns null and the getDatabaseId call below throws NullPointerException.
            final Config config = (Config) b.getParcelable("config");

            // Missing int keys read as 0 here, unlike the -1 defaults in from, and missing strings
            // and the working mode read as null.
            return new CloudConfig.Builder()
                    .setDatabaseId(config.getDatabaseId())
                    .setId(config.getId())
                    .setBleScanDuration(b.getInt("bleScanDuration"))
                    .setBleScanInterval(b.getInt("bleScanInterval"))
                    .setDataSendInterval(b.getInt("dataSendInterval"))
                    .setDefaultSSIDAuth(b.getString("defaultSSIDAuth"))
                    .setDefaultSSIDCrypt(b.getString("defaultSSIDCrypt"))
                    .setDefaultSSIDKey(b.getString("defaultSSIDKey"))
                    .setDefaultSSIDName(b.getString("defaultSSIDName"))
                    .setWifiScanInterval(b.getInt("wifiScanInterval"))
                    .setProximityUUID(config.getProximityUUID())
                    .setDeviceUniqueId(config.getDeviceUniqueId())
                    .setInterval(config.getInterval())
                    .setMajor(config.getMajor())
                    .setMinor(config.getMinor())
                    .setTxPower(config.getTxPower())
                    .setDataSendInterval(b.getInt("dataSendInterval"))
                    .setPassword(b.getString("password"))
                    .setName(b.getString("name"))
                    .setWorkingMode((ICloudBeacon.WorkingMode) b.getSerializable("workingMode"))
                    .build();
        }

        @Override
        public CloudConfig[] newArray(int i) {
            return new CloudConfig[i];
        }
    };

    /**
     * Owns the identity and radio values; equals and hashCode look only at this object.
     */
    private final Config config;
    private final String defaultSSIDName;
    private final String defaultSSIDKey;
    private final String defaultSSIDAuth;
    private final String defaultSSIDCrypt;
    private final String password;
    private final String name;
    private final ICloudBeacon.WorkingMode workingMode;
    private final int wifiScanInterval;
    private final int dataSendInterval;
    private final int bleScanInterval;
    private final int bleScanDuration;

    /**
     * The database id for AbstractModel is read straight from configBuilder, and the Config is
     * then built from that same builder.
     */
    private CloudConfig(Builder builder) {
        super(builder.configBuilder.databaseId);
        this.config = new Config(builder.configBuilder);
        this.defaultSSIDName = builder.defaultSSIDName;
        this.defaultSSIDKey = builder.defaultSSIDKey;
        this.defaultSSIDAuth = builder.defaultSSIDAuth;
        this.defaultSSIDCrypt = builder.defaultSSIDCrypt;
        this.workingMode = builder.workingMode;
        this.wifiScanInterval = builder.wifiScanInterval;
        this.dataSendInterval = builder.dataSendInterval;
        this.bleScanInterval = builder.bleScanInterval;
        this.bleScanDuration = builder.bleScanDuration;
        this.password = builder.password;
        this.name = builder.name;
    }

    @Override
    public String getDefaultSSIDName() {
        return defaultSSIDName;
    }

    @Override
    public String getDefaultSSIDKey() {
        return defaultSSIDKey;
    }

    @Override
    public String getDefaultSSIDAuth() {
        return defaultSSIDAuth;
    }

    @Override
    public String getDefaultSSIDCrypt() {
        return defaultSSIDCrypt;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ICloudBeacon.WorkingMode getWorkingMode() {
        return workingMode;
    }

    @Override
    public int getWifiScanInterval() {
        return wifiScanInterval;
    }

    @Override
    public int getDataSendInterval() {
        return dataSendInterval;
    }

    @Override
    public int getBleScanInterval() {
        return bleScanInterval;
    }

    @Override
    public int getBleScanDuration() {
        return bleScanDuration;
    }

    /**
     * This getter and the identity and radio getters below forward to the nested Config instead of
     * keeping their own copies.
     */
    @Override
    public UUID getId() {
        return config.getId();
    }

    @Override
    public String getDeviceUniqueId() {
        return config.getDeviceUniqueId();
    }

    @Override
    public UUID getProximityUUID() {
        return config.getProximityUUID();
    }

    @Override
    public int getMajor() {
        return config.getMajor();
    }

    @Override
    public int getMinor() {
        return config.getMinor();
    }

    @Override
    public int getTxPower() {
        return config.getTxPower();
    }

    @Override
    public int getInterval() {
        return config.getInterval();
    }

    /**
     * Writes every value into one Bundle and then that Bundle into the Parcel; CREATOR reads back
     * each key written here, so the names on both sides must stay in step.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        final Bundle b = new Bundle(getClass().getClassLoader());

        // Stored as a Parcelable, which CREATOR reads to recover the id, device unique id,
        // proximity, major, minor, Tx power, interval and database id.
        b.putParcelable("config", config);
        b.putString("defaultSSIDName", defaultSSIDName);
        b.putString("defaultSSIDKey", defaultSSIDKey);
        b.putString("defaultSSIDAuth", defaultSSIDAuth);
        b.putString("defaultSSIDCrypt", defaultSSIDCrypt);
        b.putString("password", password);
        b.putString("name", name);
        b.putSerializable("workingMode", workingMode);
        b.putInt("wifiScanInterval", wifiScanInterval);
        b.putInt("dataSendInterval", dataSendInterval);
        b.putInt("bleScanDuration", bleScanDuration);
        b.putInt("bleScanInterval", bleScanInterval);

        parcel.writeBundle(b);
    }

    /**
     * Two configs are equal when their Config objects are equal, whatever their SSID, password,
     * name, mode or interval fields hold; instanceof is false for null, so null never matches.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj == this) {
            result = true;
        } else if (obj != null && obj instanceof CloudConfig) {
            CloudConfig other = (CloudConfig) obj;
            result = config.equals(other.config);
        }

        return result;
    }

    /**
     * Matches equals by hashing only the Config, so equal configs always hash alike.
     */
    @Override
    public int hashCode() {
        return config.hashCode();
    }

    /**
     * Builds a config from JSON. Missing ints default to -1 here, not to 0 as in CloudBeacon.from,
     * and missing strings default to null. workingMode is null when the key is absent, and an
     * unknown name throws IllegalArgumentException. A missing proximity gives a null UUID, and a
     * malformed one makes UUID.fromString throw IllegalArgumentException.
     */
    public static CloudConfig from(JSONObject jsonObject) {
        // Any JSONException from the lookups is rethrown as an unchecked IllegalStateException;
        // the uniqueId key fills the device unique id.
        try {
            // Example: {"major": 5} gives major 5, while minor, Tx power, interval and every scan
            // or send interval are -1, and the strings, id, proximity and working mode are null.
            return new Builder()
                    .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                    .setWifiScanInterval(JSONUtils.getInt(jsonObject, "wifiScanInterval", -1))
                    .setBleScanDuration(JSONUtils.getInt(jsonObject, "bleScanDuration", -1))
                    .setInterval(JSONUtils.getInt(jsonObject, "interval", -1))
                    .setWorkingMode(JSONUtils.hasJSONKey(jsonObject, "workingMode")
                            ? ICloudBeacon.WorkingMode.valueOf(jsonObject.getString("workingMode")) : null)
                    .setDefaultSSIDAuth(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDAuth"))
                    .setMinor(JSONUtils.getInt(jsonObject, "minor", -1))
                    .setTxPower(JSONUtils.getInt(jsonObject, "txPower", -1))
                    .setPassword(JSONUtils.getStringOrNull(jsonObject, "password"))
                    .setDeviceUniqueId(JSONUtils.getStringOrNull(jsonObject, "uniqueId"))
                    .setDataSendInterval(JSONUtils.getInt(jsonObject, "dataSendInterval", -1))
                    .setProximityUUID(JSONUtils.getUUIDOrNull(jsonObject, "proximity"))
                    .setDefaultSSIDCrypt(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDCrypt"))
                    .setDefaultSSIDKey(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDKey"))
                    .setBleScanInterval(JSONUtils.getInt(jsonObject, "bleScanInterval", -1))
                    .setName(JSONUtils.getStringOrNull(jsonObject, "name"))
                    .setDefaultSSIDName(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDName"))
                    .setMajor(JSONUtils.getInt(jsonObject, "major", -1))
                    .build();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits values between configBuilder, which feeds the Config, and its own private fields,
     * which the private constructor reads; every setter returns this for chaining and nothing is
     * validated.
     */
    public static final class Builder {

        /**
         * Package-private so the CloudConfig constructor can read databaseId from it and build the
         * Config from it.
         */
        final Config.Builder configBuilder = new Config.Builder();
        private String defaultSSIDName;
        private String defaultSSIDKey;
        private String defaultSSIDAuth;
        private String defaultSSIDCrypt;
        private ICloudBeacon.WorkingMode workingMode;
        /**
         * Unlike from, the builder sets no -1 defaults: ints never set stay 0, and strings and the
         * mode never set stay null.
         */
        private int wifiScanInterval;
        private int dataSendInterval;
        private int bleScanInterval;
        private int bleScanDuration;
        private String password;
        private String name;

        /**
         * Goes into configBuilder and from there to AbstractModel when the config is built.
         */
        public Builder setDatabaseId(int databaseId) {
            configBuilder.setDatabaseId(databaseId);
            return this;
        }

        public Builder setDeviceUniqueId(String id) {
            configBuilder.setDeviceUniqueId(id);
            return this;
        }

        public Builder setId(UUID id) {
            configBuilder.setId(id);
            return this;
        }

        public Builder setProximityUUID(UUID proximityUUID) {
            configBuilder.setProximityUUID(proximityUUID);
            return this;
        }

        public Builder setMajor(int major) {
            configBuilder.setMajor(major);
            return this;
        }

        public Builder setMinor(int minor) {
            configBuilder.setMinor(minor);
            return this;
        }

        public Builder setTxPower(int txPower) {
            configBuilder.setTxPower(txPower);
            return this;
        }

        public Builder setInterval(int interval) {
            configBuilder.setInterval(interval);
            return this;
        }

        public Builder setDefaultSSIDName(String defaultSSIDName) {
            this.defaultSSIDName = defaultSSIDName;
            return this;
        }

        public Builder setDefaultSSIDKey(String defaultSSIDKey) {
            this.defaultSSIDKey = defaultSSIDKey;
            return this;
        }

        public Builder setDefaultSSIDAuth(String defaultSSIDAuth) {
            this.defaultSSIDAuth = defaultSSIDAuth;
            return this;
        }

        public Builder setDefaultSSIDCrypt(String defaultSSIDCrypt) {
            this.defaultSSIDCrypt = defaultSSIDCrypt;
            return this;
        }

        public Builder setWorkingMode(ICloudBeacon.WorkingMode workingMode) {
            this.workingMode = workingMode;
            return this;
        }

        public Builder setWifiScanInterval(int wifiScanInterval) {
            this.wifiScanInterval = wifiScanInterval;
            return this;
        }

        public Builder setDataSendInterval(int dataSendInterval) {
            this.dataSendInterval = dataSendInterval;
            return this;
        }

        public Builder setBleScanInterval(int bleScanInterval) {
            this.bleScanInterval = bleScanInterval;
            return this;
        }

        public Builder setBleScanDuration(int bleScanDuration) {
            this.bleScanDuration = bleScanDuration;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call builds a new Config from configBuilder and a new CloudConfig from the
         * builder's current values.
         */
        public CloudConfig build() {
            return new CloudConfig(this);
        }
    }
}
