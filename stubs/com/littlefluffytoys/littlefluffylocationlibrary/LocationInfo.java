/*
 * Stand-in for the location library's LocationInfo (served by no registry): the last known
 * location that its broadcasts carry as a Serializable extra.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public float lastLat;
    public float lastLong;
    public float lastAccuracy;
}
