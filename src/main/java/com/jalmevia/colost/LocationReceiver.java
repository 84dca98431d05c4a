/*
 * Broadcast receiver for location updates: it prints the coordinates and accuracy held in
 * MainActivity's static fields, then those in the update, and changes no state.
 */
package com.jalmevia.colost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		System.out.println("onReceive: received location update");

        // The extra is keyed by the LocationInfo class's full name, and the cast expects that
        // serialized type under it.
        LocationInfo info = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
        System.out.println("receiver orig location: " + Double.toString(MainActivity.chlatitude) + ", " + Double.toString(MainActivity.chlongitude) + ": " + Double.toString(MainActivity.chaccuracy));
        // The update's values are floats, while the stored ones are printed as doubles.
        System.out.println("receiver new location: " + Float.toString(info.lastLat) + ", "+ Float.toString(info.lastLong) +": " + Float.toString(info.lastAccuracy));
    }

}
