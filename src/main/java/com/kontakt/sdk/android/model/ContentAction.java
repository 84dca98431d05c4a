/*
 * Immutable content action: content metadata, a proximity, a category, optional file bytes, a
 * public flag and an optional Device. It is built through the Builder, from a JSON object, or from
 * a Parcel, and getType always reports CONTENT. In a parcel, a Bundle comes first. When its
 * "parcelable_has_beacon" flag is true, the device's own data follows, so writeToParcel and
 * CREATOR must keep that order. Equality and the cached hash cover id, content length, content URL
 * and content type only.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.ContentCategory;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.http.FileData;
import com.kontakt.sdk.core.interfaces.model.IAction;
import com.kontakt.sdk.core.interfaces.model.IContentAction;
import com.kontakt.sdk.core.util.HashCodeBuilder;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAction extends AbstractModel implements IContentAction<Device>
{
    public static final Parcelable.Creator<ContentAction> CREATOR = new Parcelable.Creator<ContentAction>()
    {
        @Override
        public ContentAction createFromParcel(Parcel source)
        {
            ContentAction.Builder builder = new ContentAction.Builder();

            // The bundle is read first because it holds the flag that says whether device bytes
            // follow it in the parcel.
            Bundle bundle = source.readBundle(getClass()
                    .getClassLoader());

            if (bundle.getBoolean("parcelable_has_beacon"))
            {
                // The device is rebuilt with Beacon.CREATOR from the bytes after the bundle, so
                // whatever Device was written, a Beacon is read back.
                builder.setDevice(Beacon.CREATOR.createFromParcel(source));
            }

            // A null array means no file data was present, and the action then gets a null
            // FileData instead of an empty one.
            byte[] fileData = bundle.getByteArray("fileData");
            // The content URL is stored under the key "content" in both the bundle and the JSON,
            // not under "contentUrl".
            return builder.setId((UUID) bundle.getSerializable("id"))
                    .setProximity((Proximity) bundle.getSerializable("proximity"))
                    .setContentLength(bundle.getInt("contentLength"))
                    .setContentType(bundle.getString("contentType"))
                    .setContentUrl(bundle.getString("content"))
                    .setContentCategory((ContentCategory) bundle.getSerializable("contentCategory"))
                    .setDatabaseId(bundle.getInt("databaseId"))
                    .setPublic(bundle.getBoolean("isPublic"))
                    .setFileData(fileData != null ? new FileData(fileData) : null)
                    .build();
        }

        @Override
        public ContentAction[] newArray(int size)
        {
            return new ContentAction[size];
        }
    };

    private final UUID id;
    private final Proximity proximity;
    private final int contentLength;
    private final String contentType;
    private final String contentUrl;
    private final ContentCategory contentCategory;
    private final FileData fileData;
    /**
     * Not part of equals or hashCode, so two actions that differ only in device, proximity,
     * category, file data or public flag are equal.
     */
    private final Device device;
    private final boolean isPublic;
    private final int hashCode;

    private ContentAction(Builder builder)
    {
        super(builder.databaseId);

        this.id = builder.id;
        this.proximity = builder.proximity;
        this.device = builder.device;
        this.contentLength = builder.contentLength;
        this.contentType = builder.contentType;
        this.contentUrl = builder.contentUrl;
        this.contentCategory = builder.contentCategory;
        this.fileData = builder.fileData;
        this.isPublic = builder.isPublic;
        // The hash covers only the fields equals compares, so equal actions hash alike.
        this.hashCode = HashCodeBuilder
                .init()
                .append(id)
                .append(contentLength)
                .append(contentUrl)
                .append(contentType)
                .build();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equals;

        if (o == this)
        {
            equals = true;
        }
        else if (o != null && (o instanceof ContentAction))
        {
            ContentAction contentAction = (ContentAction) o;
            // A null id, contentUrl or contentType equals only a null one.
            equals = (id == null ? contentAction.id == null : id.equals(contentAction.id))
                    && contentAction.contentLength == contentLength
                    && (contentUrl == null ? contentAction.contentUrl == null : contentUrl.equals(contentAction.contentUrl))
                    && (contentType == null ? contentAction.contentType == null : contentType.equals(contentAction.contentType));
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
    public UUID getId()
    {
        return id;
    }

    @Override
    public Proximity getProximity()
    {
        return proximity;
    }

    @Override
    public ActionType getType()
    {
        return IAction.ActionType.CONTENT;
    }

    @Override
    public Device getDevice()
    {
        return device;
    }

    @Override
    public boolean isPublic()
    {
        return isPublic;
    }

    @Override
    public int getContentLength()
    {
        return contentLength;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getContentUrl()
    {
        return contentUrl;
    }

    @Override
    public ContentCategory getContentCategory()
    {
        return contentCategory;
    }

    @Override
    public FileData getFileData()
    {
        // Returns the FileData passed to the Builder, or null when none was given.
        return fileData;
    }

    public static class Builder
    {
        private int databaseId;
        private UUID id;
        private Proximity proximity;
        private int contentLength;
        private String contentType;
        private String contentUrl;
        private Device device;
        private ContentCategory contentCategory;
        private FileData fileData;
        private boolean isPublic;

        public Builder setDatabaseId(int databaseId)
        {
            this.databaseId = databaseId;
            return this;
        }

        public Builder setId(UUID id)
        {
            this.id = id;
            return this;
        }


        /**
         * The same flag is passed on to Beacon.from when from(JSONObject) builds the device.
         */
        public Builder setPublic(boolean aPublic)
        {
            isPublic = aPublic;
            return this;
        }

        public Builder setProximity(Proximity proximity)
        {
            this.proximity = proximity;
            return this;
        }

        public Builder setDevice(Device device)
        {
            this.device = device;
            return this;
        }

        public Builder setContentLength(int contentLength)
        {
            this.contentLength = contentLength;
            return this;
        }

        public Builder setContentType(String contentType)
        {
            this.contentType = contentType;
            return this;
        }

        public Builder setContentUrl(String contentUrl)
        {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentCategory(ContentCategory contentCategory)
        {
            this.contentCategory = contentCategory;
            return this;
        }

        public Builder setFileData(FileData fileData)
        {
            this.fileData = fileData;
            return this;
        }

        public ContentAction build()
        {
            return new ContentAction(this);
        }
    }

    /**
     * Same as the three-argument form with no file data, so getFileData returns null.
     */
    public static ContentAction from(JSONObject jsonObject, boolean isPublic)
    {
        return from(jsonObject, isPublic, null);
    }

    public static ContentAction from(JSONObject jsonObject, boolean isPublic, FileData fileData)
    {
        try
        {
            return new ContentAction.Builder()
                    .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                    .setDevice(JSONUtils.hasJSONKey(jsonObject, "device") ? Beacon.from(jsonObject.getJSONObject("device"), isPublic) : null)
                    .setProximity(Proximity.valueOf(jsonObject.getString("proximity")))
                    .setContentLength(JSONUtils.getInt(jsonObject, "contentLength", 0))
                    .setContentType(JSONUtils.getStringOrNull(jsonObject, "contentType"))
                    .setContentUrl(JSONUtils.getStringOrNull(jsonObject, "content"))
                    .setPublic(isPublic)
                    .setFileData(fileData)
                    .setContentCategory(JSONUtils.hasJSONKey(jsonObject, "contentCategory")
                            ? ContentCategory.valueOf(jsonObject.getString("contentCategory"))
                            : ContentCategory.UNKNOWN)
                    .build();
        }
        catch (JSONException e)
        {
            // Wrapping the checked JSONException means callers see IllegalArgumentException for
            // every kind of malformed input.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(getClass().getClassLoader());

        bundle.putSerializable("id", id);
        bundle.putSerializable("proximity", proximity);
        bundle.putParcelable("device", device);
        bundle.putInt("contentLength", contentLength);
        bundle.putString("contentType", contentType);
        bundle.putString("content", contentUrl);
        bundle.putSerializable("contentCategory", contentCategory);
        bundle.putInt("databaseId", databaseId);
        bundle.putBoolean("isPublic", isPublic);
        // The bytes are stored only when file data exists; CREATOR turns a null array back into a
        // null FileData.
        bundle.putByteArray("fileData", fileData != null ? fileData.getData() : null);

        // The device is written after the bundle unless flags equal 2
        boolean parcelableHasBeacon = flags != 2 && device != null;

        // CREATOR checks this flag before reading any device bytes. Flags 0 with a device gives
        // true and appends the device; flags 2, or a null device, gives false and nothing follows
        // the bundle.
        bundle.putBoolean("parcelable_has_beacon", parcelableHasBeacon);
        dest.writeBundle(bundle);

        if (parcelableHasBeacon)
        {
            // Must run after writeBundle, because CREATOR reads the bundle first and only then the
            // device bytes.
            device.writeToParcel(dest, 4);
        }
    }
}
