/*
 * Immutable company record, built through its Builder, from a JSON object, or from a Parcel.
 * writeToParcel packs every field, including the inherited databaseId, into one Bundle. CREATOR
 * reads the same keys back through the Builder, so a key renamed on one side must be renamed on
 * the other. Equality uses only id and uniqueId. The hash of those two fields is computed once in
 * the constructor and cached.
 */
package com.kontakt.sdk.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.interfaces.model.ICompany;
import com.kontakt.sdk.core.util.HashCodeBuilder;
import com.kontakt.sdk.core.util.JSONUtils;

import java.util.UUID;

import org.json.JSONObject;

public class Company extends AbstractModel implements ICompany
{
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>()
    {
        @Override
        public Company createFromParcel(Parcel source)
        {
            // Keys read here must match those put in writeToParcel. A missing databaseId reads as
            // 0 and missing strings as null, so an empty bundle still yields a Company with all
            // fields null.
            Bundle bundle = source.readBundle(getClass().getClassLoader());

            return new Company.Builder()
                    .setUniqueId(bundle.getString("uniqueId"))
                    .setId((UUID) bundle.getSerializable("id"))
                    .setCountryCode(bundle.getString("countryCode"))
                    .setName(bundle.getString("name"))
                    .setDatabaseId(bundle.getInt("databaseId"))
                    .build();
        }

        @Override
        public Company[] newArray(int size)
        {
            return new Company[size];
        }
    };

    private final UUID id;
    private final String countryCode;
    private final String name;
    private final String uniqueId;
    /**
     * Caching is sound only because every field it covers is final and set once in the
     * constructor.
     */
    private final int hashCode;

    private Company(Builder builder)
    {
        super(builder.databaseId);

        this.id = builder.id;
        this.countryCode = builder.countryCode;
        this.name = builder.name;
        this.uniqueId = builder.uniqueId;
        // The hash covers only what equals compares, so equal companies hash alike.
        this.hashCode = HashCodeBuilder.init().append(id).append(uniqueId).build();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equals;

        if (obj == this)
        {
            equals = true;
        }
        else if (obj != null && (obj instanceof Company))
        {
            Company company = (Company) obj;

            // Only id and uniqueId decide equality; two nulls count as equal.
            equals = (id == null ? company.id == null : id.equals(company.id))
                    && (uniqueId == null ? company.uniqueId == null : uniqueId.equals(company.uniqueId));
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
    public String getCountryCode()
    {
        return countryCode;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    public static class Builder
    {
        /**
         * Stays 0 unless set; from(JSONObject) never sets it.
         */
        private int databaseId;
        private UUID id;
        private String countryCode;
        private String name;
        private String uniqueId;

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

        public Builder setCountryCode(String countryCode)
        {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setUniqueId(String uniqueId)
        {
            this.uniqueId = uniqueId;
            return this;
        }

        public Company build()
        {
            return new Company(this);
        }
    }

    /**
     * databaseId is never set on this path, so a company parsed from JSON always carries 0. Name
     * and country code are read but play no part in equality.
     */
    public static Company from(JSONObject jsonObject)
    {
        return new Company.Builder()
                .setId(JSONUtils.getUUIDOrNull(jsonObject, "id"))
                .setCountryCode(JSONUtils.getStringOrNull(jsonObject, "countryCode"))
                .setName(JSONUtils.getStringOrNull(jsonObject, "name"))
                .setUniqueId(JSONUtils.getStringOrNull(jsonObject, "uniqueId"))
                .build();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // All fields travel as a single bundle, so CREATOR needs only one readBundle call and no
        // fixed field order.
        Bundle bundle  = new Bundle(getClass().getClassLoader());

        bundle.putSerializable("id", id);
        bundle.putString("countryCode", countryCode);
        bundle.putString("name", name);
        bundle.putString("uniqueId", uniqueId);
        // Unlike from(JSONObject), the parcel path keeps the database id, so an unparcelled copy
        // keeps the value it was created with.
        bundle.putInt("databaseId", databaseId);

        dest.writeBundle(bundle);
    }
}
