/*
 * Stand-in for the location library's entry point (served by no registry): only the debug switch
 * the app sets. Location updates reach the app as broadcasts carrying a LocationInfo.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

public final class LocationLibrary {
    static boolean showDebugOutput;

    private LocationLibrary() {
    }

    /**
     * Stores the flag only; nothing here reads it, while the library turns on its debug logging.
     */
    public static void showDebugOutput(boolean showDebugOutput) {
        LocationLibrary.showDebugOutput = showDebugOutput;
    }
}
