/*
 * Stand-in for Parse's crash-reporting add-on (served by no registry): it only remembers that
 * crash reporting was enabled; it collects and sends nothing.
 */
package com.parse;

import android.content.Context;

public final class ParseCrashReporting {
    private static boolean enabled;

    private ParseCrashReporting() {
    }

    /**
     * Ignores the context and call order; Parse requires this before Parse.initialize.
     */
    public static void enable(Context context) {
        enabled = true;
    }
}
