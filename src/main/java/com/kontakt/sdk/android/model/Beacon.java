package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.interfaces.Function;
import com.kontakt.sdk.core.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable plain beacon: a Device with no fields of its own. Its CREATOR also reads back the
 * device a ContentAction or BrowserAction wrote after its Bundle.
 */
public class Beacon extends Device {

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            return new Beacon(bundle, parcel);
        }

        @Override
        public Beacon[] newArray(int i) {
            return new Beacon[i];
        }
    };

    private Beacon(Device.Builder builder) {
        super(builder);
    }

    private Beacon(Bundle b, Parcel parcel) {
        super(b, parcel);
    }

    @Override
    protected void parcelProperties(Bundle b) {
        b.putSerializable("deviceType", getDeviceType());
    }

    /**
     * Reads the device fields as CloudBeacon.from does; the actions read are given isPublic.
     */
    public static Beacon from(JSONObject jsonObject, final boolean isPublic) {
        try {
            return new Beacon(new Device.Builder()
                    .setDeviceType(DeviceType.BEACON)
                    .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                    .setAlias(JSONUtils.getStringOrNull(jsonObject, "alias"))
                    .setProximityUUID(JSONUtils.getUUIDOrNull(jsonObject, "proximity"))
                    .setMajor(JSONUtils.getInt(jsonObject, "major", 0))
                    .setMinor(JSONUtils.getInt(jsonObject, "minor", 0))
                    .setTxPower(JSONUtils.getInt(jsonObject, "txPower", 0))
                    .setName(JSONUtils.getStringOrNull(jsonObject, "name"))
                    .setInterval(JSONUtils.getInt(jsonObject, "interval", 0))
                    .setUniqueId(JSONUtils.getStringOrNull(jsonObject, "uniqueId"))
                    .setActionsCount(JSONUtils.getInt(jsonObject, "actions_count", 0))
                    .setVenue(JSONUtils.hasJSONKey(jsonObject, "venue")
                            ? Venue.from(jsonObject.getJSONObject("venue"), isPublic) : null)
                    .setManagerId(JSONUtils.getUUIDOrNull(jsonObject, "managerId"))
                    .addBrowserActions(JSONUtils.transformToListOrReturnEmpty(jsonObject, "browserActions", new Function<JSONObject, BrowserAction>() {
                        @Override
                        public BrowserAction apply(JSONObject input) {
                            return BrowserAction.from(input, isPublic);
                        }
                    }))
                    .addContentActions(JSONUtils.transformToListOrReturnEmpty(jsonObject, "contentActions", new Function<JSONObject, ContentAction>() {
                        @Override
                        public ContentAction apply(JSONObject input) {
                            return ContentAction.from(input, isPublic);
                        }
                    })));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
