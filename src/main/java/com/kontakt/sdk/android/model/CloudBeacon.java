/*
 * Holds a cloud beacon's device data together with its scan, Wi-Fi and maintenance settings as an
 * immutable value. It can be built three ways: through the Builder, from a JSON object via from,
 * or from a Parcel via CREATOR. Device-level values (ids, proximity, major, minor, power, actions,
 * venue) pass through a Device.Builder held inside Builder and reach the Device superclass, while
 * the beacon-only values are copied into final fields. parcelProperties writes the beacon-only
 * values into a Bundle under string keys, and the Bundle constructor reads them back under the
 * same keys, so the two must change together. The hash code is computed once, at construction,
 * from identity values.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.interfaces.model.ICloudBeacon;
import com.kontakt.sdk.core.interfaces.model.IDevice;
import com.kontakt.sdk.core.util.HashCodeBuilder;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudBeacon extends Device implements ICloudBeacon<ContentAction, BrowserAction, Venue> {

    /**
     * Rebuilds a beacon from a Parcel by reading the Bundle first, then handing both the Bundle
     * and the Parcel to the private constructor, which passes them on to Device before reading the
     * beacon keys.
     */
    public static final Parcelable.Creator<CloudBeacon> CREATOR = new Parcelable.Creator<CloudBeacon>() {
        @Override
        public CloudBeacon createFromParcel(Parcel parcel) {
            // readBundle with a class loader sets the loader used when the Bundle's values, such
            // as the serialized WorkingMode, are unparcelled; getClass here is the anonymous
            // Creator class.
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            return new CloudBeacon(bundle, parcel);
        }

        @Override
        public CloudBeacon[] newArray(int i) {
            // Required by Parcelable.Creator for typed arrays; every element of the new array
            // starts as null.
            return new CloudBeacon[i];
        }
    };

    private final int wifiScanInterval;
    private final int bleScanDuration;
    private final WorkingMode workingMode;
    private final String defaultSSIDAuth;
    private final String maintenanceStartTime;
    private final String maintenanceEndTime;
    private final int dataSendInterval;
    private final String defaultSSIDCrypt;
    private final int bleScanInterval;
    private final String defaultSSIDName;
    private final int wifiScanCount;
    private final String defaultSSIDKey;
    /**
     * Cached so hashCode is only a field read; it covers proximity UUID, major, minor, device type
     * and unique id only, so two beacons that differ only in scan, SSID or maintenance settings
     * get the same hash.
     */
    private final int hashCode;

    /**
     * Builder path: Device state comes from the nested Device.Builder, then each beacon setting is
     * copied as set, with no range or null checks; ints never set stay 0, and strings and
     * workingMode never set stay null.
     */
    private CloudBeacon(Builder builder) {
        super(builder.deviceBuilder);
        this.wifiScanInterval = builder.wifiScanInterval;
        this.bleScanDuration = builder.bleScanDuration;
        this.workingMode = builder.workingMode;
        this.defaultSSIDAuth = builder.defaultSSIDAuth;
        this.maintenanceStartTime = builder.maintenanceStartTime;
        this.maintenanceEndTime = builder.maintenanceEndTime;
        this.dataSendInterval = builder.dataSendInterval;
        this.defaultSSIDCrypt = builder.defaultSSIDCrypt;
        this.bleScanInterval = builder.bleScanInterval;
        this.defaultSSIDName = builder.defaultSSIDName;
        this.wifiScanCount = builder.wifiScanCount;
        this.defaultSSIDKey = builder.defaultSSIDKey;

        // Runs after super returns, so the Device getters already hold the values taken from
        // deviceBuilder, including the CLOUD_BEACON type set in Builder's constructor.
        this.hashCode = HashCodeBuilder.init()
                .append(getProximityUUID())
                .append(getMajor())
                .append(getMinor())
                .append(getDeviceType())
                .append(getUniqueId())
                .build();
    }

    /**
     * Parcel path: super receives the Bundle and Parcel, then the beacon keys are read from the
     * Bundle written by parcelProperties; a missing int key reads as 0 and a missing string or
     * serializable as null, so the key names here and in parcelProperties must match exactly.
     */
    private CloudBeacon(Bundle b, Parcel parcel) {
        super(b, parcel);

        this.wifiScanInterval = b.getInt("wifiScanInterval");
        this.bleScanDuration = b.getInt("bleScanDuration");
        // An absent key gives a null mode, and the cast of null succeeds; only a value of another
        // type stored under this key would make the cast throw.
        this.workingMode = (WorkingMode) b.getSerializable("workingMode");
        this.defaultSSIDAuth = b.getString("defaultSSIDAuth");
        // The maintenance times use the keys maintenanceStart and maintenanceEnd rather than the
        // field names, matching what parcelProperties writes.
        this.maintenanceStartTime = b.getString("maintenanceStart");
        this.dataSendInterval = b.getInt("dataSendInterval");
        this.defaultSSIDCrypt = b.getString("defaultSSIDCrypt");
        this.bleScanInterval = b.getInt("bleScanInterval");
        this.defaultSSIDName = b.getString("defaultSSIDName");
        this.maintenanceEndTime = b.getString("maintenanceEnd");
        this.wifiScanCount = b.getInt("wifiScanCount");
        this.defaultSSIDKey = b.getString("defaultSSIDKey");

        // Uses the same identity values as the builder path, so a beacon and its unparcelled copy
        // hash alike as long as Device restores those values.
        this.hashCode = HashCodeBuilder.init()
                .append(getProximityUUID())
                .append(getMajor())
                .append(getMinor())
                .append(getDeviceType())
                .append(getUniqueId())
                .build();
    }

    @Override
    public int getWifiScanInterval() {
        return wifiScanInterval;
    }

    @Override
    public int getBLEScanDuration() {
        return bleScanDuration;
    }

    @Override
    public WorkingMode getWorkingMode() {
        return workingMode;
    }

    @Override
    public String getDefaultSSIDAuth() {
        return defaultSSIDAuth;
    }

    @Override
    public String getMaintenanceStart() {
        return maintenanceStartTime;
    }

    @Override
    public int getDataSendInterval() {
        return dataSendInterval;
    }

    @Override
    public int getWifiScanCount() {
        return wifiScanCount;
    }

    @Override
    public String getDefaultSSIDKey() {
        return defaultSSIDKey;
    }

    @Override
    public String getDefaultSSIDCrypt() {
        return defaultSSIDCrypt;
    }

    @Override
    public int getBleScanInterval() {
        return bleScanInterval;
    }

    @Override
    public String getDefaultSSIDName() {
        return defaultSSIDName;
    }

    @Override
    public String getMaintenanceEnd() {
        return maintenanceEndTime;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * Writes the beacon-only settings for the Parcel path; every key put here except deviceType is
     * read back by the Bundle constructor above.
     */
    @Override
    protected void parcelProperties(Bundle b) {
        b.putInt("wifiScanInterval", wifiScanInterval);
        b.putInt("bleScanDuration", bleScanDuration);
        b.putString("defaultSSIDAuth", defaultSSIDAuth);
        b.putString("defaultSSIDName", defaultSSIDName);
        b.putString("defaultSSIDCrypt", defaultSSIDCrypt);
        b.putString("maintenanceStart", maintenanceStartTime);
        b.putString("maintenanceEnd", maintenanceEndTime);
        b.putInt("wifiScanInterval", wifiScanInterval);
        b.putInt("dataSendInterval", dataSendInterval);
        b.putInt("bleScanInterval", bleScanInterval);
        // WorkingMode goes in as a Serializable and comes back through getSerializable with a
        // cast.
        b.putSerializable("workingMode", workingMode);
        // deviceType is stored in this Bundle too, but the Bundle constructor in this class does
        // not read it.
        b.putSerializable("deviceType", getDeviceType());
        b.putInt("wifiScanCount", wifiScanCount);
        b.putString("defaultSSIDKey", defaultSSIDKey);
    }

    /**
     * Maps a cloud JSON object onto the Builder: missing ints become 0, missing strings and UUIDs
     * become null, and a missing workingMode becomes NONE. Key names mostly match the setters; the
     * exceptions are proximity for the proximity UUID and actions_count for the action count.
     */
    public static CloudBeacon from(JSONObject jsonObject) {
        try {
            // Setter order does not matter, because each call writes its own builder field. The
            // venue is parsed only when the venue key is present and is null otherwise, and the
            // two Function instances below turn each element of browserActions and contentActions
            // into an action object.
            return new Builder()
                    .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                    .setWifiScanInterval(JSONUtils.getInt(jsonObject, "wifiScanInterval", 0))
                    .setBleScanDuration(JSONUtils.getInt(jsonObject, "bleScanDuration", 0))
                    .setInterval(JSONUtils.getInt(jsonObject, "interval", 0))
                    .setWorkingMode(WorkingMode.valueOf(
                            JSONUtils.getString(jsonObject, "workingMode", WorkingMode.NONE.name())))
                    .setMinor(JSONUtils.getInt(jsonObject, "minor", 0))
                    .setMajor(JSONUtils.getInt(jsonObject, "major", 0))
                    .setAlias(JSONUtils.getStringOrNull(jsonObject, "alias"))
                    .setDefaultSSIDAuth(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDAuth"))
                    .setTxPower(JSONUtils.getInt(jsonObject, "txPower", 0))
                    .setVenue(JSONUtils.hasJSONKey(jsonObject, "venue")
                            ? Venue.from(jsonObject.getJSONObject("venue"), false) : null)
                    .setMaintenanceStart(JSONUtils.getStringOrNull(jsonObject, "maintenanceStart"))
                    .setMaintenanceEnd(JSONUtils.getStringOrNull(jsonObject, "maintenanceEnd"))
                    .setUniqueId(JSONUtils.getStringOrNull(jsonObject, "uniqueId"))
                    .setActionsCount(JSONUtils.getInt(jsonObject, "actions_count", 0))
                    .setProximityUUID(JSONUtils.getUUIDOrNull(jsonObject, "proximity"))
                    .setDataSendInterval(JSONUtils.getInt(jsonObject, "dataSendInterval", 0))
                    .setManagerId(JSONUtils.getUUIDOrNull(jsonObject, "managerId"))
                    .setName(JSONUtils.getStringOrNull(jsonObject, "name"))
                    .setDefaultSSIDName(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDName"))
                    .setDefaultSSIDCrypt(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDCrypt"))
                    .setBleScanInterval(JSONUtils.getInt(jsonObject, "bleScanInterval", 0))
                    .setWifiScanCount(JSONUtils.getInt(jsonObject, "wifiScanCount", 0))
                    .setDefaultSSIDKey(JSONUtils.getStringOrNull(jsonObject, "defaultSSIDKey"))
                    .addBrowserActions(JSONUtils.transformToListOrReturnEmpty(jsonObject, "browserActions", new Function<JSONObject, BrowserAction>() {
                        @Override
                        public BrowserAction apply(JSONObject input) {
                            return BrowserAction.from(input, false);
                        }
                    }))
                    .addContentActions(JSONUtils.transformToListOrReturnEmpty(jsonObject, "contentActions", new Function<JSONObject, ContentAction>() {
                        @Override
                        public ContentAction apply(JSONObject input) {
                            return ContentAction.from(input, false);
                        }
                    })).build();
        } catch (JSONException e) {
            // A JSONException, for example from getJSONObject when venue holds a value that is not
            // a JSON object, is rethrown unchecked as IllegalStateException, so callers need no
            // checked handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects values for one CloudBeacon. Device-level setters forward to deviceBuilder, while
     * beacon setters store into package-private fields that the private constructor reads
     * directly; each setter returns this for chaining.
     */
    public static final class Builder {

        int wifiScanInterval;
        int bleScanDuration;
        WorkingMode workingMode;
        String defaultSSIDAuth;
        String maintenanceStartTime;
        String maintenanceEndTime;
        int dataSendInterval;
        String defaultSSIDCrypt;
        int bleScanInterval;
        String defaultSSIDName;
        int wifiScanCount;
        String defaultSSIDKey;
        int databaseId = -1;
        /**
         * Holds the Device part and is handed whole to the Device constructor through
         * super(builder.deviceBuilder).
         */
        final Device.Builder deviceBuilder = new Device.Builder();

        /**
         * Fixes the device type before any setter runs, so a beacon built from this builder
         * carries CLOUD_BEACON into Device and into its hash.
         */
        public Builder() {
            deviceBuilder.setDeviceType(IDevice.DeviceType.CLOUD_BEACON);
        }

        public Builder setId(UUID id) {
            deviceBuilder.setId(id);
            return this;
        }

        public Builder setAlias(String alias) {
            deviceBuilder.setAlias(alias);
            return this;
        }

        public Builder setProximityUUID(UUID proximityUUID) {
            deviceBuilder.setProximityUUID(proximityUUID);
            return this;
        }

        public Builder setMajor(int major) {
            deviceBuilder.setMajor(major);
            return this;
        }

        public Builder setMinor(int minor) {
            deviceBuilder.setMinor(minor);
            return this;
        }

        public Builder setTxPower(int txPower) {
            deviceBuilder.setTxPower(txPower);
            return this;
        }

        public Builder setName(String name) {
            deviceBuilder.setName(name);
            return this;
        }

        public Builder setInterval(int interval) {
            deviceBuilder.setInterval(interval);
            return this;
        }

        public Builder setUniqueId(String uniqueId) {
            deviceBuilder.setUniqueId(uniqueId);
            return this;
        }

        public Builder setActionsCount(int actionsCount) {
            deviceBuilder.setActionsCount(actionsCount);
            return this;
        }

        public Builder setVenue(Venue venue) {
            deviceBuilder.setVenue(venue);
            return this;
        }

        public Builder setManagerId(UUID managerId) {
            deviceBuilder.setManagerId(managerId);
            return this;
        }

        public Builder addContentAction(ContentAction contentAction) {
            deviceBuilder.addContentAction(contentAction);
            return this;
        }

        public Builder addContentActions(Collection<ContentAction> contentActions) {
            deviceBuilder.addContentActions(contentActions);
            return this;
        }

        public Builder addBrowserAction(BrowserAction browserAction) {
            deviceBuilder.addBrowserAction(browserAction);
            return this;
        }

        public Builder addBrowserActions(Collection<BrowserAction> browserActions) {
            deviceBuilder.addBrowserActions(browserActions);
            return this;
        }

        /**
         * Beacon setters do no validation; any int, negative values included, is stored as given.
         */
        public Builder setWifiScanInterval(int wifiScanInterval) {
            this.wifiScanInterval = wifiScanInterval;
            return this;
        }

        public Builder setBleScanDuration(int bleScanDuration) {
            this.bleScanDuration = bleScanDuration;
            return this;
        }

        public Builder setWorkingMode(WorkingMode workingMode) {
            this.workingMode = workingMode;
            return this;
        }

        public Builder setDefaultSSIDAuth(String defaultSSIDAuth) {
            this.defaultSSIDAuth = defaultSSIDAuth;
            return this;
        }

        /**
         * Stored as given; no time format is checked here or in the constructor.
         */
        public Builder setMaintenanceStart(String maintenanceStart) {
            this.maintenanceStartTime = maintenanceStart;
            return this;
        }

        public Builder setDataSendInterval(int dataSendInterval) {
            this.dataSendInterval = dataSendInterval;
            return this;
        }

        public Builder setDefaultSSIDCrypt(String defaultSSIDCrypt) {
            this.defaultSSIDCrypt = defaultSSIDCrypt;
            return this;
        }

        public Builder setBleScanInterval(int bleScanInterval) {
            this.bleScanInterval = bleScanInterval;
            return this;
        }

        public Builder setDefaultSSIDName(String defaultSSIDName) {
            this.defaultSSIDName = defaultSSIDName;
            return this;
        }

        public Builder setMaintenanceEnd(String maintenanceEnd) {
            this.maintenanceEndTime = maintenanceEnd;
            return this;
        }

        public Builder setWifiScanCount(int wifiScanCount) {
            this.wifiScanCount = wifiScanCount;
            return this;
        }

        public Builder setDefaultSSIDKey(String defaultSSIDKey) {
            this.defaultSSIDKey = defaultSSIDKey;
            return this;
        }

        /**
         * Each call makes a new CloudBeacon from the builder's current values.
         */
        public CloudBeacon build() {
            return new CloudBeacon(this);
        }
    }

}
