package com.kontakt.sdk.android.model;

import android.os.Parcelable;

/**
 * Base of the parcelable models: holds the database id the model was stored under.
 */
public abstract class AbstractModel implements Parcelable {

    protected final int databaseId;

    protected AbstractModel(int databaseId) {
        this.databaseId = databaseId;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
