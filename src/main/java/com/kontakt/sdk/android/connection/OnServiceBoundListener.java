package com.kontakt.sdk.android.connection;

public interface OnServiceBoundListener {
    /**
     * Called once the manager can take work. BeaconManager calls it at once from connect.
     */
    void onServiceBound();
}
