/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.jalmevia.colost;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalmevia.colost.permission.C2D_MESSAGE";
    }
}
